/*
 * Models a job posting that moves in three forms: it is read from JSON by the JSONObject
 * constructor, written back to JSON by toJSONObject, and packed into an Android Parcel by
 * writeToParcel. The private Parcel constructor, reached through CREATOR, unpacks it again. Dates
 * travel as strings through Util.dateToString and Util.stringToDate in both the JSON and Parcel
 * paths. Field initializers give the no-argument constructor its empty strings, zeros, an empty
 * interview-time list and the current time as releaseDate.
 */
package com.talvitec.jobpannelcside.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvitec.jobpannelcside.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐职位
 */
public class Job implements Parcelable {

    protected String id = "";
    protected String name = "";
    protected int salaryLow = 0;
    protected int salaryHigh = 0;
    protected Date releaseDate =  new Date();
    protected Date expireDate;
    protected String requirement = "";
    protected String detailContent = "";
    protected String customInfo = "";
    protected String highlight = "";
    protected int interviewInt = 0;
    protected int type = 0;
    protected List<InterviewTime> interviewTimes = new ArrayList<InterviewTime>();

    protected Company company;
    /**
     * 默认的构造函数
     */
    public Job() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: six strings, two date strings,
     * three ints, the company and then the list. Adding, removing or reordering a value in one of
     * the two methods without the other shifts every later read.
     */
    private Job(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.detailContent = in.readString();
        this.requirement = in.readString();
        this.customInfo = in.readString();
        this.highlight = in.readString();
        this.releaseDate = Util.stringToDate(in.readString());
        this.expireDate = Util.stringToDate(in.readString());
        this.salaryLow = in.readInt();
        this.salaryHigh = in.readInt();
        this.type = in.readInt();
        this.company = in.readParcelable(Company.class.getClassLoader());
        // The InterviewTime class loader lets readArrayList rebuild the elements that writeList
        // stored.
        this.interviewTimes = in.readArrayList(InterviewTime.class.getClassLoader());
    }

    /**
     * 根据json 构造对象
     */
    public Job(JSONObject jsonObject) {
        // optString and optInt return an empty string or 0 for missing keys. A missing releaseDate
        // or expireDate falls back to a fixed default string, which is then parsed, and a missing
        // highlight falls back to a fixed default text.
        try {
            this.id = jsonObject.optString("id");
            this.name = jsonObject.optString("job");
            this.salaryLow = jsonObject.optInt("salaryLow", 0);
            this.salaryHigh = jsonObject.optInt("salaryHigh", 0);
            this.detailContent = jsonObject.optString("detailContent");
            this.requirement = jsonObject.optString("requirement");
            this.type = jsonObject.optInt("type");
            this.customInfo = jsonObject.optString("customInfo");
            this.releaseDate = Util.stringToDate(jsonObject.optString("releaseDate", "20150101"));
            this.expireDate = Util.stringToDate(jsonObject.optString("expireDate", "20151001"));
            this.interviewInt = jsonObject.optInt("interviewInt", 0);
            this.highlight = jsonObject.optString("highlight", "价廉物美");
            // If interviewTime is present but is not an array of objects, getJSONArray or
            // getJSONObject throws. The catch then skips the rest of the try, so company stays
            // null and only the times already added remain.
            if (jsonObject.has("interviewTime")) {
                JSONArray array = jsonObject.getJSONArray("interviewTime");
                JSONObject interviewTimeObject;
                InterviewTime interviewTime;
                for (int i = 0; i < array.length(); i++) {
                    interviewTimeObject = array.getJSONObject(i);
                    interviewTime = new InterviewTime(interviewTimeObject);
                    this.interviewTimes.add(interviewTime);
                }
            }
            // company is parsed last, so it depends on the whole interviewTime loop succeeding.
            // When the key is absent, the Company constructor receives null.
            this.company = new Company(jsonObject.optJSONObject("company"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     将Job对象转换为json串
     */
    public JSONObject toJSONObject(){
        // Writes name under the key job and uses the other key names the JSON constructor reads,
        // so the result can be passed back to Job(JSONObject). The id and interviewInt fields are
        // not written.
        JSONObject object = new JSONObject();
        try{
            object.put("job",this.name);
            object.put("salaryLow",this.salaryLow);
            object.put("salaryHigh", this.salaryHigh);
            object.put("releaseDate",Util.dateToString(this.releaseDate));
            object.put("expireDate",Util.dateToString(this.expireDate));
            object.put("requirement",this.requirement);
            object.put("detailContent",this.detailContent);
            object.put("customInfo",this.customInfo);
            object.put("type", this.type);
            object.put("highlight",this.highlight);
            // The array is always written, even when empty, so a job read back from this output
            // gets an empty list rather than skipping the key.
            JSONArray interviewTimeArray = new JSONArray();
            for (InterviewTime interviewTime : this.interviewTimes) {
                interviewTimeArray.put(interviewTime.toJSONObject());
            }
            object.put("interviewTime", interviewTimeArray);
            // company is written as the object the JSON constructor reads; a null company is left out.
            if (this.company != null) {
                object.put("company", this.company.toJSONObject());
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return  object;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInterviewInt() {
        return interviewInt;
    }

    public int getSalaryLow() {
        return salaryLow;
    }

    public int getSalaryHigh() {
        return salaryHigh;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getRequirement() {
        return requirement;
    }

    public String getDetailContent() {
        return detailContent;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setSalaryLow(int salaryLow) {
        this.salaryLow = salaryLow;
    }

    public void setSalaryHigh(int salaryHigh) {
        this.salaryHigh = salaryHigh;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    public void setDetailContent(String detailContent) {
        this.detailContent = detailContent;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setInterviewInt(int interviewInt) {
        this.interviewInt = interviewInt;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the live list held by the job, so adding to or removing from it changes this job.
     * Interview iterates this list to find its chosen time.
     */
    public List<InterviewTime> getInterviewTimes() {
        return interviewTimes;
    }

    public int getType() {
        return type;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setInterviewTimes(List<InterviewTime> interviewTimes) {
        this.interviewTimes = interviewTimes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.detailContent);
        dest.writeString(this.requirement);
        dest.writeString(this.customInfo);
        dest.writeString(this.highlight);
        dest.writeString(Util.dateToString(this.releaseDate));
        dest.writeString(Util.dateToString(this.expireDate));
        dest.writeInt(this.salaryLow);
        dest.writeInt(this.salaryHigh);
        dest.writeInt(this.type);
        // writeParcelable records a null company as a null marker, so readParcelable returns null
        // on the other side.
        dest.writeParcelable(company,flags);
        dest.writeList(this.interviewTimes);
    }

    /**
     * Android requires this static Parcelable.Creator field to rebuild a Job from a Parcel, and it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Job> CREATOR = new Parcelable.Creator<Job>() {

        @Override
        public Job createFromParcel(Parcel in) {
            return new Job(in);
        }

        @Override
        public Job[] newArray(int i) {
            return new Job[i];
        }
    };

    @Override
    public String toString() {
        return this.name;
    }

}
