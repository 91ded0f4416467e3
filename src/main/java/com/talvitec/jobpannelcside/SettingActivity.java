package com.talvitec.jobpannelcside;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.talvitec.jobpannelcside.util.Util;

/**
 * Settings. Holds the sign-out button, which is shown only while signed in.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setupNavigationBar("设置", true);

        View logoutButton = findViewById(R.id.logout_button);
        if (Util.userLogged(this)) {
            logoutButton.setVisibility(View.VISIBLE);
        }
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    protected void logout() {
        SharedPreferences.Editor editor = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.remove("token");
        editor.commit();
        Util.resume = null;
        Util.favList.clear();

        // CLEAR_TOP finishes the MainActivity below and starts a new one, so the home screen is
        // rebuilt signed out (its sidebar closed and locked, its list reloaded).
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
