// Stand-in for com.testin.agent.b.a of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: one crash record.
package com.testin.agent.b;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    /**
     * Report code of a crash with its stack trace (d sends code 10 as "submit", 11 as "exception").
     */
    private static final String CODE_EXCEPTION = "11";

    private final int mEn;
    private final String mEt;
    private final String mSn;
    private final long mTime;

    /**
     * en and sn are passed through from d.a(int, String, String); et is the stack trace.
     */
    public a(int en, String et, String sn) {
        mEn = en;
        mEt = et;
        mSn = sn;
        mTime = System.currentTimeMillis();
    }

    /**
     * The report code, as a string.
     */
    public String c() {
        return CODE_EXCEPTION;
    }

    public int getEn() {
        return mEn;
    }

    public String getStackTrace() {
        return mEt;
    }

    public String getSn() {
        return mSn;
    }

    public long getTime() {
        return mTime;
    }

    public JSONObject toJSONObject() {
        JSONObject record = new JSONObject();
        try {
            record.put("code", c());
            record.put("en", mEn);
            record.put("et", mEt == null ? "" : mEt);
            record.put("sn", mSn == null ? "" : mSn);
            record.put("time", mTime);
        } catch (JSONException e) {
            // Only non-finite numbers are refused, and there are none here.
        }
        return record;
    }
}
