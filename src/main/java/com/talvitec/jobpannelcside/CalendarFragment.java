package com.talvitec.jobpannelcside;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A month of days in a 7-column grid, Sunday first, with the days that have events marked.
 * Tapping a day lists its events below the grid.
 *
 * mData is [{day, date, events:[{startTime, endTime, interviewID, job, count, date}]}], where day is
 * a day of the month and date is "yyyyMMdd". The month shown first is the one of the first event's
 * date, or the current month when there are no events; the arrows beside its title page months.
 */
public class CalendarFragment extends Fragment {

    /**
     * Set by the subclass before onActivityCreated, which draws it.
     */
    protected JSONArray mData;

    /**
     * The list of the selected day's events. Subclasses set its item click listener.
     */
    protected ListView mEventListView;

    /**
     * The selected day's events, in the order of the rows of mEventListView.
     */
    protected JSONArray mCurrentEvents = new JSONArray();

    /**
     * When true, each event row also shows the remaining count. Read when rows are drawn.
     */
    protected boolean showCount = false;

    private TextView mMonthTitle;
    private GridView mDayGrid;
    private DayAdapter mDayAdapter;
    private EventAdapter mEventAdapter;

    /**
     * The data the grid was last built from, so a later change of mData is drawn on resume.
     */
    private JSONArray mShownData;

    /**
     * Empty cells before day 1, so day 1 falls under its week day.
     */
    private int mLeadingBlanks = 0;
    private Calendar mMonth;
    private int mDaysInMonth = 0;
    private int mSelectedDay = 0;

    public CalendarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        mMonthTitle = (TextView) view.findViewById(R.id.calendar_month_tv);
        mDayGrid = (GridView) view.findViewById(R.id.calendar_grid);
        mEventListView = (ListView) view.findViewById(R.id.calendar_event_list);
        view.findViewById(R.id.calendar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        view.findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, 1);
                showMonth();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDayAdapter = new DayAdapter();
        mDayGrid.setAdapter(mDayAdapter);
        mDayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int day = position - mLeadingBlanks + 1;
                if (day < 1) {
                    return;
                }
                mSelectedDay = day;
                JSONArray events = eventsOfDay(day);
                mCurrentEvents = events != null ? events : new JSONArray();
                mDayAdapter.notifyDataSetChanged();
                mEventAdapter.notifyDataSetChanged();
            }
        });

        mEventAdapter = new EventAdapter();
        mEventListView.setAdapter(mEventAdapter);

        showData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data given after onActivityCreated is drawn here.
        if (mData != mShownData) {
            showData();
        }
    }

    /**
     * Builds the month from mData and clears the selection.
     */
    protected void showData() {
        mShownData = mData;

        Calendar calendar = Calendar.getInstance();
        JSONObject firstEvent = null;
        if (mData != null && mData.length() > 0) {
            JSONObject dayObj = mData.optJSONObject(0);
            if (dayObj != null && dayObj.optJSONArray("events") != null) {
                firstEvent = dayObj.optJSONArray("events").optJSONObject(0);
            }
        }
        if (firstEvent != null) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyyMMdd").parse(firstEvent.optString("date")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        mMonth = calendar;
        showMonth();
    }

    /**
     * Draws the grid of mMonth and clears the selection.
     */
    private void showMonth() {
        mLeadingBlanks = mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        mDaysInMonth = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        mMonthTitle.setText(mMonth.get(Calendar.YEAR) + "年" + (mMonth.get(Calendar.MONTH) + 1) + "月");

        mSelectedDay = 0;
        mCurrentEvents = new JSONArray();
        mDayAdapter.notifyDataSetChanged();
        mEventAdapter.notifyDataSetChanged();
    }

    /**
     * The events array of the given day of the shown month, or null when the day has none.
     */
    protected JSONArray eventsOfDay(int day) {
        if (mData == null) {
            return null;
        }
        String month = new SimpleDateFormat("yyyyMM").format(mMonth.getTime());
        for (int i = 0; i < mData.length(); ++i) {
            JSONObject dayObj = mData.optJSONObject(i);
            if (dayObj != null && dayObj.optInt("day") == day && dayObj.optString("date").startsWith(month)) {
                JSONArray events = dayObj.optJSONArray("events");
                if (events != null && events.length() > 0) {
                    return events;
                }
            }
        }
        return null;
    }

    protected class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mLeadingBlanks + mDaysInMonth;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= mLeadingBlanks;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(getActivity());
                int height = (int) (40 * getResources().getDisplayMetrics().density);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(16);
            }

            int day = position - mLeadingBlanks + 1;
            if (day < 1) {
                cell.setText("");
                cell.setBackgroundColor(Color.TRANSPARENT);
                return cell;
            }

            cell.setText(String.valueOf(day));
            if (day == mSelectedDay) {
                cell.setBackgroundColor(Color.parseColor("#1ABC9C"));
                cell.setTextColor(Color.WHITE);
                cell.setTypeface(null, Typeface.BOLD);
            } else if (eventsOfDay(day) != null) {
                cell.setBackgroundColor(Color.parseColor("#D1F2EB"));
                cell.setTextColor(Color.parseColor("#1ABC9C"));
                cell.setTypeface(null, Typeface.BOLD);
            } else {
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setTextColor(Color.parseColor("#999999"));
                cell.setTypeface(null, Typeface.NORMAL);
            }
            return cell;
        }
    }

    protected class EventAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCurrentEvents.length();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentEvents.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            JSONObject event = mCurrentEvents.optJSONObject(position);
            // For example "09:00-10:00 Java工程师 剩余3".
            String text = event.optString("startTime") + "-" + event.optString("endTime") + " " + event.optString("job");
            if (showCount) {
                text += " 剩余" + event.optInt("count");
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(text);
            return view;
        }
    }
}
