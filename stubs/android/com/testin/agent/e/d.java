// Stand-in for com.testin.agent.e.d of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the time allowed for sending a report.
package com.testin.agent.e;

import android.content.Context;

public class d {

    /**
     * Milliseconds.
     */
    public static int f(Context context) {
        return 30000;
    }
}
