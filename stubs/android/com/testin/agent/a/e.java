// Stand-in for com.testin.agent.a.e of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the thread d.a(int, String, String) waits for. It records the crash locally
// (there is no Testin server) and then sets d's flag e, which ends d's wait.
package com.testin.agent.a;

import com.testin.agent.b.a;

public class e extends Thread {

    final d mAgent;
    private final int mEn;
    private final String mEt;
    private final String mSn;

    public e(d agent, int en, String et, String sn) {
        super("testin-report");
        mAgent = agent;
        mEn = en;
        mEt = et;
        mSn = sn;
    }

    @Override
    public void run() {
        try {
            com.testin.agent.e.a.a(mAgent.d, new a(mEn, mEt, mSn));
        } catch (Exception ex) {
            d.a(ex);
        } finally {
            mAgent.e = true;
        }
    }
}
