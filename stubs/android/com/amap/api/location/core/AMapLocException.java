// Stand-in for AMapLocException of the AMap location SDK 1.x (com.amap.api.location.core), which is
// not served. Written from SelectCityActivity's calls: the outcome of a location request.
package com.amap.api.location.core;

public class AMapLocException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    /**
     * Code 0 is success; LocationManagerProxy uses 12 when there is no fix or no city.
     */
    public AMapLocException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
