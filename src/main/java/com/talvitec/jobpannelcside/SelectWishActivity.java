/*
 * Returns one wish string to the caller in the "wish" extra. The wish comes either from a tapped
 * recommended tag or from the text field via the Done button. Recommended tags come from GET
 * /user/recommendedInterest and are shown in an embedded WishTagFragment with its add and delete
 * buttons hidden, so tapping a tag can only select it.
 */
package com.talvitec.jobpannelcside;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectWishActivity extends BaseActivity {
    private WishTagFragment wishTagFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wish);

        setupNavigationBar("添加愿望", true);

        TextView rightButton = getNavigationBarRightButton();
        rightButton.setText("完成");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText highlight_et = (EditText)findViewById(R.id.highlight_et);
                String wish = highlight_et.getText().toString();

                // An empty field shows a toast and keeps the screen open; any non-empty text, even
                // only spaces, is returned as typed.
                if (wish.length() == 0) {
                    Util.displayToast(SelectWishActivity.this, "请选择或输入一个愿望");
                } else {
                    selectWish(wish);
                }
            }
        });

        wishTagFragment = (WishTagFragment) getSupportFragmentManager().findFragmentById(R.id.recommended_wish_list);
        // With the delete button hidden, delete mode can't be switched on, so tag taps only reach
        // the select listener below.
        wishTagFragment.hideEditButtons();
        wishTagFragment.setOnWishSelectListener(new WishTagFragment.OnWishSelectListener() {
            @Override
            public void onWishSelect(String wish) {
                selectWish(wish);
            }
        });

        requestData();
    }

    /**
     * Both the Done button and a tag tap end here, and WishTagFragment.onActivityResult reads the
     * extra back.
     */
    private void selectWish(String wish) {
        Intent intent = new Intent();
        intent.putExtra("wish", wish);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void requestData() {
        request(Request.Method.GET, "/user/recommendedInterest", null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray array = jsonObject.getJSONArray("content");
                    for (int i=0; i<array.length(); i++) {
                        // Added to the list directly: addWishList would upload them as the user's wishes.
                        wishTagFragment.mWishList.add(array.getString(i));
                    }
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
