/*
 * Builds a row of tappable status items, one per title, drawing the selected item in the selected
 * color and the rest in the normal color. setupWithData adds the items to the layout made in
 * onCreateView, so it must run after the view exists. A tap or changeIndex stores the new index,
 * recolors every item through updateUI and reports the index to changeStatusListener if one is
 * set. setCount writes a number into an item's count label by position.
 */
package com.talvitec.jobpannelcside;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class StatusControlFragment extends Fragment {
    /**
     * Receives the index of the item just selected, either from a tap or from changeIndex.
     */
    public interface onChangeStatusListener {
        public void statusChanged(int index);
    }

    protected LinearLayout rootLayout;
    /**
     * Read during setupWithData to color the first highlighted item, so it is 0 unless set before
     * that call.
     */
    protected int selectedIndex = 0;
    protected ArrayList<View> itemList = new ArrayList<View>();
    /**
     * May stay null; both notifying paths check for null first.
     */
    onChangeStatusListener changeStatusListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_status_control, container, false);
        return rootLayout;
    }

    public void setupWithData(ArrayList<String> titleArray) {
        // Meant to be called once; a second call would add a second set of items after the first.
        assert itemList.size() == 0;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT plus equal weight spreads the leftover width evenly across the items.
        layoutParams.weight = 1;

        for (int i=0; i<titleArray.size(); i++) {
            // Copied into a final local so each click listener keeps its own position: with three
            // titles, the third item's listener always reports 2.
            final int index = i;
            View statusView = LayoutInflater.from(getActivity()).inflate(R.layout.item_status, null);
            itemList.add(statusView);

            TextView title = (TextView) statusView.findViewById(R.id.item_status_title);
            title.setText(titleArray.get(i));

            if (i==selectedIndex) {
                TextView count = (TextView) statusView.findViewById(R.id.item_status_count);
                count.setTextColor(getResources().getColor(R.color.status_control_selected));
                title.setTextColor(getResources().getColor(R.color.status_control_selected));
            }

            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = index;
                    updateUI();

                    if (changeStatusListener != null) {
                        changeStatusListener.statusChanged(index);
                    }
                }
            });

            rootLayout.addView(statusView, layoutParams);
        }
    }

    public void changeIndex(int index) {
        // Notifies the listener even when the index is unchanged; before setupWithData there are
        // no items to recolor, but the listener is still called.
        selectedIndex = index;
        updateUI();

        if (changeStatusListener != null) {
            changeStatusListener.statusChanged(index);
        }
    }

    private void updateUI() {
        for (int i=0; i<itemList.size(); i++) {
            View statusView = itemList.get(i);

            TextView count = (TextView) statusView.findViewById(R.id.item_status_count);
            TextView title = (TextView) statusView.findViewById(R.id.item_status_title);

            if (i == selectedIndex) {
                count.setTextColor(getResources().getColor(R.color.status_control_selected));
                title.setTextColor(getResources().getColor(R.color.status_control_selected));
            } else {
                count.setTextColor(getResources().getColor(R.color.status_control_normal));
                title.setTextColor(getResources().getColor(R.color.status_control_normal));
            }
        }
    }

    public void setCount(int index, int count) {
        // index must be below the number of titles passed to setupWithData; the count is shown as
        // decimal text, so 5 becomes "5".
        TextView countTV = (TextView) itemList.get(index).findViewById(R.id.item_status_count);
        countTV.setText("" + count);
    }
}
