/*
 * A calendar fragment for booking interviews. It takes the per-day event array through setData,
 * turns on showCount, and makes a tap on an event row ask for confirmation. On confirm, it reads
 * the tapped event's interviewID from mCurrentEvents and passes it to the registered listener.
 * mData, mCurrentEvents, mEventListView and showCount are inherited from CalendarFragment.
 */
package com.talvitec.jobpannelcside;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentCalendarFragment extends CalendarFragment {

    interface onChooseInterviewTimeListener
    {
        void onChoose(String interviewTimeID);
    }

    /**
     * Null until setOnChooseInterviewTimeListener runs, and the confirm handler skips the call
     * while it is null.
     */
    private onChooseInterviewTimeListener listener;

    public void setOnChooseInterviewTimeListener(onChooseInterviewTimeListener clickListener)
    {
        listener = clickListener;
    }

    /**
     * Expects the {day, date, events[]} array built by AppointmentActivity. The reference is stored as
     * given.
     */
    public void setData(JSONArray data) {
        mData = data;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showCount = true;

        mEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Util.showStandardDialog(getActivity(), "是否选择该时间面试？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The tapped row's position is used directly as an index into
                                    // mCurrentEvents, so list rows must follow that array's order.
                                    // An out-of-range index throws JSONException, which is only
                                    // logged.
                                    JSONObject jsonObject =  mCurrentEvents.getJSONObject(position);
                                    if (listener != null)
                                        listener.onChoose(jsonObject.getString("interviewID"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

            }
        });
    }
}
