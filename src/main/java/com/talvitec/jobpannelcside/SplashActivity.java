package com.talvitec.jobpannelcside;

import android.content.Intent;
import android.os.Bundle;

import com.talvitec.jobpannelcside.util.Util;

/**
 * Entry screen. Installs the crash handler, opens MainActivity and, when opened from a push
 * notification (JPushReceiver forwards the push's extras), NotificationActivity on top of it.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Thread.setDefaultUncaughtExceptionHandler(com.testin.agent.a.d.a(getApplicationContext()));

        startActivity(new Intent(this, MainActivity.class));

        Bundle extras = getIntent().getExtras();
        // The notification screen needs a signed-in user; without one only the home screen opens.
        if (extras != null && !extras.isEmpty() && Util.userLogged(this)) {
            startActivity(new Intent(this, NotificationActivity.class));
        }

        finish();
    }
}
