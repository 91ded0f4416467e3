// Stand-in for UpCompletionHandler of the Qiniu Android SDK 7.x (com.qiniu.android.storage).
// Written from BaseActivity's call: told on the main thread how an upload ended.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /**
     * response is the upload service's JSON reply, or null when the upload failed.
     */
    void complete(String key, ResponseInfo info, JSONObject response);
}
