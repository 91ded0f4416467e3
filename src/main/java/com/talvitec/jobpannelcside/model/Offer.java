/*
 * Builds a job offer from JSON using strict getters, so every key from id through job must be
 * present. The first missing or mistyped key throws a JSONException, which is caught and printed.
 * Every field after that point keeps its null or 0 value.
 */
package com.talvitec.jobpannelcside.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 面试者收到的offer
 */
public class Offer {
    protected String id;
    protected int salary;
    protected String contactPhone;
    protected String contact;
    protected String note;
    protected Date entryDate;
    protected User user;            //当前用户
    protected Job job;              //当前职位
    protected Company company;

    public Offer(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("id");
            this.salary = jsonObject.getInt("salary");
            this.contactPhone = jsonObject.getString("tel");
            this.contact = jsonObject.getString("contact");
            this.note = jsonObject.getString("note");
            // entryTs is in seconds and is scaled to milliseconds: 86400 gives a Date one day
            // after the epoch.
            long entryTs = jsonObject.getLong("entryTs");
            this.entryDate = new Date(1000 * entryTs);
            // The job is parsed last, so it stays null if any earlier key failed.
            this.job = new Job(jsonObject.getJSONObject("job"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Job getJob() {
        return job;
    }

    public Company getCompany() {
        return company;
    }

    public int getSalary() {
        return salary;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContact() {
        return contact;
    }

    public String getNote() {
        return note;
    }

    public Date getEntryDate() {
        return entryDate;
    }

}
