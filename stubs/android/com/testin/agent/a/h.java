// Stand-in for com.testin.agent.a.h of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the agent's settings (a) and the context it was started with (b).
package com.testin.agent.a;

import android.content.Context;

public class h {

    public static Settings a = new Settings();
    /**
     * Null until something sets it; without it no report is sent (com.testin.agent.e.c.a).
     */
    public static Context b;

    public static class Settings {

        /**
         * Nothing in the app limits reports to Wi-Fi.
         */
        public boolean isReportOnlyWifi() {
            return false;
        }
    }
}
