/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.talvitec.jobpannelcside;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.talvitec.jobpannelcside.permission.JPUSH_MESSAGE" ;
    }
}
