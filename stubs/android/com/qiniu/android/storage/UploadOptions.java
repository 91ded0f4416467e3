// Stand-in for UploadOptions of the Qiniu Android SDK 7.x (com.qiniu.android.storage). BaseActivity
// passes null; this stand-in has no options.
package com.qiniu.android.storage;

public class UploadOptions {
}
