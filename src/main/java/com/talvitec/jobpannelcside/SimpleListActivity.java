/*
 * A pick-one screen: shows the intent's "data" string array in a ListView under the "title" extra
 * as the bar title, then returns the tapped string to the caller and closes.
 */
package com.talvitec.jobpannelcside;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the String[] "data" extra under the "title" extra. The tapped string is returned as the
 * "data" extra with RESULT_OK.
 */
public class SimpleListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        setupNavigationBar(getIntent().getStringExtra("title"), true);

        final String[] data = getIntent().getStringArrayExtra("data");

        ListView listView = (ListView) findViewById(R.id.list);
        // Each string goes into the text_tv view of a list_item_basic row, in array order.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_basic, R.id.text_tv, data));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the array because the adapter shows it in order; for data
                // {"a","b"}, a tap on the second row returns "b".
                setResult(RESULT_OK, new Intent().putExtra("data", data[position]));
                finish();
            }
        });
    }
}
