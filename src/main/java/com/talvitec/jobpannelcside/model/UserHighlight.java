/*
 * Holds a user's highlight strings taken from a JSON array, keeping their order and dropping
 * entries that read as an empty string.
 */
package com.talvitec.jobpannelcside.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 用户亮点
 *
 */

public class UserHighlight {

    private List<String> hightlights = new ArrayList<String>();

    public UserHighlight() {
        super();
    }

    public UserHighlight(JSONArray jsonArray) {
        //避免出现空白的亮点
        for (int i = 0; i < jsonArray.length(); i++) {
            // optString yields an empty string for an empty entry, so ["a", "", "b"] gives the
            // list [a, b].
            if(!"".equals(jsonArray.optString(i))){
                this.hightlights.add(jsonArray.optString(i));
            }
        }
    }

    public List<String> getHightlights() {
        return hightlights;
    }

    public void setHightlights(List<String> hightlights) {
        this.hightlights = hightlights;
    }

}
