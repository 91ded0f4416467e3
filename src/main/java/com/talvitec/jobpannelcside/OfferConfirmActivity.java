/*
 * Shows one offer in read-only fields and, when the caller asks for it, lets the user accept or
 * decline. The record id arrives as the "interviewID" string extra. It is used for the GET that
 * fills the fields, the DELETE that declines and the PUT that accepts. Either action, once the
 * server succeeds, sets RESULT_OK and finishes, which makes NotificationActivity reload its lists.
 */
package com.talvitec.jobpannelcside;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.Offer;
import com.talvitec.jobpannelcside.util.Util;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferConfirmActivity extends BaseActivity {

    EditText salary_et, entry_time_et, note_et, job_et;
    private EditText contact_et;
    private EditText contact_phone_et;
    private Offer offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_comfirm);
        setupNavigationBar("录用通知", true);

        TextView declineButton = (TextView)findViewById(R.id.decline_button);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining asks for confirmation first and uses the same DELETE endpoint
                // NotificationActivity uses to cancel or give up an application.
                Util.showStandardDialog(OfferConfirmActivity.this, "确认放弃？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request(Request.Method.DELETE, "/user/apply/" + getIntent().getStringExtra("interviewID"), null, new NetworkListener() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                Util.displayToast(OfferConfirmActivity.this, "已向公司发送放弃回执");
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailure(int status, String errorMessage) {
                                Util.displayToast(OfferConfirmActivity.this, errorMessage);
                            }
                        });
                    }
                });
            }
        });

        TextView informButton = (TextView)findViewById(R.id.inform_button);
        informButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发送 status = 10
                JSONObject object = new JSONObject();
                try {
                    object.put("status", 10);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Accepting asks for no confirmation and sends a PUT to the notification path,
                // unlike the apply path used for reading and declining.
                request(Request.Method.PUT, "/user/notification/" + getIntent().getStringExtra("interviewID"), object, new NetworkListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Util.displayToast(OfferConfirmActivity.this, "已向公司发送确认回执");
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(int status, String errorMessage) {
                        // On failure the screen stays open, so the user can press the button
                        // again.
                        Util.displayToast(OfferConfirmActivity.this, errorMessage);
                    }
                });
            }
        });

        TextView username_tv = (TextView)findViewById(R.id.username_tv);
        // The user name comes from the shared Util.resume rather than the offer response, so it
        // appears before the request below returns.
        username_tv.setText(Util.resume.getUser().getName());

        job_et = (EditText)findViewById(R.id.position_et);
        salary_et = (EditText)findViewById(R.id.salary_et);
        note_et = (EditText)findViewById(R.id.note_et);
        entry_time_et = (EditText)findViewById(R.id.entry_time_et);
        entry_time_et.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        contact_et = (EditText)findViewById(R.id.contact_et);
        contact_phone_et = (EditText)findViewById(R.id.contact_phone_et);

        // Every field is disabled, so the offer can only be viewed on this screen.
        contact_et.setEnabled(false);
        contact_phone_et.setEnabled(false);
        entry_time_et.setEnabled(false);
        salary_et.setEnabled(false);
        note_et.setEnabled(false);
        job_et.setEnabled(false);

        View actionBar = findViewById(R.id.action_layout);
        // The action bar holding both buttons shows only when "show_action" is true. false or a
        // missing extra hides it, as for result statuses 4, 5 and 10 in NotificationActivity.
        if (getIntent().getBooleanExtra("show_action", false)) {
            actionBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.setVisibility(View.GONE);
        }

        requestData();
    }

    /**
     * Reads the offer from content and copies its salary, contact, contact phone, note, job name
     * and entry date into the fields. A JSONException leaves the remaining fields as they were.
     */
    public void requestData() {
        String applyID = getIntent().getStringExtra("interviewID");
        request(Request.Method.GET, "/user/apply/" + applyID, null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject contentObject = jsonObject.getJSONObject("content");
                    offer = new Offer(contentObject);
                    // Concatenating with "" turns the salary value into text, whatever its numeric
                    // type.
                    salary_et.setText("" + offer.getSalary());
                    contact_phone_et.setText(offer.getContactPhone());
                    note_et.setText(offer.getNote());
                    contact_et.setText(offer.getContact());
                    job_et.setText(offer.getJob().getName());
                    note_et.setText(offer.getNote());

                    // The entry date is shown as year-month-day with zero-padded month and day.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    entry_time_et.setText(simpleDateFormat.format(offer.getEntryDate()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int status, String errorMessage) {
                // Load errors show a short toast and leave the unfilled fields empty.
                Toast.makeText(OfferConfirmActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
