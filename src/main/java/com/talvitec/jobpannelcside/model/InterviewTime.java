/*
 * Represents one interview slot of a job: its date string, start and end times, and the remaining
 * quantity. It is built from a JSON object, written back to JSON with the same keys, and parcelled
 * so a Job can carry its slots across screens. interviewDate and standardDateString use Util to
 * turn the "yyyyMMdd" date into a Date and into a display string.
 */
package com.talvitec.jobpannelcside.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvitec.jobpannelcside.util.Util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 职位的一个面试时间段
 *
 * Parcelable so that it rides in Job's Parcel (writeList / readArrayList).
 */
public class InterviewTime implements Parcelable {

    protected String id = "";
    protected String date = "";          // "yyyyMMdd"
    protected String startTime = "";     // e.g. "09:00"
    protected String endTime = "";       // e.g. "10:00"
    protected int quantity = 0;          // 剩余名额

    /**
     * Missing keys keep the defaults above.
     */
    public InterviewTime(JSONObject jsonObject) {
        this.id = jsonObject.optString("id", "");
        this.date = jsonObject.optString("date", "");
        this.startTime = jsonObject.optString("startTime", "");
        this.endTime = jsonObject.optString("endTime", "");
        // optInt also converts a numeric string such as "3"; any other non-numeric value gives 0.
        this.quantity = jsonObject.optInt("quantity", 0);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    private InterviewTime(Parcel in) {
        // Parcel reads are positional, so a reordered or skipped read would shift every later
        // field.
        this.id = in.readString();
        this.date = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.quantity = in.readInt();
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            // These keys match the ones the JSON constructor reads, so new
            // InterviewTime(t.toJSONObject()) gives back the same values.
            object.put("id", this.id);
            object.put("date", this.date);
            object.put("startTime", this.startTime);
            object.put("endTime", this.endTime);
            object.put("quantity", this.quantity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * The interview day at 00:00, or null when the date does not parse.
     */
    public Date interviewDate() {
        // The date is parsed again on each call; nothing is cached.
        return Util.stringToDate(this.date);
    }

    /**
     * For display, e.g. "2015-03-05 09:00-10:00".
     */
    public String standardDateString() {
        // Joins the formatted date and the two times as "date start-end"; with empty times, the
        // result ends in " -".
        return Util.dateToStringDisplay(interviewDate()) + " " + this.startTime + "-" + this.endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in InterviewTime(Parcel); change both together.
        dest.writeString(this.id);
        dest.writeString(this.date);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeInt(this.quantity);
    }

    public static final Parcelable.Creator<InterviewTime> CREATOR = new Parcelable.Creator<InterviewTime>() {

        @Override
        public InterviewTime createFromParcel(Parcel in) {
            // Android's parcel reader calls this for each InterviewTime it reads back, as when
            // Job's list is rebuilt.
            return new InterviewTime(in);
        }

        @Override
        public InterviewTime[] newArray(int i) {
            return new InterviewTime[i];
        }
    };
}
