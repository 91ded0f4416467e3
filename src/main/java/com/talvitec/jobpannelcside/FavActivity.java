/*
 * Fetches the signed-in user's favourite jobs from "/user/fav", turns each entry of content.data
 * into a Job and shows them in a ListView through ItemAdapter. The adapter, the click listener and
 * the network callback all share mJobList, so row positions and job indexes match. requestData
 * runs from onResume, after onCreate has built the adapter it notifies. A failed request shows the
 * server's message as a toast and leaves the previous list on screen.
 */
package com.talvitec.jobpannelcside;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.Job;
import com.talvitec.jobpannelcside.util.Util;
import com.talvitec.jobpannelcside.viewholder.JobItemViewholder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's favourite jobs, with rows like the home list. A tap opens the job's
 * detail. The list is reloaded on every resume, so a job unsaved in the detail screen is gone on
 * return.
 */
public class FavActivity extends BaseActivity {

    /**
     * Filled only in requestData's success callback; read by ItemAdapter and by the row click
     * listener.
     */
    private List<Job> mJobList = new ArrayList<Job>();
    private ItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);

        setupNavigationBar("我的收藏", true);

        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new ItemAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mJobList directly because ItemAdapter draws the rows in
                // list order.
                Job job = mJobList.get(position);
                Intent intent = new Intent(FavActivity.this, JobDetailActivity.class);
                intent.putExtra("show_action", true);
                intent.putExtra("job", job);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestData();
    }

    protected void requestData() {
        request(Request.Method.GET, "/user/fav", null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Cleared first so each resume replaces the list instead of appending to it; an
                // empty data array gives an empty list.
                mJobList.clear();
                JSONArray jsonArray = jsonObject.optJSONObject("content").optJSONArray("data");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject itemObject = jsonArray.optJSONObject(i);
                    // Entries that are not objects are skipped, so a job's index here can be lower
                    // than its index in the response.
                    if (itemObject == null) {
                        continue;
                    }
                    mJobList.add(new Job(itemObject));
                }
                // Without this call the ListView keeps its old row count after the list changes.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int status, String errorMessage) {
                Util.displayToast(FavActivity.this, errorMessage);
            }
        });
    }

    protected class ItemAdapter extends BaseAdapter {

        private Context mContext;

        public ItemAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mJobList.size();
        }

        @Override
        public Object getItem(int position) {
            return mJobList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; setupWithData below refills it with the job
                // at this position.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_main, parent, false);
            }
            JobItemViewholder.setupWithData(mContext, convertView, mJobList.get(position));
            return convertView;
        }
    }
}
