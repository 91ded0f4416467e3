/*
 * Holds one past job from a resume, parsed from JSON with strict getters. The dates stay as raw
 * strings. toJSONObject serializes the editable fields under the same keys the constructor reads.
 */
package com.talvitec.jobpannelcside.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkExperience {

    private String id;
    private String companyName;
    private String jobName;
    private int salary;
    private String entryDate;
    private String resignDate;

    public WorkExperience() {
        super();
    }

    public WorkExperience(JSONObject object) {
        // Every key is required: the first missing or mistyped one throws, and the catch leaves it
        // and all later fields null or 0. For example, an object without jobName keeps salary at 0
        // and both dates null, even when those keys are present.
        try {
            this.id = object.getString("id");
            this.companyName = object.getString("companyName");
            this.jobName = object.getString("jobName");
            this.salary = object.getInt("salary");
            this.entryDate = object.getString("entryDate");
            this.resignDate = object.getString("resignDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getJobName() {
        return jobName;
    }

    public int getSalary() {
        return salary;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public String getResignDate() {
        return resignDate;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setSalary(int salary) {
        this.salary = salary;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public void setResignDate(String resignDate) {
        this.resignDate = resignDate;
    }

    /**
     * Writes companyName, jobName, salary, entryDate and resignDate, but not id. A null string
     * field is passed to put as null, which drops that key from the output.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("companyName", getCompanyName());
            object.put("jobName", getJobName());
            object.put("salary", getSalary());
            object.put("entryDate", getEntryDate());
            object.put("resignDate", getResignDate());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
