// Stand-in for com.testin.agent.c.n of Testin's crash SDK, which is not served. Written from
// com.testin.agent.a.d: one report of a request, an action ("submit", "exception") and its data.
package com.testin.agent.c;

import org.json.JSONException;
import org.json.JSONObject;

public class n {

    private String mAction;
    private Object mData;

    public n() {
    }

    public void a(String action) {
        mAction = action;
    }

    public void b(Object data) {
        mData = data;
    }

    /**
     * {"action": ..., "data": ...}; a part not set is left out.
     */
    public JSONObject a() {
        JSONObject report = new JSONObject();
        try {
            report.putOpt("action", mAction);
            report.putOpt("data", mData);
        } catch (JSONException e) {
            // Only non-finite numbers are refused.
        }
        return report;
    }
}
