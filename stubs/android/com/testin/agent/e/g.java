// Stand-in for com.testin.agent.e.g of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the Wi-Fi check, the time of a report attempt, and stack traces.
package com.testin.agent.e;

import java.io.PrintWriter;
import java.io.StringWriter;

public class g {

    /**
     * Whether the device is on Wi-Fi; reports are never limited to Wi-Fi here, so false.
     */
    public static boolean i() {
        return false;
    }

    /**
     * Notes the time of a report attempt; with no report server there is nothing to note.
     */
    public static void a(Long time) {
    }

    /**
     * The stack trace, causes included, as printed by printStackTrace.
     */
    public static String a(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text, true));
        return text.toString();
    }
}
