package com.talvitec.jobpannelcside.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市
 *
 * Only Parcelable: being Serializable as well would make Intent.putExtra(String, City) ambiguous.
 * It has no setters, so a City can be shared between copies of a User.
 */
public class City implements Parcelable {

    protected String name = "";

    /**
     * Reads the "name" key; a missing name gives "".
     */
    public City(JSONObject jsonObject) {
        this.name = jsonObject.optString("name", "");
    }

    private City(Parcel in) {
        this.name = in.readString();
    }

    public String getName() {
        return name;
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", this.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {

        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int i) {
            return new City[i];
        }
    };
}
