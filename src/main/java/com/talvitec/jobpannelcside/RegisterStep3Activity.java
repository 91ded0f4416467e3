/*
 * Finishes registration. The user picks a job status and a job objective, each stored in
 * Util.draftUser as the text of the matching button, and chooses wishes in a WishTagFragment. Both
 * bottom buttons call register, which posts the draft to /user with the hashed password, the
 * verification code and the city joined to the address; the resume button differs only by setting
 * goToResume first. On success the returned token is saved, a Resume is built from the draft and
 * the registration globals are reset. Once Util.jpushID succeeds, the wishes are sent to
 * /user/interest and the screen closes with RESULT_OK, whatever that upload's outcome.
 */
package com.talvitec.jobpannelcside;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.Resume;
import com.talvitec.jobpannelcside.model.User;
import com.talvitec.jobpannelcside.model.UserHighlight;
import com.talvitec.jobpannelcside.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep3Activity extends BaseActivity {

    TextView employment_button;
    TextView unemployment_button;
    TextView student_button;
    TextView fulltime_button;
    TextView parttime_button;
    TextView intern_button;
    private WishTagFragment wishTagFragment;
    private ProgressDialog progressDialog;
    /**
     * Records which button started registration; it is copied to Util.goToResume only when the
     * flow ends.
     */
    private boolean goToResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step3);
        setupNavigationBar("注册", true);

        employment_button = (TextView) findViewById(R.id.employment_button);
        unemployment_button = (TextView) findViewById(R.id.unemployment_button);
        student_button = (TextView) findViewById(R.id.student_button);
        employment_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJobStatus(employment_button.getText().toString());
            }
        });
        unemployment_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJobStatus(unemployment_button.getText().toString());
            }
        });
        student_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJobStatus(student_button.getText().toString());
            }
        });

        fulltime_button = (TextView) findViewById(R.id.fulltime_button);
        parttime_button = (TextView) findViewById(R.id.parttime_button);
        intern_button = (TextView) findViewById(R.id.intern_button);
        fulltime_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJobObjective(fulltime_button.getText().toString());
            }
        });
        parttime_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJobObjective(parttime_button.getText().toString());
            }
        });
        intern_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJobObjective(intern_button.getText().toString());
            }
        });

        View resume_button = findViewById(R.id.resume_button);
        resume_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToResume = true;
                register();
            }
        });

        View submit_button = findViewById(R.id.submit_button);
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToResume = false;
                register();
            }
        });

        // Restores earlier choices from the draft. A stored value that matches no button text
        // leaves that group unhighlighted but is still written back.
        setJobStatus(Util.draftUser.getJobStatus());
        setJobObjective(Util.draftUser.getJobObjective());

        wishTagFragment = (WishTagFragment) getSupportFragmentManager().findFragmentById(R.id.wish_list);
        // The wishes are read from the fragment's mWishList after registration succeeds, so
        // nothing is collected here.
        wishTagFragment.setOnWishSelectListener(new WishTagFragment.OnWishSelectListener() {
            @Override
            public void onWishSelect(String wish) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from a child started with request code 0 is passed up, and this screen
        // closes.
        if (resultCode == RESULT_OK && requestCode == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The button label itself is stored as the status, and all three buttons are restyled, so only
     * a button whose text equals it is highlighted.
     */
    protected void setJobStatus(String jobStatus) {
        Util.draftUser.setJobStatus(jobStatus);
        setButtonSelected(employment_button, jobStatus);
        setButtonSelected(unemployment_button, jobStatus);
        setButtonSelected(student_button, jobStatus);
    }

    protected void setJobObjective(String jobObjective) {
        Util.draftUser.setJobObjective(jobObjective);
        setButtonSelected(fulltime_button, jobObjective);
        setButtonSelected(parttime_button, jobObjective);
        setButtonSelected(intern_button, jobObjective);
    }

    protected void setButtonSelected(TextView tv, String text) {
        // Selection is decided by text equality alone.
        if (tv.getText().toString().equals(text)) {
            tv.setBackgroundResource(R.drawable.green_dot);
            tv.setTextColor(Color.WHITE);
        } else {
            tv.setBackgroundResource(R.drawable.gray_circle_border);
            tv.setTextColor(getResources().getColor(R.color.standard_cell_light_text_color));
        }
    }

    protected void register() {
        // The JSON is built from the draft, and the keys put next are added or, for locationInfo,
        // replaced. The password is the md5 of Util.secret followed by Util.regPassword.
        // locationInfo is the city name, a space and the address: city A with address B gives "A
        // B".
        JSONObject regParam = Util.draftUser.toJSONObject();
        try {
            regParam.put("password", Util.md5(Util.secret + Util.regPassword));
            regParam.put("verifyCode", Util.verifyCode);
            //城市与住址合并作为locationInfo
            regParam.put("locationInfo", Util.city.getName() + " " + Util.draftUser.getLocationInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is cancelled in onFailure, or after success in goToMainActivity.
        progressDialog = Util.progressDialog(RegisterStep3Activity.this, "正在注册...");
        request(Request.Method.POST, "/user", regParam, new BaseActivity.NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                //注册成功，登录已完成，保存token
                SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // If content or token is missing, the exception is printed and the commit stores
                // nothing new. commit writes synchronously.
                try {
                    editor.putString("token", jsonObject.getJSONObject("content").getString("token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editor.commit();

                //用注册信息生成简历
                Util.resume = new Resume();
                // The resume holds the draft object itself, and Util.draftUser is replaced only
                // afterwards, so the resume keeps the registered data while a later registration
                // gets a fresh User.
                Util.resume.setUser(Util.draftUser);
                // With five wishes the highlights are the first three; with two, both; with none,
                // an empty list.
                UserHighlight userHighlight = new UserHighlight();
                // The resume card holds at most three highlights, so only the first three wishes become highlights.
                userHighlight.setHightlights(new ArrayList<String>(wishTagFragment.mWishList.subList(0, Math.min(3, wishTagFragment.mWishList.size()))));
                Util.resume.setUserHighlight(userHighlight);

                // Clearing the draft, password and code lets a new registration start without
                // them.
                Util.draftUser = new User();
                Util.regPassword = "";
                Util.verifyCode = "";

                // The interests are uploaded only from this callback, once Util.jpushID reports
                // success.
                Util.jpushID(true, RegisterStep3Activity.this, new Util.JpushIDSuccessListener() {
                    @Override
                    public void onSuccess() {
                        JSONObject param = new JSONObject();
                        String interests = "";
                        // A comma follows each wish, so wishes a and b give "a,b,", and no wishes
                        // give an empty string.
                        for  (String s:wishTagFragment.mWishList) {
                            interests += (s + ",");
                        }
                        try {
                            param.put("interest",interests);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        request(Request.Method.PUT,"/user/interest",param,new BaseActivity.NetworkListener() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                // A failed interest upload does not block the flow: both outcomes
                                // go to goToMainActivity.
                                goToMainActivity();
                            }

                            @Override
                            public void onFailure(int status, String errorMessage) {
                                goToMainActivity();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int status, String errorMessage) {
                // The server's message is shown and the dialog closed. The draft is untouched, so
                // either button can be pressed again.
                Toast.makeText(RegisterStep3Activity.this, errorMessage, Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
            }
        });
    }

    /**
     * Closing with RESULT_OK also makes RegisterStep2Activity, which started this screen with
     * request code 0, finish.
     */
    public void goToMainActivity() {
        progressDialog.cancel();
        Util.goToResume = goToResume;
        setResult(RESULT_OK);
        finish();
    }
}
