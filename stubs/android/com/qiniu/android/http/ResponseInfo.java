// Stand-in for ResponseInfo of the Qiniu Android SDK 7.x (com.qiniu.android.http). Written from
// BaseActivity's calls: the HTTP status of an upload and, when it failed, why.
package com.qiniu.android.http;

public final class ResponseInfo {

    /**
     * The HTTP status, or -1 when no reply came.
     */
    public final int statusCode;
    /**
     * Null on success.
     */
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
    }
}
