// Stand-in for com.testin.agent.e.c of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: where reports go. There is no Testin server for this app, so no report can
// be sent and d keeps every crash on the device instead.
package com.testin.agent.e;

import android.content.Context;

public class c {

    /**
     * A reserved name that never resolves: no report server exists.
     */
    private static final String SERVER = "http://testin.invalid";

    /**
     * Whether a report can be sent now: never, without a server.
     */
    public static boolean a(Context context) {
        return false;
    }

    public static String a(String path) {
        return SERVER + path;
    }
}
