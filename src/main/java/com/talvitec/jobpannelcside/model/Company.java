/*
 * Holds a hiring company built from a JSON object, moves it between screens as a Parcel, and
 * writes it back to JSON. The JSON constructor, toJSONObject and the Parcel pair all handle the
 * same eight values: six strings and the two coordinates of the nested Location. Only the
 * constructors set the fields, but getLocation hands out the live Location object, whose public
 * coordinates a caller can change.
 */
package com.talvitec.jobpannelcside.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招聘公司
 */
public class Company implements Parcelable {

    /**
     * Strings start empty and the location at (0, 0), so no getter returns null.
     */
    protected String id = "";
    protected String name = "";
    protected String logo = "";
    protected String background = "";
    protected String address = "";
    protected String description = "";
    protected Location location = new Location();

    /**
     * 公司坐标
     */
    public static class Location {
        /**
         * Both stay 0 when the JSON has no "location" object or lacks that key.
         */
        public double lat = 0;
        public double lng = 0;
    }

    /**
     * A null object (Job passes optJSONObject("company")) leaves every field at its default, and
     * so does each missing key.
     */
    public Company(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // optString with a fallback returns "" only when the key is missing; a present non-string
        // value, such as a number, becomes its text.
        this.id = jsonObject.optString("id", "");
        this.name = jsonObject.optString("name", "");
        this.logo = jsonObject.optString("logo", "");
        this.background = jsonObject.optString("background", "");
        this.address = jsonObject.optString("address", "");
        this.description = jsonObject.optString("description", "");
        JSONObject locationObject = jsonObject.optJSONObject("location");
        if (locationObject != null) {
            // optDouble also returns 0 for a value that is not a number and cannot be parsed as
            // one.
            this.location.lat = locationObject.optDouble("lat", 0);
            this.location.lng = locationObject.optDouble("lng", 0);
        }
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    private Company(Parcel in) {
        // Field initializers run before this body, so location already holds a new Location to
        // fill.
        this.id = in.readString();
        this.name = in.readString();
        this.logo = in.readString();
        this.background = in.readString();
        this.address = in.readString();
        this.description = in.readString();
        this.location.lat = in.readDouble();
        this.location.lng = in.readDouble();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getBackground() {
        return background;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public Location getLocation() {
        // Returns the company's own Location, not a copy; setting its lat or lng changes this
        // company.
        return location;
    }

    /**
     * Uses the keys the JSON constructor reads, so Job.toJSONObject reads back with its company.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", this.id);
            object.put("name", this.name);
            object.put("logo", this.logo);
            object.put("background", this.background);
            object.put("address", this.address);
            object.put("description", this.description);
            // put(String, double) rejects NaN and infinite values with a JSONException, which is
            // the only way the catch below is reached; the object is then returned with the keys
            // put so far.
            object.put("location", new JSONObject().put("lat", this.location.lat).put("lng", this.location.lng));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in Company(Parcel); change both together.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.logo);
        dest.writeString(this.background);
        dest.writeString(this.address);
        dest.writeString(this.description);
        dest.writeDouble(this.location.lat);
        dest.writeDouble(this.location.lng);
    }

    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {

        @Override
        public Company createFromParcel(Parcel in) {
            // Android calls this to rebuild a Company from the bytes that writeToParcel produced.
            return new Company(in);
        }

        @Override
        public Company[] newArray(int i) {
            return new Company[i];
        }
    };
}
