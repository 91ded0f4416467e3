// Stand-in for UploadManager of the Qiniu Android SDK 7.x (com.qiniu.android.storage): the served
// SDK only reaches Qiniu's own hosts. Written from BaseActivity's call. It POSTs the bytes to the
// upload address System.getProperty("qiniu.upload", "http://upload.qiniu.com") with the token (and
// key) in the query, and tells the handler on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadManager {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UploadManager() {
    }

    /**
     * key may be null, leaving the stored name to the upload service (its reply's "key").
     * options may be null.
     */
    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler completionHandler, UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(data, key, token, completionHandler);
            }
        }, "UploadManager").start();
    }

    private void upload(byte[] data, String key, String token, UpCompletionHandler completionHandler) {
        String address = System.getProperty("qiniu.upload", "http://upload.qiniu.com") + "?token=" + token;
        if (key != null) {
            address += "&key=" + key;
        }
        ResponseInfo info;
        JSONObject reply = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The bytes go out raw as application/octet-stream, with the token and key in the
            // query string; the Qiniu SDK instead sends a multipart form that carries the token
            // and key as form fields.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                String body = readAll(connection.getInputStream());
                try {
                    reply = new JSONObject(body);
                    info = new ResponseInfo(status, null);
                } catch (JSONException e) {
                    info = new ResponseInfo(status, "bad reply: " + body);
                }
            } else {
                info = new ResponseInfo(status, errorText(connection, status));
            }
        } catch (IOException e) {
            // Every IOException, a timeout or an unknown host included, becomes status -1 here,
            // whereas the Qiniu SDK's ResponseInfo gives such cases their own negative codes.
            info = new ResponseInfo(-1, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        deliver(completionHandler, key, info, reply);
    }

    /**
     * The "error" of a JSON error reply, else the HTTP status line.
     */
    private static String errorText(HttpURLConnection connection, int status) {
        String statusLine = "HTTP " + status;
        try {
            if (connection.getResponseMessage() != null) {
                statusLine += " " + connection.getResponseMessage();
            }
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                String error = new JSONObject(readAll(errorStream)).optString("error");
                if (error.length() > 0) {
                    return error;
                }
            }
        } catch (IOException | JSONException e) {
            // The status line says enough.
        }
        return statusLine;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void deliver(final UpCompletionHandler completionHandler, final String key,
                         final ResponseInfo info, final JSONObject reply) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                completionHandler.complete(key, info, reply);
            }
        });
    }
}
