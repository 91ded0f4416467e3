// Stand-in for com.testin.agent.a.f of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the thread of d.b(int, String, String), which nobody waits for. It sets d's
// flag f, so d.b starts no second one, records the report locally (there is no Testin server) and
// then sets d's flag e, as every finished report does.
package com.testin.agent.a;

import com.testin.agent.b.a;

public class f extends Thread {

    private final d mAgent;
    private final int mEn;
    private final String mEt;
    private final String mSn;

    public f(d agent, int en, String et, String sn) {
        super("testin-report-async");
        mAgent = agent;
        mEn = en;
        mEt = et;
        mSn = sn;
    }

    @Override
    public void run() {
        mAgent.f = true;
        try {
            com.testin.agent.e.a.a(mAgent.d, new a(mEn, mEt, mSn));
        } catch (Exception ex) {
            d.a(ex);
        } finally {
            mAgent.e = true;
        }
    }
}
