// Stand-in for com.testin.agent.e.a of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: saves a crash record on the device and builds the bodies of reports.
package com.testin.agent.e;

import android.content.Context;

import com.testin.agent.b.c;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    /**
     * Keeps the crash in the device's record file (see com.testin.agent.b.c).
     */
    public static void a(Context context, com.testin.agent.b.a crashinfo) {
        new c(context).save(crashinfo.toJSONObject());
    }

    /**
     * Body of a "submit" report: when and what, with the first line of the stack trace.
     */
    public static Object a(com.testin.agent.b.a crashinfo) {
        JSONObject body = new JSONObject();
        String trace = crashinfo.getStackTrace() == null ? "" : crashinfo.getStackTrace();
        int end = trace.indexOf('\n');
        try {
            body.put("time", crashinfo.getTime());
            body.put("st", g.b());
            body.put("en", crashinfo.getEn());
            body.put("sn", crashinfo.getSn() == null ? "" : crashinfo.getSn());
            body.put("msg", end < 0 ? trace : trace.substring(0, end));
        } catch (JSONException e) {
            // Only non-finite numbers are refused, and there are none here.
        }
        return body;
    }

    /**
     * Body of an "exception" report: the whole record, stack trace included.
     */
    public static Object b(com.testin.agent.b.a crashinfo) {
        JSONObject body = crashinfo.toJSONObject();
        try {
            body.put("st", g.b());
        } catch (JSONException e) {
            // Only non-finite numbers are refused.
        }
        return body;
    }
}
