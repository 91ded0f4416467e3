package com.talvitec.jobpannelcside.model;

import com.talvitec.jobpannelcside.util.Util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户（求职者）资料
 */
public class User implements Cloneable {

    /**
     * Strings start empty, so callers can use length() and equals() on them. birthday and
     * nativePlace start null, meaning not chosen yet.
     */
    protected String name = "";
    protected String gender = "";           // "男" / "女"
    protected Date birthday;
    protected City nativePlace;             // 户籍地
    protected String locationInfo = "";     // 居住地址
    protected String education = "";
    protected String idCode = "";
    protected String jobStatus = "";
    protected String jobObjective = "";
    protected String phone = "";
    protected String icon = "";             // 头像地址, "logoUrl" in JSON

    public User() {
        super();
    }

    /**
     * A null object (Interview passes optJSONObject("user")) gives a User like User(). Missing
     * keys keep the defaults.
     */
    public User(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        this.name = jsonObject.optString("name", "");
        this.gender = jsonObject.optString("gender", "");
        this.birthday = Util.stringToDate(jsonObject.optString("birthday", ""));
        JSONObject nativePlaceObject = jsonObject.optJSONObject("nativePlace");
        if (nativePlaceObject != null) {
            this.nativePlace = new City(nativePlaceObject);
        }
        this.locationInfo = jsonObject.optString("locationInfo", "");
        this.education = jsonObject.optString("education", "");
        this.idCode = jsonObject.optString("idCode", "");
        this.jobStatus = jsonObject.optString("jobStatus", "");
        this.jobObjective = jsonObject.optString("jobObjective", "");
        this.phone = jsonObject.optString("phone", "");
        this.icon = jsonObject.optString("logoUrl", "");
    }

    /**
     * Uses the keys the JSON constructor reads. birthday is "yyyyMMdd" ("" when not set) and
     * nativePlace is left out when not set.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", this.name);
            object.put("gender", this.gender);
            object.put("birthday", Util.dateToString(this.birthday));
            if (this.nativePlace != null) {
                object.put("nativePlace", this.nativePlace.toJSONObject());
            }
            object.put("locationInfo", this.locationInfo);
            object.put("education", this.education);
            object.put("idCode", this.idCode);
            object.put("jobStatus", this.jobStatus);
            object.put("jobObjective", this.jobObjective);
            object.put("phone", this.phone);
            object.put("logoUrl", this.icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The copy gets its own birthday Date, so changing one user never changes the other. Strings
     * and City cannot be changed, so they are shared.
     */
    @Override
    public Object clone() {
        try {
            User user = (User) super.clone();
            if (this.birthday != null) {
                user.birthday = (Date) this.birthday.clone();
            }
            return user;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Age in whole years from birthday to today; 0 when there is no birthday.
     */
    public int getAge() {
        if (this.birthday == null) {
            return 0;
        }
        return Years.yearsBetween(new DateTime(this.birthday), new DateTime()).getYears();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public City getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(City nativePlace) {
        this.nativePlace = nativePlace;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getJobObjective() {
        return jobObjective;
    }

    public void setJobObjective(String jobObjective) {
        this.jobObjective = jobObjective;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
