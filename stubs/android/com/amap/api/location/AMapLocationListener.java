// Stand-in for AMapLocationListener of the AMap location SDK 1.x (com.amap.api.location), which is
// not served. Written from SelectCityActivity's calls: LocationManagerProxy reports each fix here.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
