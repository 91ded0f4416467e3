// Stand-in for com.testin.agent.a.k of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d, which posts a report through it. There is no Testin server, so nothing is
// sent and the reply is empty, which d treats as a failed send.
package com.testin.agent.a;

public class k {

    public static String a(String url, String body, String type, int timeout) {
        return "";
    }
}
