/*
 * Lets the user pick a city and returns it to the caller as the "city" extra with RESULT_OK. The
 * full list arrives from GET /citylist into allCitylist. Typing in the search box fills
 * searchCitylist with matching names, and searchMode decides which of the two lists the adapter
 * shows and which one a tapped position indexes. A successful location result from the AMap proxy
 * fills GPSCity, which the GPS row matches against allCitylist by exact name. Both the list
 * request and the location request start at the end of onCreate, and the proxy is destroyed in
 * onDestroy.
 */
package com.talvitec.jobpannelcside;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.talvitec.jobpannelcside.model.City;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCityActivity extends BaseActivity implements AMapLocationListener {
    private ItemAdapter mAdapter;
    LocationManagerProxy mLocationManagerProxy;
    /**
     * Filled only by the /citylist response in server order and never cleared, so each requestData
     * call appends to it.
     */
    public List<City> allCitylist = new ArrayList<City>();
    public List<City> searchCitylist = new ArrayList<City>();
    /**
     * True while the search box holds any text; getCount, getView and the click handler all read
     * it, so they agree on which list a position refers to.
     */
    boolean searchMode = false;
    /**
     * Empty until a successful location result arrives, and the GPS row ignores clicks while it is
     * empty.
     */
    String GPSCity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        setupNavigationBar("选择城市", true);

        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new ItemAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City city;
                if (searchMode) {
                    city = searchCitylist.get(position);
                } else {
                    city = allCitylist.get(position);
                }
                // putExtra accepts the City object only as Parcelable or Serializable, so the
                // caller reads it back the same way.
                setResult(RESULT_OK, new Intent().putExtra("city", city));
                finish();
            }
        });

        final EditText search = (EditText) findViewById(R.id.search_et);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = search.getText().toString();
                // An empty box leaves searchMode false with searchCitylist cleared, so the adapter
                // falls back to the whole list.
                searchMode = s.length()>0;
                searchCitylist.clear();

                if (searchMode) {
                    for (City city : allCitylist) {
                        // Case-sensitive substring match on the name: typing "b" keeps a city
                        // named "Abc" but not one named "ABC".
                        if (city.getName().contains(searchText))
                            searchCitylist.add(city);
                    }
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.GPSLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GPSCity.length() > 0) {
                    // Only an exact name match counts, and nothing happens if the city list has
                    // not loaded yet.
                    for (City city : allCitylist) {
                        if (city.getName().equals(GPSCity)) {
                            setResult(RESULT_OK, new Intent().putExtra("city", city));
                            finish();
                        }
                    }
                }
            }
        });

        requestData();
        locate();
    }

    public void requestData() {
        request(Request.Method.GET, "/citylist", null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Entries of content.data that are not JSON objects are skipped.
                JSONArray cityArray = jsonObject.optJSONObject("content").optJSONArray("data");
                for (int i = 0; i < cityArray.length(); i++) {
                    JSONObject object = cityArray.optJSONObject(i);
                    if (object != null) {
                        City city = new City(object);
                        allCitylist.add(city);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int status, String errorMessage) {
                Toast.makeText(SelectCityActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Must read the same searchMode as getView and the click handler, or a position could
            // fall outside the list being shown.
            return searchMode ? searchCitylist.size() : allCitylist.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler reads the lists by position rather than through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when ListView passes one, inflating a new row only when
            // convertView is null.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(SelectCityActivity.this).inflate(R.layout.list_item_basic, parent, false);
            }

            TextView text_tv = (TextView) view.findViewById(R.id.text_tv);
            City city;
            if (searchMode) {
                city = searchCitylist.get(position);
            } else {
                city = allCitylist.get(position);
            }
            text_tv.setText(city.getName());

            return view;
        }
    }

    // 定位部分
    protected void locate() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // The activity itself is the listener, so results arrive in
        // onLocationChanged(AMapLocation).
        mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
    }

    @Override
    protected void onDestroy() {
        // A fix still awaited no longer reaches this screen.
        mLocationManagerProxy.destroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Only a non-null result whose error code is 0 updates GPSCity and the label; any other
        // result leaves the previous value in place.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            GPSCity = amapLocation.getCity();
            // Example: a result city of "X市" becomes "X" before the exact comparison made when the
            // GPS row is clicked.
            if (GPSCity.endsWith("市"))
                GPSCity = GPSCity.substring(0, GPSCity.length()-1);

            TextView gps_tv = (TextView) findViewById(R.id.gps_tv);
            gps_tv.setText(GPSCity);
        }
    }

    /**
     * The plain Location callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
