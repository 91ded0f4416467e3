// Stand-in for com.testin.agent.e.g of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: the network check, the time of the last report attempt, and stack traces.
package com.testin.agent.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.a.h;

import java.io.PrintWriter;
import java.io.StringWriter;

public class g {

    private static volatile long sSendTime = 0L;

    /**
     * Whether the device is on Wi-Fi, judged with the agent's context (com.testin.agent.a.h.b).
     */
    public static boolean i() {
        return isWifi(h.b);
    }

    static boolean isWifi(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Notes the time of a report attempt; null means now.
     */
    public static void a(Long time) {
        sSendTime = time == null ? System.currentTimeMillis() : time;
    }

    /**
     * The time noted by a(Long), 0 before any.
     */
    static long b() {
        return sSendTime;
    }

    /**
     * The stack trace, causes included, as printed by printStackTrace.
     */
    public static String a(Throwable throwable) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        throwable.printStackTrace(writer);
        writer.flush();
        return text.toString();
    }
}
