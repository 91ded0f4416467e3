/*
 * Reads two doubles from the intent and prints them in a text view. When the button is pressed, it
 * sends them as a geo: URI in an ACTION_VIEW intent.
 */
package com.talvitec.jobpannelcside;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the "lat" and "lng" extras (doubles) and opens them in the device's map app through a
 * geo: link.
 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        setupNavigationBar("地图", true);

        // A missing extra reads as 0, so an intent without coordinates shows and opens 0, 0.
        final double lat = getIntent().getDoubleExtra("lat", 0);
        final double lng = getIntent().getDoubleExtra("lng", 0);

        TextView coordinate_tv = (TextView) findViewById(R.id.coordinate_tv);
        coordinate_tv.setText("纬度 " + lat + ", 经度 " + lng);

        findViewById(R.id.open_map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The q part repeats the point as a search query; for example, lat 31.2 and lng
                // 121.5 give "geo:31.2,121.5?q=31.2,121.5".
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng));
                startActivity(intent);
            }
        });
    }
}
