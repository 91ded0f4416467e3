/*
 * Shows the wish list as tags in a flow layout and keeps the server copy in step with it.
 * mWishList is public and shared: host activities fill it directly and then call
 * notifyDataSetChanged, which removes every tag view and rebuilds one per entry in list order. A
 * tap on a tag either reports the wish to onWishSelectListener or, in delete mode, removes it. The
 * add button opens SelectWishActivity, whose result goes to the front of the list. Changes are
 * written to PUT /user/interest by uploadData, which runs only for a logged-in user.
 */
package com.talvitec.jobpannelcside;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class WishTagFragment extends Fragment {
    /**
     * Request code for SelectWishActivity; onActivityResult handles only results carrying it.
     */
    public static final int ACTIVITY_REQUEST_CODE = 998;

    private FlowLayout flowLayout;
    public List<String> mWishList = new ArrayList<String>();
    /**
     * Toggled by the delete button, and decides both whether tags show their delete icon and what
     * a tap on a tag does.
     */
    private boolean mDeleteMode = false;

    private OnWishSelectListener onWishSelectListener;
    interface OnWishSelectListener {
        public void onWishSelect(String wish);
    }
    public void setOnWishSelectListener(OnWishSelectListener onWishSelectListener) {
        this.onWishSelectListener = onWishSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wish_tag, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // flowLayout is set only here, so notifyDataSetChanged and addTagView must not run before
        // onActivityCreated.
        flowLayout = (FlowLayout) getView().findViewById(R.id.tag_container);

        View add_wish_button = getActivity().findViewById(R.id.add_wish_button);
        add_wish_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectWishActivity.class);
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
            }
        });

        View.OnClickListener deleteModeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteMode = !mDeleteMode;
                TextView delete_mode_tv = (TextView) getActivity().findViewById(R.id.delete_mode_tv);
                if (mDeleteMode) {
                    delete_mode_tv.setText("完成删除");
                } else {
                    delete_mode_tv.setText("删除愿望");
                }

                // upload data when needed
                if (!mDeleteMode) {
                    uploadData();
                }

                // Redraws so every tag picks up the delete icon visibility for the new mode.
                notifyDataSetChanged();
            }
        };
        getActivity().findViewById(R.id.delete_mode_button).setOnClickListener(deleteModeListener);

        notifyDataSetChanged();
    }

    public void addTagView(final String tag) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.include_wish_tag, null);
        TextView tag_tv = (TextView) view.findViewById(R.id.tag_tv);
        tag_tv.setText(tag);

        ImageView delete_button = (ImageView) view.findViewById(R.id.delete_button);
        if (mDeleteMode) {
            delete_button.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so tags keep their size when
            // delete mode toggles.
            delete_button.setVisibility(View.INVISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeleteMode) {
                    // delete tag
                    for (String s : mWishList) {
                        if (s.equals(tag)) {
                            mWishList.remove(s);
                            // The break is required: continuing the for-each after remove would
                            // throw ConcurrentModificationException. Only the first equal entry is
                            // removed.
                            break;
                        }
                    }

                    // Each deletion is uploaded at once, not only when delete mode ends.
                    uploadData();
                    notifyDataSetChanged();
                } else {
                    // select tag
                    if (onWishSelectListener != null) {
                        onWishSelectListener.onWishSelect(tag);
                    }
                }
            }
        });

        flowLayout.addView(view);
    }

    public void notifyDataSetChanged() {
        // Full rebuild: each call inflates a new view for every entry, reading mDeleteMode at that
        // moment.
        flowLayout.removeAllViews();
        for (String s : mWishList) {
            addTagView(s);
        }
    }
    /**
     * A duplicate is refused with a toast and nothing is uploaded; a new wish goes to index 0 and
     * is uploaded, but the caller must redraw, as onActivityResult does.
     */
    public void addWishList(String wish) {
        for (String s : mWishList) {
            if (s.equals(wish)) {
                Util.displayToast(getActivity(), "该心愿已存在！");
                return;
            }
        }
        mWishList.add(0, wish);
        uploadData();
    }

    public void hideEditButtons() {
        // Looked up in the fragment's own view, so this needs onCreateView to have run.
        View add_wish_button = getView().findViewById(R.id.add_wish_button);
        add_wish_button.setVisibility(View.INVISIBLE);

        View remove_wish_button = getView().findViewById(R.id.delete_mode_button);
        remove_wish_button.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK together with ACTIVITY_REQUEST_CODE adds a wish; a cancelled pick changes
        // nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case ACTIVITY_REQUEST_CODE:
                        addWishList(data.getStringExtra("wish"));
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public void uploadData() {
        if (Util.userLogged(getActivity())) {
            JSONObject params = new JSONObject();
            // Every entry is followed by a comma, so ["a", "b"] becomes "a,b," and an empty list
            // sends an empty string.
            String listString = "";
            for (String s : mWishList) {
                listString += s + ",";
            }
            try {
                params.put("interest", listString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BaseActivity baseActivity = (BaseActivity) getActivity();
            // Success needs no action because the local list is already updated; on failure the
            // server's message is shown and the local list is kept.
            baseActivity.request(Request.Method.PUT, "/user/interest", params, new BaseActivity.NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
