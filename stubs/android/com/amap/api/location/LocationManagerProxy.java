// Stand-in for LocationManagerProxy of the AMap location SDK 1.x (com.amap.api.location), which is
// not served. Written from SelectCityActivity's calls, as a device stand-in: the fix comes from
// Android's LocationManager (the last known one, else one requested fix) and the city from
// android.location.Geocoder; the result reaches the listener on the main thread.
package com.amap.api.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.location.core.AMapLocException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";
    private static final int NO_ERROR = 0;
    /**
     * No fix, or no city found for the fix.
     */
    private static final int ERROR_FAILURE = 12;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private LocationListener mPending;
    private boolean mDestroyed = false;

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Activity activity) {
        return new LocationManagerProxy(activity);
    }

    /**
     * Gives the listener one AMapLocation. The provider ("lbs" for AMap's network location) is
     * mapped onto Android's providers; minTime -1, as the app passes, means a single fix, and this
     * stand-in gives one fix per call whatever minTime and minDistance are.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        Location last = lastKnownLocation();
        if (last != null) {
            resolveCity(last, listener);
            return;
        }
        String source = enabledProvider(provider);
        if (source == null) {
            deliver(listener, new AMapLocation(new Location(provider), null,
                    new AMapLocException(ERROR_FAILURE, "no location provider is enabled")));
            return;
        }
        try {
            mPending = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocationManager.removeUpdates(this);
                    resolveCity(location, listener);
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                }
            };
            mLocationManager.requestLocationUpdates(source, 0L, 0f, mPending, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "location request refused", e);
            deliver(listener, new AMapLocation(new Location(provider), null,
                    new AMapLocException(ERROR_FAILURE, String.valueOf(e.getMessage()))));
        }
    }

    /**
     * The newest last known fix of any provider, or null.
     */
    private Location lastKnownLocation() {
        Location newest = null;
        for (String p : mLocationManager.getAllProviders()) {
            try {
                Location location = mLocationManager.getLastKnownLocation(p);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no last known location from " + p, e);
            }
        }
        return newest;
    }

    /**
     * The asked provider if Android has it enabled, else network, else GPS, else any enabled one.
     */
    private String enabledProvider(String asked) {
        List<String> enabled = mLocationManager.getProviders(true);
        if (enabled.contains(asked)) {
            return asked;
        }
        if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return enabled.isEmpty() ? null : enabled.get(0);
    }

    /**
     * Looks the city up off the main thread (Geocoder may use the network), then delivers.
     */
    private void resolveCity(final Location fix, final AMapLocationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String city = null;
                String error = "no city found for the location";
                try {
                    if (Geocoder.isPresent()) {
                        List<Address> addresses = new Geocoder(mContext, Locale.CHINA)
                                .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
                        }
                    } else {
                        error = "no geocoder on this device";
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.w(TAG, "geocoding failed", e);
                    error = String.valueOf(e.getMessage());
                }
                AMapLocException outcome = city != null
                        ? new AMapLocException(NO_ERROR, "success")
                        : new AMapLocException(ERROR_FAILURE, error);
                deliver(listener, new AMapLocation(fix, city, outcome));
            }
        }, TAG).start();
    }

    /**
     * Stops a request still waiting for a fix and drops any result not yet delivered.
     */
    public void destroy() {
        mDestroyed = true;
        if (mPending != null) {
            mLocationManager.removeUpdates(mPending);
        }
    }

    private void deliver(final AMapLocationListener listener, final AMapLocation location) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
