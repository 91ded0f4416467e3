/*
 * Assembles a resume from the info object (parsed as a User), the highlight array, an optional
 * comment and the workExperience array. All of this runs in one try block, in that order, so a
 * missing required key stops parsing there. The later fields then stay null, or the list stays
 * empty or partly filled.
 */
package com.talvitec.jobpannelcside.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resume {

    private User user;
    private UserHighlight userHighlight;
    private List<WorkExperience> workExperienceList = new ArrayList<WorkExperience>();
    private String comment;

    public Resume() {
        super();
    }

    public Resume(JSONObject jsonObject) {
        try {
            this.user = new User(jsonObject.getJSONObject("info"));
            this.userHighlight = new UserHighlight(jsonObject.getJSONArray("highlight"));
            // Unlike the other keys, comment is optional and defaults to an empty string.
            this.comment = jsonObject.optString("comment","");
            // Each entry becomes one WorkExperience appended in array order. An entry that is not
            // an object throws and stops the loop.
            JSONArray workJSONArray = jsonObject.getJSONArray("workExperience");
            WorkExperience workExperience;
            for (int i = 0; i < workJSONArray.length(); i++) {
                workExperience = new WorkExperience(workJSONArray.getJSONObject(i));
                this.workExperienceList.add(workExperience);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public UserHighlight getUserHighlight() {
        return userHighlight;
    }

    public void setUserHighlight(UserHighlight userHighlight) {
        this.userHighlight = userHighlight;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns the live list itself, so changes made by callers persist in this resume.
     */
    public List<WorkExperience> getWorkExperienceList() {
        return workExperienceList;
    }
}
