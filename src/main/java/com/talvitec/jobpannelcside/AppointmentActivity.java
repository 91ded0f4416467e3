/*
 * Shows a job's interview times from today onward in a calendar and books the one the user picks.
 * onCreate reads the Job from the intent, groups its times into one {day, date, events[]} entry
 * per date and hands the array to AppointmentCalendarFragment. When the fragment reports a chosen
 * time, its id is kept in selectedInterviewTimeID. A logged-out user is sent to LoginActivity
 * first, and the booking resumes in onActivityResult. upload posts the choice, and on success the
 * activity returns the id to its caller with RESULT_OK and finishes.
 */
package com.talvitec.jobpannelcside;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.InterviewTime;
import com.talvitec.jobpannelcside.model.Job;
import com.talvitec.jobpannelcside.util.Util;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentActivity extends BaseActivity {

    /**
     * Holds the chosen id across the login round trip, so onActivityResult can still submit it
     * after LoginActivity returns.
     */
    private String selectedInterviewTimeID;

    private Job mJob;

    /**
     * Created again by each upload call, then cancelled by successCallback or by either failure
     * handler.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);

        setupNavigationBar("面试预约", true);

        try {
            JSONArray array = new JSONArray();
            // The caller must put the Job under the "job" extra, because the loop below
            // dereferences it with no null check.
            mJob = getIntent().getParcelableExtra("job");

            List<InterviewTime> interviewTimes = mJob.getInterviewTimes();
            for (int i = 0; i < interviewTimes.size(); ++i) {
                InterviewTime interviewTime = interviewTimes.get(i);
                String date = interviewTime.getDate();
                // Times whose date string sorts before today's string are skipped. The comparison
                // is lexicographic, so interview dates only order correctly if they share
                // Util.dateToString's format.
                String todayString = Util.dateToString(new Date());
                if (date.compareTo(todayString) >= 0) {
                    // The characters from index 6 to the end must be the day of the month in
                    // digits; otherwise parseInt throws NumberFormatException.
                    int day = Integer.parseInt(date.substring(6));

                    // Entries are matched on the whole date, so the same day number in another
                    // month gets an entry of its own.
                    JSONObject dayObj = null;
                    for (int j = 0; j < array.length(); ++j) {
                        JSONObject dayObjToFound = array.getJSONObject(j);
                        if (date.equals(dayObjToFound.getString("date"))) {
                            dayObj = dayObjToFound;
                            break;
                        }
                    }

                    // The first time for a day creates its {day, date, events[]} entry. Later times for
                    // that day append to the same events array.
                    if (dayObj == null) {
                        dayObj = new JSONObject();
                        dayObj.put("day", day);
                        dayObj.put("date", date);
                        dayObj.put("events", new JSONArray());
                        array.put(dayObj);
                    }

                    // interviewID is the field AppointmentCalendarFragment reads back when the
                    // user confirms a row.
                    JSONArray events = dayObj.getJSONArray("events");
                    JSONObject event = new JSONObject();
                    String interviewStartTime = interviewTime.getStartTime();
                    String interviewEndTime = interviewTime.getEndTime();
                    event.put("startTime", interviewStartTime);
                    event.put("interviewID", interviewTime.getId());
                    event.put("endTime", interviewEndTime);
                    event.put("job", mJob.getName());
                    event.put("count", interviewTime.getQuantity());
                    event.put("date", date);
                    events.put(event);
                }
            }

            // setData receives the array built above, which is empty when no interview time falls
            // today or later.
            AppointmentCalendarFragment calendar = (AppointmentCalendarFragment) getSupportFragmentManager().findFragmentById(R.id.calendar_fragment);
            calendar.setData(array);
            calendar.setOnChooseInterviewTimeListener(new AppointmentCalendarFragment.onChooseInterviewTimeListener() {
                @Override
                public void onChoose(String interviewTimeID) {
                    selectedInterviewTimeID = interviewTimeID;

                    // A logged-out user goes through LoginActivity with request code 0, and the id
                    // stored above lets onActivityResult finish the booking.
                    if (!Util.userLogged(AppointmentActivity.this)) {
                        Intent intent = new Intent(AppointmentActivity.this, LoginActivity.class);
                        intent.putExtra("request_login", true);
                        startActivityForResult(intent, 0);
                    } else {
                        upload(selectedInterviewTimeID);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reached only from upload's success handlers. It closes the dialog and returns the chosen id
     * under "interviewTimeID", so the launching screen learns which slot was booked.
     */
    private void successCallback(String interviewTimeID) {
        progressDialog.cancel();
        Intent intent = new Intent();
        intent.putExtra("interviewTimeID", interviewTimeID);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: RESULT_OK together with a non-empty chosen id is enough
        // to submit it.
        if (resultCode == Activity.RESULT_OK &&
                selectedInterviewTimeID != null && selectedInterviewTimeID.length() > 0) {
            upload(selectedInterviewTimeID);
        }
    }

    /**
     * Uses one of two endpoints. With the "reapply" extra set, it POSTs {interviewTimeId} to
     * /user/apply/ followed by the "applyID" extra. Otherwise it POSTs with no body to
     * /user/job/<job id>/<interview time id>. Both paths share the same success and failure
     * handling.
     */
    public void upload(final String interviewTimeID) {
        progressDialog = Util.progressDialog(this, "提交中...");

        boolean reapply = getIntent().getBooleanExtra("reapply", false);
        if (reapply) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("interviewTimeId", interviewTimeID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            request(Request.Method.POST, "/user/apply/" + getIntent().getStringExtra("applyID"),
                    jsonObject, new NetworkListener() {

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            successCallback(interviewTimeID);
                        }

                        @Override
                        public void onFailure(int status, String errorMessage) {
                            // On failure the dialog closes but the activity stays open, so the
                            // user can pick another time.
                            Util.displayToast(AppointmentActivity.this, errorMessage);
                            progressDialog.cancel();
                        }
                    });
        } else  {
            request(Request.Method.POST, "/user/job/" + mJob.getId() + "/" + interviewTimeID, null, new NetworkListener() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    successCallback(interviewTimeID);
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    Util.displayToast(AppointmentActivity.this, errorMessage);
                    progressDialog.cancel();
                }
            });
        }
    }
}
