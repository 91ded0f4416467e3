/*
 * Shows the user's application notifications in three tabs: apply, interview and result. Each tab
 * has its own cached list and its own GET endpoint. The StatusControlFragment tab bar sets mMode,
 * and mMode picks the list, the endpoint and, through getItemViewType, the swipe menu each row
 * gets. requestData fetches the current tab's list plus the badge counts for all tabs; it runs on
 * resume, on each tab change and after a child screen returns RESULT_OK. Swipe actions either send
 * a DELETE or open AppointmentActivity, and a successful DELETE removes the row locally and lowers
 * the matching badge counter held in Util.
 */
package com.talvitec.jobpannelcside;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.talvitec.jobpannelcside.model.Interview;
import com.talvitec.jobpannelcside.util.CircleTransform;
import com.talvitec.jobpannelcside.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    /**
     * The three mode values also serve as tab indexes for StatusControlFragment.setCount and as
     * adapter view types. They must stay 0, 1 and 2 to match getViewTypeCount returning 3 and the
     * order in which onCreate adds the tab titles.
     */
    public static final int MODE_APPLY = 0; // 申请通知
    public static final int MODE_INTERVIEW = 1; // 面试通知
    public static final int MODE_RESULT = 2; // 结果通知

    protected StatusControlFragment mStatusControlFragment;
    protected SwipeMenuListView mListView;
    protected ItemAdapter mAdapter;

    /**
     * Index of the visible tab, starting on the apply tab. The adapter, the click listeners and
     * getRequestString read it at call time, so changing it changes which list every later lookup
     * uses.
     */
    protected int mMode = 0;

    /**
     * One list per tab, kept across tab switches. A tab shows its previous contents until
     * setupData replaces them with a fresh response.
     */
    protected ArrayList<Interview> mApplyList = new ArrayList<>();
    protected ArrayList<Interview> mInterviewList = new ArrayList<>();
    protected ArrayList<Interview> mResultList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupNavigationBar("消息中心", true);

        mStatusControlFragment = (StatusControlFragment) getSupportFragmentManager().findFragmentById(R.id.status_control);
        // Titles are added in mode order, so tab i corresponds to mode i.
        ArrayList<String> tabArray = new ArrayList<>();
        tabArray.add("申请");
        tabArray.add("面试");
        tabArray.add("结果");
        mStatusControlFragment.setupWithData(tabArray);
        // Seeds the badges from the counters held in Util before any response arrives; the badge
        // request in requestData later overwrites them with server values.
        mStatusControlFragment.setCount(MODE_APPLY, Util.notification_apply);
        mStatusControlFragment.setCount(MODE_INTERVIEW, Util.notification_interview);
        mStatusControlFragment.setCount(MODE_RESULT, Util.notification_result);
        // On a tab change, any open swipe menu is closed and the adapter redraws at once with the
        // new tab's cached list. A fetch for that tab then refreshes it.
        mStatusControlFragment.changeStatusListener = new StatusControlFragment.onChangeStatusListener() {
            @Override
            public void statusChanged(int i) {
                mListView.closeMenu();
                mMode = i;
                mAdapter.notifyDataSetChanged();
                requestData();
            }
        };

        mListView = (SwipeMenuListView)findViewById(R.id.listView);

        // 设置侧滑菜单
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The view type is the mode returned by ItemAdapter.getItemViewType. Apply rows
                // get one item (index 0, cancel appointment), interview rows get two (index 0 give
                // up, index 1 adjust), and result rows get no items.
                switch (menu.getViewType()) {
                    case MODE_APPLY:
                        menu.addMenuItem(menuItemWithTitle("取消预约"));
                        break;
                    case MODE_INTERVIEW:
                        menu.addMenuItem(menuItemWithTitle("放弃"));
                        menu.addMenuItem(menuItemWithTitle("调整"));
                        break;
                }
            }
        };
        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // The position indexes the list of the current tab. The closures below remove the
                // record from its own tab's list after the server replies, whichever tab shows then.
                final Interview interview = dataArray(mMode).get(position);
                switch (mMode) {
                    case MODE_APPLY:
                        Util.showStandardDialog(NotificationActivity.this, "确认取消预约？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request(Request.Method.DELETE, "/user/apply/" + interview.getId(), null, new NetworkListener() {
                                    @Override
                                    public void onSuccess(JSONObject jsonObject) {
                                        Util.displayToast(NotificationActivity.this, "已取消预约");

                                        // Decrements the shared apply counter and clamps it at
                                        // zero, so a counter already at 0 stays 0 instead of
                                        // becoming -1. The badge is then refreshed from it.
                                        Util.notification_apply--;
                                        if (Util.notification_apply < 0) {
                                            Util.notification_apply = 0;
                                        }
                                        mStatusControlFragment.setCount(MODE_APPLY, Util.notification_apply);

                                        // Removes the same object captured when the menu item was
                                        // clicked, not the item at the clicked position.
                                        dataArray(MODE_APPLY).remove(interview);
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure(int status, String errorMessage) {
                                        Util.displayToast(NotificationActivity.this, errorMessage);
                                    }
                                });
                            }
                        });
                        break;
                    case MODE_INTERVIEW:
                        // index is the item's place in the row's menu, in the order the creator
                        // added them: 0 gives up, 1 adjusts.
                        switch (index) {
                            case 0:
                                Util.showStandardDialog(NotificationActivity.this, "确认放弃？", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Giving up an interview uses the same DELETE endpoint as
                                        // cancelling an application. Only the toast, the counter
                                        // and the list touched differ.
                                        request(Request.Method.DELETE, "/user/apply/" + interview.getId(), null, new NetworkListener() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObject) {
                                                Util.displayToast(NotificationActivity.this, "已放弃");

                                                Util.notification_interview--;
                                                if (Util.notification_interview < 0) {
                                                    Util.notification_interview = 0;
                                                }
                                                mStatusControlFragment.setCount(MODE_INTERVIEW, Util.notification_interview);

                                                dataArray(MODE_INTERVIEW).remove(interview);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(int status, String errorMessage) {
                                                Util.displayToast(NotificationActivity.this, errorMessage);
                                            }
                                        });
                                    }
                                });
                                break;
                            case 1:
                                // Reopens AppointmentActivity for the same job, passing the
                                // reapply flag and the existing application id. Request code 998
                                // lets onActivityResult show the "adjusted" toast when it returns
                                // RESULT_OK.
                                Intent intent = new Intent(NotificationActivity.this, AppointmentActivity.class);
                                intent.putExtra("job", interview.getJob());
                                intent.putExtra("reapply", true);
                                intent.putExtra("applyID", interview.getId());
                                startActivityForResult(intent, 998);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MODE_RESULT:
                        switch (index) {
                            case 0:
                                // 状态 4、5 时只查看，不显示操作按钮
                                Intent intent = new Intent(NotificationActivity.this, OfferConfirmActivity.class);
                                intent.putExtra("interviewID", interview.getId());
                                if (interview.getStatus() == 4 || interview.getStatus() == 5) {
                                    intent.putExtra("show_action", false);
                                } else {
                                    intent.putExtra("show_action", true);
                                }
                                startActivityForResult(intent, 0);
                                break;
                            case 1:
                                Util.showStandardDialog(NotificationActivity.this, "确认放弃？", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request(Request.Method.DELETE, "/user/apply/" + interview.getId(), null, new NetworkListener() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObject) {
                                                Util.displayToast(NotificationActivity.this, "已向公司发送确认回执");

                                                Util.notification_result--;
                                                if (Util.notification_result < 0) {
                                                    Util.notification_result = 0;
                                                }
                                                mStatusControlFragment.setCount(MODE_RESULT, Util.notification_result);

                                                dataArray(MODE_RESULT).remove(interview);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(int status, String errorMessage) {
                                                Util.displayToast(NotificationActivity.this, errorMessage);
                                            }
                                        });
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return false;
            }
        });
        // On the apply and interview tabs, a row tap opens the job detail. On the result tab it
        // depends on the record's status: 2 opens the confirmation screen with actions, 10 opens
        // it without, 4 and 5 open the job detail, and any other status does nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Interview interview = dataArray(mMode).get(position);
                if (mMode == MODE_RESULT) {
                    switch (interview.getStatus()) {
                        case 2: {
                            // 待确认状态-> 去确认状态
                            Intent intent = new Intent(NotificationActivity.this, OfferConfirmActivity.class);
                            intent.putExtra("interviewID", interview.getId());
                            intent.putExtra("show_action", true);
                            startActivityForResult(intent, 0);
                            break;
                        }
                        case 4:
                        case 5: {
                            Intent intent = new Intent(NotificationActivity.this, JobDetailActivity.class);
                            intent.putExtra("job", interview.getJob());
                            startActivity(intent);
                            break;
                        }
                        case 10: {
                            // 跳转到录用确认页面
                            Intent intent = new Intent(NotificationActivity.this, OfferConfirmActivity.class);
                            intent.putExtra("interviewID", interview.getId());
                            intent.putExtra("show_action", false);
                            startActivityForResult(intent, 0);
                            break;
                        }
                    }
                } else {
                    Intent intent = new Intent(NotificationActivity.this, JobDetailActivity.class);
                    intent.putExtra("job", interview.getJob());
                    startActivity(intent);
                }
            }
        });

        mAdapter = new ItemAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Builds one swipe menu item with the separator image as background and title size 18. Titles
     * of four or more characters get width 180 and shorter ones 150, so "取消预约" (4 characters) is
     * 180 wide and "放弃" (2) is 150.
     */
    private SwipeMenuItem menuItemWithTitle(String title) {
        SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
        item.setBackground(R.mipmap.swipe_menu_item_separator);
        if (title.length() >= 4) {
            item.setWidth(180);
        } else {
            item.setWidth(150);
        }
        item.setTitle(title);
        item.setTitleSize(18);
        item.setTitleColor(getResources().getColor(R.color.standard_cell_light_text_color));
        return item;
    }

    /**
     * Maps the current mode to its list endpoint; a mode outside 0–2 yields an empty path.
     */
    private String getRequestString() {
        String requestString = "";
        switch (mMode) {
            case MODE_APPLY:
                requestString = "/user/notification/apply";
                break;
            case MODE_INTERVIEW:
                requestString = "/user/notification/interview";
                break;
            case MODE_RESULT:
                requestString = "/user/notification/result";
                break;
        }
        return requestString;
    }

    /**
     * Returns the live list for a mode rather than a copy, so callers that add or remove entries
     * change what the adapter shows. Any other mode gives null, which setupData checks for.
     */
    private ArrayList<Interview> dataArray(int mode) {
        ArrayList<Interview> array = null;
        switch (mode) {
            case MODE_APPLY:
                array = mApplyList;
                break;
            case MODE_INTERVIEW:
                array = mInterviewList;
                break;
            case MODE_RESULT:
                array = mResultList;
                break;
        }
        return array;
    }

    /**
     * Replaces a tab's list with the entries under content.data of the response, in response
     * order. The list is cleared first, so an empty data array leaves the tab empty. If parsing
     * throws partway, the entries read so far stay and the adapter is not notified.
     */
    private void setupData(int mode, JSONObject jsonObject) {
        ArrayList<Interview> array = dataArray(mode);
        if (array != null) {
            array.clear();
            try {
                JSONArray dataArray = jsonObject.getJSONObject("content").getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.getJSONObject(i);
                    Interview interview = new Interview(object);
                    array.add(interview);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Issues two independent GETs whose responses can arrive in either order: one for the current
     * tab's list and one for the badge counts of all three tabs.
     */
    protected void requestData() {
        JSONObject object = new JSONObject();
        try {
            // The list request carries "p" as the string "1".
            object.put("p", "1");
            // The mode is copied at request time, so a response that arrives after a tab switch
            // still fills the list it was requested for, not the one now shown.
            final int mode = mMode;
            request(Request.Method.GET, getRequestString(), object, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    setupData(mode, jsonObject);
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    Util.displayToast(NotificationActivity.this, errorMessage);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 更新角标
        request(Request.Method.GET, "/user/notification/badges", null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject content = jsonObject.getJSONObject("content");
                    // optInt gives 0 for a missing key, so an absent count clears that tab's
                    // badge. A missing content object throws instead and leaves every counter as
                    // it was.
                    Util.notification_apply = content.optInt("status_apply");
                    Util.notification_interview = content.optInt("status_interview");
                    Util.notification_result = content.optInt("status_result");

                    mStatusControlFragment.setCount(MODE_APPLY, Util.notification_apply);
                    mStatusControlFragment.setCount(MODE_INTERVIEW, Util.notification_interview);
                    mStatusControlFragment.setCount(MODE_RESULT, Util.notification_result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Badge failures show no toast and keep the previous counts.
            @Override
            public void onFailure(int status, String errorMessage) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload. Request code 998 from the adjust action also shows a
        // toast, while OfferConfirmActivity returns with request code 0.
        if (resultCode == RESULT_OK) {
            if (requestCode == 998) {
                // 重投
                Util.displayToast(this, "已调整");
            }
            requestData();
        }
    }

    /**
     * Draws rows for whichever list mMode selects. Count, rows and view type all follow the
     * current mode, so notifyDataSetChanged is needed after any change to mMode or to that list.
     */
    class ItemAdapter extends BaseAdapter {

        private Context mContext;

        public ItemAdapter(Context context) {
            mContext = context;
        }

        /**
         * Must cover every value getItemViewType can return, here the three modes 0 to 2.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            return dataArray(mMode).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row keeps whatever a previous bind left on it, so each field below is
         * overwritten on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_notification, parent, false);
            }

            Interview model = dataArray(mMode).get(position);
            ImageView company_logo_iv = (ImageView)convertView.findViewById(R.id.company_logo_iv);
            // Picasso is only asked to load a logo when the URL is non-empty. Without one, a null
            // load cancels a recycled row's pending logo and shows the placeholder.
            if (model.getJob().getCompany().getLogo().length() > 0) {
                Picasso.with(NotificationActivity.this).load(model.getJob().getCompany().getLogo()).placeholder(R.mipmap.default_company_logo).transform(new CircleTransform()).into(company_logo_iv);
            } else {
                Picasso.with(NotificationActivity.this).load((String) null).placeholder(R.mipmap.default_company_logo).into(company_logo_iv);
            }

            TextView titleTV = (TextView) convertView.findViewById(R.id.title_tv);
            // The title joins the company name and the job name with two spaces.
            titleTV.setText(model.getJob().getCompany().getName() + "  " + model.getJob().getName());

            TextView content1TV = (TextView) convertView.findViewById(R.id.content1_tv);
            content1TV.setText(model.getJob().getCompany().getAddress());

            Date today = new Date();
            // Whole days from the start of today until the interview date. For example, an interview
            // three days ago gives -3 and shows "过期3天", one today gives 0 and one in two days 2.
            int days = Days.daysBetween(new DateTime(today).withTimeAtStartOfDay(), new DateTime(model.getInterviewTime().interviewDate())).getDays();
            TextView content2TV = (TextView) convertView.findViewById(R.id.content2_tv);
            String dayString;
            if (days < 0) {
                dayString = "  过期" + (-days) + "天";
            } else {
                dayString = "  剩余" + days + "天";
            }
            // The date line is the interview's standard date string followed by the day count; for
            // example, an interview in two days ends with "  剩余2天".
            content2TV.setText(model.getInterviewTime().standardDateString() + dayString);
            TextView statusTV = (TextView) convertView.findViewById(R.id.status_tv);
            // Apply and interview rows hide the status tag but keep its space (INVISIBLE). Result
            // rows show it only when the status text is non-empty.
            switch (mMode) {
                case MODE_APPLY:
                case MODE_INTERVIEW:
                    statusTV.setVisibility(View.INVISIBLE);
                    content1TV.setVisibility(View.VISIBLE);
                    content2TV.setVisibility(View.VISIBLE);
                    break;
                case MODE_RESULT:
                    statusTV.setText(model.getStatusText());
                    // Status colour 1 uses the green tag and 2 the orange one; any other value
                    // leaves the background as it was.
                    if (model.getStatusColor() == 1) {
                        statusTV.setBackgroundResource(R.drawable.green_tag);
                    } else if (model.getStatusColor() == 2) {
                        statusTV.setBackgroundResource(R.drawable.orange_tag);
                    }

                    if (model.getStatusText() != null && model.getStatusText().length() != 0) {
                        statusTV.setVisibility(View.VISIBLE);
                    } else {
                        statusTV.setVisibility(View.INVISIBLE);
                    }
                    break;
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // 视图类型即当前模式，侧滑菜单据此生成
            return mMode;
        }
    }
}
