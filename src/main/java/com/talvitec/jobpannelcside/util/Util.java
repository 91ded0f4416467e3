package com.talvitec.jobpannelcside.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.talvitec.jobpannelcside.model.City;
import com.talvitec.jobpannelcside.model.Resume;
import com.talvitec.jobpannelcside.model.User;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局状态与常用工具方法
 */
public class Util {

    /**
     * 注册过程中填写的用户，PersonalSettingActivity 也用它保存正在编辑的副本
     */
    public static User draftUser = new User();
    public static String verifyCode = "";
    public static String regPassword = "";
    /**
     * The password is sent as md5(secret + password).
     */
    public static String secret = "jobpannel";
    /**
     * 当前城市，null 表示还未选择
     */
    public static City city;
    /**
     * 当前用户的简历，null 直到 /user/resume 返回
     */
    public static Resume resume;
    /**
     * Ids of the signed-in user's favourite jobs; MainActivity refills it from every job page.
     */
    public static Set<String> favList = new HashSet<String>();
    /**
     * Set when registration ends through the resume button; the next activity to resume opens
     * ResumeActivity and clears it.
     */
    public static boolean goToResume = false;

    // 各类通知的未读数
    public static int notification_apply = 0;
    public static int notification_interview = 0;
    public static int notification_result = 0;
    public static int notification_other = 0;

    public interface JpushIDSuccessListener {
        void onSuccess();
    }

    /**
     * The API's address: the "jobpannel.api" setting, so that runs and tests can point it at a server.
     */
    public static String apiBase() {
        return System.getProperty("jobpannel.api", "https://api.example");
    }

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows and returns a progress dialog; the caller closes it with cancel().
     */
    public static ProgressDialog progressDialog(Context context, String message) {
        return ProgressDialog.show(context, "", message);
    }

    /**
     * 确定 runs the listener; 取消 only closes the dialog.
     */
    public static void showStandardDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Signed in means a non-empty token is stored in the "setting" preferences.
     */
    public static boolean userLogged(Context context) {
        SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        String token = settings.getString("token", "");
        return token != null && token.length() > 0;
    }

    /**
     * Lower-case hex md5 of the string's UTF-8 bytes.
     */
    public static String md5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                int value = b & 0xff;
                if (value < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Sends this device's push registration id to the server.
     *
     * upload: true sends the id (when signed in); false sends nothing. When nothing is sent the
     * listener is called at once. Otherwise it is called once the server has answered, whether
     * the request succeeded or failed, so that a caller waiting on it (registration) always goes
     * on. listener may be null.
     */
    public static void jpushID(boolean upload, Context context, final JpushIDSuccessListener listener) {
        if (!upload || !userLogged(context)) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }

        String token = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("token", "");
        JSONObject params = new JSONObject();
        try {
            params.put("jpushId", JPushInterface.getRegistrationID(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The caller may be a BroadcastReceiver, which has no queue of its own. This queue serves
        // one request and is stopped once it has answered.
        final RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        String url = apiBase() + "/user/jpushId";
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(token, Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("TalviTec", jsonObject.toString());
                        queue.stop();
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TalviTec", error.toString());
                queue.stop();
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
        queue.add(request);
    }

    /**
     * "yyyyMMdd"; a null date gives "".
     */
    public static String dateToString(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /**
     * Parses "yyyyMMdd". null, "", "至今" or any text that does not parse give null.
     */
    public static Date stringToDate(String string) {
        if (string == null || string.length() == 0 || string.equals("至今")) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd").parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "yyyy-MM-dd", as the date pickers write it; a null date gives "".
     */
    public static String dateToStringDisplay(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
