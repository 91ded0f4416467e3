// Stand-in for com.testin.agent.b.c of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the cache of reports that could not be sent. There is no Testin server, so
// nothing is ever sent and the cache stays empty; crashes are kept by com.testin.agent.e.a.
package com.testin.agent.b;

import android.content.Context;

import com.testin.agent.c.n;

public class c {

    public c(Context context) {
    }

    /**
     * The cached report to send along, or null: none.
     */
    public n b() {
        return null;
    }

    public void a(int index) {
    }

    public void b(int index) {
    }
}
