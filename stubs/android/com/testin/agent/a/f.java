// Stand-in for com.testin.agent.a.f of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the thread of d.b(int, String, String), which nobody waits for. It sets d's
// flag f, so d.b starts no second one, then records the report as e does.
package com.testin.agent.a;

public class f extends e {

    public f(d agent, int en, String et, String sn) {
        super(agent, en, et, sn);
        setName("testin-report-async");
    }

    @Override
    public void run() {
        mAgent.f = true;
        super.run();
    }
}
