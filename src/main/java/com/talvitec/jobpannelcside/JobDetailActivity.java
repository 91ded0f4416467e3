/*
 * Shows a job passed in the "job" Intent extra and offers not-interested, favourite and
 * appointment actions, each sent to the server through BaseActivity.request. onCreate reads the
 * job, fills the views through setupUI and sets the button handlers. onResume fetches the job's
 * apply status, which goToAppointment checks before opening AppointmentActivity, and
 * onActivityResult handles that activity's result under request code 0. The favourite state is
 * kept in two places that must agree: the shared Util.favList and the favourite button's own text,
 * which the click handler reads to choose between saving and removing the favourite.
 */
package com.talvitec.jobpannelcside;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.Job;
import com.talvitec.jobpannelcside.util.CircleTransform;
import com.talvitec.jobpannelcside.util.Util;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailActivity extends BaseActivity {

    /**
     * Set once in onCreate from the "job" extra and read by every handler and by setupUI.
     */
    private Job mJob;
    private TextView appointmentButton;
    /**
     * The "content" object of the last successful apply-status request; while it is null,
     * goToAppointment lets the user open the appointment page.
     */
    private JSONObject jobApplyStatusJSON;
    /**
     * Filled from the interviewTimeID extra that AppointmentActivity returns on success.
     */
    private String mAppointmentInterviewID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);
        setupNavigationBar("职位详情",true);

        mJob = getIntent().getParcelableExtra("job");

        // The action buttons stay hidden unless the caller adds a show_action extra; only the
        // presence of the extra is checked, not its value.
        if (getIntent().hasExtra("show_action")) {
            findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        }

        setupUI();

        TextView not_interested_button = (TextView) findViewById(R.id.not_interested_button);
        not_interested_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not logged in are sent to LoginActivity with the request_login
                // flag, and no request is made.
                if(!Util.userLogged(JobDetailActivity.this)) {
                    Intent intent = new Intent(JobDetailActivity.this, LoginActivity.class);
                    intent.putExtra("request_login", true);
                    startActivity(intent);
                } else {
                    final ProgressDialog progressDialog = Util.progressDialog(JobDetailActivity.this,"提交中...");

                    // On success the activity returns RESULT_OK with the jobID extra, so the
                    // caller can drop this job, and then closes. The progress dialog is cancelled
                    // on both outcomes.
                    request(Request.Method.DELETE, "/user/job/" + mJob.getId(), null, new NetworkListener() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            progressDialog.cancel();
                            // Success
                            Intent intent = new Intent();
                            intent.putExtra("jobID", mJob.getId());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onFailure(int status, String errorMessage) {
                            progressDialog.cancel();
                            Util.displayToast(JobDetailActivity.this, errorMessage);
                        }
                    });

                }
            }
        });

        appointmentButton = (TextView) findViewById(R.id.appointment_button);

        appointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAppointment();
            }
        });

        final TextView favButton = (TextView) findViewById(R.id.fav_button);
        // The button keeps its layout text unless this job's id is already in Util.favList, in
        // which case it starts in the remove state.
        for (String favID : Util.favList) {
            if (favID.equals(mJob.getId())) {
                favButton.setText("取消收藏");
                break;
            }
        }
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Util.userLogged(JobDetailActivity.this)) {
                    Intent intent = new Intent(JobDetailActivity.this, LoginActivity.class);
                    intent.putExtra("request_login", true);
                    startActivity(intent);
                } else {
                    // The button text itself is the state: exactly "收藏" means not saved, so the
                    // job is posted to /user/fav; any other text goes to /user/unfav. Both paths
                    // change the text and Util.favList only on success, so the two stay in step.
                    if (favButton.getText().equals("收藏")) {
                        // Save fav

                        try {
                            JSONObject params = new JSONObject();
                            params.put("jobId", mJob.getId());
                            final ProgressDialog progressDialog = Util.progressDialog(JobDetailActivity.this, "正在提交...");

                            request(Request.Method.POST, "/user/fav", params, new NetworkListener() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    favButton.setText("取消收藏");
                                    progressDialog.cancel();

                                    // Adding the id to the shared list makes the loop in onCreate
                                    // show this job as saved the next time the screen opens.
                                    Util.favList.add(mJob.getId());
                                }

                                @Override
                                public void onFailure(int status, String errorMessage) {
                                    Toast.makeText(JobDetailActivity.this, errorMessage+"收藏失败", Toast.LENGTH_SHORT).show();
                                    progressDialog.cancel();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("jobId", mJob.getId());

                            final ProgressDialog progressDialog = Util.progressDialog(JobDetailActivity.this, "正在提交...");
                            // Cancel Save
                            request(Request.Method.POST, "/user/unfav", params, new NetworkListener() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    favButton.setText("收藏");
                                    progressDialog.cancel();

                                    // remove(Object) drops the first entry equal to this id.
                                    Util.favList.remove(mJob.getId());
                                }

                                @Override
                                public void onFailure(int status, String errorMessage) {
                                    Toast.makeText(JobDetailActivity.this, errorMessage+"取消收藏失败", Toast.LENGTH_SHORT).show();
                                    progressDialog.cancel();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }


            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the startActivityForResult call in goToAppointment; the result
        // extras are read only on RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            Util.displayToast(this, mJob.getName()+"职位已经预约成功");
            ((TextView)findViewById(R.id.appointment_button)).setText("已预约");
            mAppointmentInterviewID = data.getStringExtra("interviewTimeID");
        }
    }

    protected void setupUI() {
        ImageView company_banner = (ImageView) findViewById(R.id.company_banner);

        // An image is loaded only when the URL is non-null and non-empty; otherwise the layout's
        // default image stays.
        if (mJob.getCompany().getBackground()!=null && mJob.getCompany().getBackground().length() > 0) {
            Picasso.with(this).load(mJob.getCompany().getBackground()).into(company_banner);
        }

        ImageView company_logo = (ImageView) findViewById(R.id.company_logo);
        if (mJob.getCompany().getLogo() != null && mJob.getCompany().getLogo().length() > 0) {
            Picasso.with(this).load(mJob.getCompany().getLogo())
                    .placeholder(R.mipmap.default_company_logo)
                    .transform(new CircleTransform())
                    .into(company_logo);
        }
        company_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JobDetailActivity.this, CompanyActivity.class);
                intent.putExtra("company", mJob.getCompany());
                startActivity(intent);
            }
        });

        TextView job_title= (TextView) findViewById(R.id.job_title);
        job_title.setText(mJob.getName() + " " + mJob.getCompany().getName());

        TextView salary_range_text_view=(TextView) findViewById(R.id.salary_range_text_view);
        // Both bounds are shown as given, e.g. a low of 5000 and a high of 8000 show as
        // "￥5000~8000".
        salary_range_text_view.setText("￥" + mJob.getSalaryLow() + "~" + mJob.getSalaryHigh());

        TextView job_highlight_text_view=(TextView) findViewById(R.id.job_highlight_text_view);
        job_highlight_text_view.setText(mJob.getHighlight());

        TextView company_address_tv=(TextView) findViewById(R.id.company_address_tv);
        company_address_tv.setText(mJob.getCompany().getAddress());

        TextView map_button=(TextView) findViewById(R.id.map_button);
        map_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JobDetailActivity.this, MapActivity.class);
                // The map screen gets the company position as two separate lat and lng extras.
                intent.putExtra("lat", mJob.getCompany().getLocation().lat);
                intent.putExtra("lng", mJob.getCompany().getLocation().lng);
                startActivity(intent);
            }
        });

        TextView job_time_span_text_view=(TextView) findViewById(R.id.job_time_span_text_view);
        // Two lines: the release date followed by " 发布", then the expiry date followed by " 截止",
        // each formatted by Util.dateToStringDisplay.
        job_time_span_text_view.setText(Util.dateToStringDisplay(mJob.getReleaseDate()) + " 发布\n" + Util.dateToStringDisplay(mJob.getExpireDate()) + " 截止");

        TextView job_description_text_view = (TextView) findViewById(R.id.job_description_text_view);
        job_description_text_view.setText(mJob.getRequirement());

        TextView work_description_text_view = (TextView) findViewById(R.id.work_description_text_view);
        work_description_text_view.setText(mJob.getDetailContent());

        TextView other_text_view = (TextView) findViewById(R.id.other_text_view);

        // length() is called directly, so getCustomInfo must not return null; an empty value shows
        // the "无" placeholder.
        if (mJob.getCustomInfo().length() == 0) {
            other_text_view.setText("无");
        } else {
            other_text_view.setText(mJob.getCustomInfo());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs every time the screen returns, so the status is refreshed after login or booking.
        // The button is hidden while the request is in flight. If the request fails or the
        // response has no "content" object, it stays invisible.
        if (Util.userLogged(this)) {
            appointmentButton.setVisibility(View.INVISIBLE);
            request(Request.Method.GET, "/user/jobApplyStatus/" + mJob.getId(), null, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        jobApplyStatusJSON = jsonObject.getJSONObject("content");
                        appointmentButton.setVisibility(View.VISIBLE);
                        appointmentButton.setText(jobApplyStatusJSON.getString("text"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int status, String errorMessage) {

                }
            });
        } else {
            // Logged-out users see the button with its layout text, and no status is fetched.
            appointmentButton.setVisibility(View.VISIBLE);
        }

    }

    public void goToAppointment() {
        try {
            // Go to appointment page
            if (jobApplyStatusJSON == null || jobApplyStatusJSON.getBoolean("enableApply")){
                Intent intent = new Intent(JobDetailActivity.this, AppointmentActivity.class);
                intent.putExtra("job", mJob);
                startActivityForResult(intent, 0);
            } else {
                Util.displayToast(this, jobApplyStatusJSON.getString("alert"));
            }
        } catch (JSONException e) {
            // A missing enableApply or alert key ends here; nothing opens and no message is shown.
            e.printStackTrace();
        }

    }
}
