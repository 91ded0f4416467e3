// Stand-in for com.testin.agent.b.a of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: one crash record.
package com.testin.agent.b;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    private final JSONObject mRecord = new JSONObject();

    /**
     * en and sn are passed through from d.a(int, String, String); et is the stack trace.
     */
    public a(int en, String et, String sn) {
        try {
            mRecord.put("code", c()).put("en", en).put("et", et).put("sn", sn)
                    .put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // Only non-finite numbers are refused, and there are none here.
        }
    }

    /**
     * The report code, as a string: 11 is a crash with its stack trace ("exception").
     */
    public String c() {
        return "11";
    }

    public JSONObject toJSONObject() {
        return mRecord;
    }
}
