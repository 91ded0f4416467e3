// Stand-in for UmengUpdateAgent of Umeng's update SDK (com.umeng.update), which is not served.
// Written from MainActivity's call. There is no update service: the answer is always "no update".
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update available for " + context.getPackageName());
    }
}
