package com.talvitec.jobpannelcside;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with phone and password and stores the token in prefs "setting"/"token". Finishes with
 * RESULT_OK after signing in, or after a sign-up started from here.
 *
 * Callers that come back to their own screen pass "request_login"=true. Without it this screen was
 * opened alone in a new task (an expired token in BaseActivity), so it opens MainActivity when done.
 */
public class LoginActivity extends BaseActivity {

    private static final int REQUEST_REGISTER = 0;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupNavigationBar("登录", true);

        final EditText phoneEt = (EditText) findViewById(R.id.phone_et);
        final EditText passwordEt = (EditText) findViewById(R.id.password_et);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEt.getText().toString();
                String password = passwordEt.getText().toString();
                if (phone.length() == 0) {
                    Util.displayToast(LoginActivity.this, "请输入手机号");
                    return;
                } else if (password.length() == 0) {
                    Util.displayToast(LoginActivity.this, "请输入密码");
                    return;
                }
                login(phone, password);
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterStep1Activity.class);
                // Sign-up stores the token itself and comes back with RESULT_OK.
                startActivityForResult(intent, REQUEST_REGISTER);
            }
        });
    }

    protected void login(String phone, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("password", Util.md5(Util.secret + password));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog = Util.progressDialog(this, "正在登录...");
        request(Request.Method.POST, "/login", params, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                progressDialog.cancel();
                SharedPreferences.Editor editor = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                editor.putString("token", jsonObject.optJSONObject("content").optString("token"));
                editor.commit();

                // Registers this device's push id for the user now signed in.
                Util.jpushID(true, LoginActivity.this, null);

                loginDone();
            }

            @Override
            public void onFailure(int status, String errorMessage) {
                progressDialog.cancel();
                Util.displayToast(LoginActivity.this, errorMessage);
            }
        });
    }

    private void loginDone() {
        if (!getIntent().getBooleanExtra("request_login", false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            loginDone();
        }
    }
}
