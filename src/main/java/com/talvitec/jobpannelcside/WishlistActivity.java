/*
 * Shows the user's wishes in a WishTagFragment, loaded once from GET /user/interest when the
 * screen is created. The fragment keeps its add and delete buttons here, so edits made on this
 * screen are uploaded by the fragment itself. The navigation bar's right button opens FavActivity.
 */
package com.talvitec.jobpannelcside;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistActivity extends BaseActivity {
    private WishTagFragment wishTagFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);

        setupNavigationBar("心愿单", true);

        TextView rightButton = getNavigationBarRightButton();
        rightButton.setBackgroundResource(R.mipmap.navbar_fav_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WishlistActivity.this, FavActivity.class);
                startActivity(intent);
            }
        });

        // This is the layout-declared fragment whose shared mWishList the response below fills.
        wishTagFragment = (WishTagFragment) getSupportFragmentManager().findFragmentById(R.id.wish_list);

        requestData();
    }

    public void requestData() {
        request(Request.Method.GET, "/user/interest", null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray array = jsonObject.getJSONArray("content");
                    for (int i=0; i<array.length(); i++) {
                        String s = array.getString(i);
                        // Null or empty entries are skipped so no blank tag is drawn.
                        if (s != null && s.length() > 0) {
                            // Added in the server's order without an upload: addWishList would
                            // put each one first and upload the list after each add.
                            wishTagFragment.mWishList.add(s);
                        }
                    }
                    // A single redraw after all wishes are added.
                    wishTagFragment.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int status, String errorMessage) {
            }
        });
    }
}
