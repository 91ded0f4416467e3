/*
 * Base for the app's screens. It fills in the navigation bar fragment, owns one Volley request
 * queue per activity, and wraps JSON API calls that carry the stored token. request builds the
 * URL, queues a CustomJsonObjectRequest and turns every reply or error into a NetworkListener
 * callback. Both paths also clear the token and restart LoginActivity when authorisation fails.
 * uploadQiNiu chains such a request with a Qiniu upload. The lifecycle hooks report to Umeng
 * analytics and perform the one-time redirect to ResumeActivity flagged in Util.goToResume.
 */
package com.talvitec.jobpannelcside;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.talvitec.jobpannelcside.util.CustomJsonObjectRequest;
import com.talvitec.jobpannelcside.util.Util;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

    /**
     * Created in onCreate and stopped in onDestroy, so subclasses must call super.onCreate before
     * calling request.
     */
    protected RequestQueue mQueue;

    protected void setupNavigationBar(String title, boolean hasBackButton) {
        // The bar is looked up by id on each call. If the layout has no such fragment, nothing is
        // changed.
        NavigationBarFragment navbar = (NavigationBarFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_bar);
        if (navbar != null) {
            if (hasBackButton) {
                ImageView backButton = (ImageView) navbar.getView().findViewById(R.id.navigation_bar_back_button);
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            TextView navbarTitle = (TextView) navbar.getView().findViewById(R.id.navigation_bar_title);
            navbarTitle.setText(title);
        }
    }

    /**
     * Unlike setupNavigationBar, this method and getNavigationBarLeftButton assume the navigation
     * bar fragment exists and dereference it directly. Each call also makes the button visible.
     */
    protected TextView getNavigationBarRightButton() {
        NavigationBarFragment navbar = (NavigationBarFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_bar);
        TextView rightButton = (TextView) navbar.getView().findViewById(R.id.navigation_bar_right_button);
        rightButton.setVisibility(View.VISIBLE);
        return rightButton;
    }

    protected ImageView getNavigationBarLeftButton() {
        NavigationBarFragment navbar = (NavigationBarFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_bar);
        ImageView leftButton = (ImageView) navbar.getView().findViewById(R.id.navigation_bar_back_button);
        leftButton.setVisibility(View.VISIBLE);
        return leftButton;
    }

    /**
     * Returns null when there is no navigation bar fragment, and leaves the badge's visibility
     * unchanged.
     */
    protected TextView getNavigationBarRightBadge() {
        NavigationBarFragment navbar = (NavigationBarFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_bar);
        TextView rightBadge = null;
        if (navbar != null)
            rightBadge = (TextView) navbar.getView().findViewById(R.id.navigation_bar_right_badge);
        return rightBadge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        // Ends this screen's dispatcher threads, which would otherwise outlive it.
        mQueue.stop();
        super.onDestroy();
    }

    public interface NetworkListener{
        void onSuccess(JSONObject jsonObject);

        void onFailure(int status, String errorMessage);
    }

    protected void request(int method, String url, JSONObject params, final NetworkListener listener){
        final SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // This is an empty string when no token is stored, and it is handed to
        // CustomJsonObjectRequest as is.
        String token = settings.getString("token", "");

        if (params == null)
            params = new JSONObject();

        // GET requests carry their parameters in the query string instead of the body
        String queryString = "";
        if (method == Request.Method.GET) {
            // Keys and values are joined without URL encoding. For example, params {page:2,
            // size:10} give "?page=2&size=10", in the JSONObject's key order.
            for (Iterator iter = params.keys(); iter.hasNext(); )
            {
                String key   = (String) iter.next();
                try {
                    Object value = params.get(key);
                    if (queryString.length() == 0) {
                        queryString = queryString + "?" + key + "=" + value.toString();
                    }
                    else
                    {
                        queryString = queryString + "&" + key + "=" + value.toString();
                    }
                } catch (JSONException e) {

                }
            }
            // The body is dropped for GET, so CustomJsonObjectRequest gets null params.
            params = null;
        }

        // The path is appended straight to Util.apiBase(), which is why callers pass paths
        // starting with "/".
        String urlString = Util.apiBase() + url + queryString;
        Log.d("TalviTec", urlString);

        final BaseActivity activity = this;
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(token, method, urlString, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("TalviTec", jsonObject.toString());

                        if (listener != null) {
                            // A reply that reached the success listener can still report failure
                            // through a "status" field in its JSON. A missing field counts as 200.
                            if (jsonObject.optInt("status", 200) != 200) {
                                Log.e("Network", jsonObject.toString());

                                // A 401 in the body clears the stored token and restarts
                                // LoginActivity on a cleared task. In this case the caller's
                                // listener gets no callback at all.
                                if (jsonObject.optInt("status", 200) == 401) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.remove("token");
                                    editor.commit();
                                    Util.displayToast(activity, "授权凭证过期，请重新登录");
                                    Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);
                                } else {
                                    // Any other status reaches onFailure with the body's "msg", or
                                    // with a generic server-error text when "msg" is absent.
                                    listener.onFailure(jsonObject.optInt("status", 200),
                                            jsonObject.optString("msg", "服务器错误，请稍后重试"));
                                }
                            } else {
                                listener.onSuccess(jsonObject);
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 400 is reported when there is no HTTP response at all, and for an auth failure.
                int status = 400;
                String errorMessage = "网络错误";
                Log.e("TalviTec", error.toString());
                // An auth failure (401 or 403) carries a response too, but is handled below.
                if (error.networkResponse != null && !(error instanceof AuthFailureError)) {
                    status = error.networkResponse.statusCode;
                    // The raw response bytes become the message, decoded with the platform default
                    // charset. For example, a 500 reply with a text body shows that text.
                    errorMessage = new String(error.networkResponse.data);
                } else {
                    if (error instanceof TimeoutError) {
                        errorMessage = "连接超时";
                    } else if (error instanceof AuthFailureError) {
                        // On the login screen, an auth failure means wrong credentials. On any
                        // other screen the token is cleared and LoginActivity restarts as in the
                        // 401 path above. Unlike that path, the listener here still receives
                        // onFailure with status 400.
                        if (activity instanceof LoginActivity)
                        {
                            errorMessage = "用户名/密码错误";
                        }
                        else
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.remove("token");
                            editor.commit();
                            Util.displayToast(activity,"授权凭证过期，请重新登录");
                            Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        }
                    } else if (error instanceof ServerError) {
                        errorMessage = "服务器错误";
                    } else if (error instanceof NoConnectionError) {
                        // Checked before NetworkError, of which it is a kind.
                        errorMessage = "网络无法连接";
                    } else if (error instanceof NetworkError) {
                        errorMessage = "网络错误";
                    } else if (error instanceof ParseError) {
                        errorMessage = "数据解析错误";
                    } else {
                        errorMessage = "网络错误";
                    }
                }

                // Every error branch, the auth redirect included, ends here whenever a listener
                // was given.
                if (listener != null) {
                    listener.onFailure(status, errorMessage);
                }
            }
        });
        mQueue.add(customJsonObjectRequest);
    }

    public interface QiNiuUploadSuccessListener {
        void onQiNiuUploadSuccess(String iconUrl);
    }

    /**
     * Works in two steps. First it fetches an upload token and URL prefix from
     * /user/getIconUploader. Then it uploads the bitmap's bytes to Qiniu, passing null as the key,
     * so the stored name comes from Qiniu's reply. The listener gets the prefix plus that returned
     * key: prefix "P/" and key "abc" give "P/abc".
     */
    public void uploadQiNiu(final Bitmap bitmap, final QiNiuUploadSuccessListener listener) {
        // One dialog spans both steps. It is cancelled if the first step fails, or when the upload
        // completes either way.
        final ProgressDialog progressDialog = Util.progressDialog(this, "提交中...");

        request(Request.Method.GET, "/user/getIconUploader", null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // optJSONObject returns null when "content" is missing, and this line would then
                // throw.
                String token = jsonObject.optJSONObject("content").optString("token");
                final String prefix = jsonObject.optJSONObject("content").optString("prefix");
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(Util.Bitmap2Bytes(bitmap), null, token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo responseInfo, JSONObject jsonObject) {
                                progressDialog.cancel();

                                // A null reply body means the upload failed. The listener is not
                                // called, and a toast appears only when Qiniu supplied an error
                                // text.
                                if (jsonObject != null) {
                                    String iconUrl = prefix + jsonObject.optString("key");

                                    Log.i("TalviTec", iconUrl);
                                    if (listener != null) {
                                        listener.onQiNiuUploadSuccess(iconUrl);
                                    }
                                } else {
                                    if (responseInfo != null && responseInfo.error != null) {
                                        Log.i("TalviTec", responseInfo.toString());

                                        Toast.makeText(BaseActivity.this, responseInfo.error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, null);
            }

            @Override
            public void onFailure(int status, String errorMessage) {
                progressDialog.cancel();
                Toast.makeText(BaseActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below, so Umeng can track when each screen is in the
        // foreground.
        MobclickAgent.onResume(this);
        // Util.goToResume is static, so whichever screen resumes first after it is set opens
        // ResumeActivity with the "register" extra. It then clears the flag, so the redirect
        // happens only once.
        if (Util.goToResume) {
            Intent intent = new Intent(this, ResumeActivity.class);
            intent.putExtra("register", true);
            startActivity(intent);
            Util.goToResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
