// Stand-in for AMapLocation of the AMap location SDK 1.x (com.amap.api.location), which is not
// served. Written from SelectCityActivity's calls: a fix with the city it lies in, or an error.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

    private final String mCity;
    private final AMapLocException mException;

    AMapLocation(Location fix, String city, AMapLocException exception) {
        super(fix);
        mCity = city;
        mException = exception;
    }

    /**
     * Error code 0 means the fix and its city are known.
     */
    public AMapLocException getAMapException() {
        return mException;
    }

    /**
     * Null when the error code is not 0.
     */
    public String getCity() {
        return mCity;
    }
}
