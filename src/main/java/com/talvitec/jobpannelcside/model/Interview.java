/*
 * Builds one interview record from a JSON object. The user and job are parsed by their own
 * constructors, and the chosen interview time is found by matching an id against the job's
 * interview times. The display text and color come from a nested statusText.C object. The
 * no-argument constructor leaves every field null or zero, and after parsing only id, user and job
 * can be changed through setters.
 */
package com.talvitec.jobpannelcside.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 面试信息
 * */
public class Interview {
    protected String id;
    protected User user;            //当前用户
    protected Job job;              //当前职位
    protected int status;
    protected Date created_at;
    protected InterviewTime interviewTime;                //当前面试时间
    protected String statusText;
    protected int statusColor;

    public Interview(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.user = new User(jsonObject.optJSONObject("user"));
        // Without a job object the job is built from an empty one, so it gets Job's JSON defaults.
        JSONObject jobObject = jsonObject.optJSONObject("job");
        this.job = new Job(jobObject != null ? jobObject : new JSONObject());
        this.status = jsonObject.optInt("status");
        // applyTs holds seconds, so it is scaled by 1000 to get the milliseconds Date expects:
        // applyTs 60 gives Date(60000). A missing key reads as 0, which gives the epoch.
        long timeStamp = jsonObject.optInt("applyTs");
        this.created_at = new Date(1000 * timeStamp);

        //获取当前选择的面试时间
        String interviewTimeID = jsonObject.optString("interviewTimeId");
        for (InterviewTime interviewTimeInJob : this.job.getInterviewTimes()) {
            if (interviewTimeID.equals(interviewTimeInJob.getId())) {
                this.interviewTime = interviewTimeInJob;
                break;
            }
        }

        // If statusText or C is not an object, the JSONException is caught, so statusText stays
        // null and statusColor stays 0. The txt and color keys are checked separately, so either
        // one can be set without the other.
        try {
            if (jsonObject.has("statusText") &&
                    jsonObject.getJSONObject("statusText").has("C")
                    ) {
                if (jsonObject.getJSONObject("statusText").getJSONObject("C").has("txt")) {
                    this.statusText = jsonObject.getJSONObject("statusText").getJSONObject("C").getString("txt");
                }
                if (jsonObject.getJSONObject("statusText").getJSONObject("C").has("color")) {
                    this.statusColor = jsonObject.getJSONObject("statusText").getJSONObject("C").getInt("color");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Interview() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public InterviewTime getInterviewTime() {
        return interviewTime;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public int getStatus() {
        return status;
    }
}
