/*
 * Handles push broadcasts: each one first calls Util.jpushID(true, context, null), and only a
 * notification-opened action then launches SplashActivity carrying the broadcast's extras.
 */
package com.talvitec.jobpannelcside.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.talvitec.jobpannelcside.SplashActivity;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    @Override
    public void onReceive(Context context, Intent intent) {
        Util.jpushID(true, context, null);
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

            Intent okIntent = new Intent(context, SplashActivity.class);
            okIntent.putExtras(bundle);
            // A receiver's context needs NEW_TASK to start an activity; CLEAR_TASK then empties
            // the existing task so the app restarts at the splash screen.
            okIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP|
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(okIntent);
        }
    }
}
