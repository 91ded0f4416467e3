/*
 * Shows up to three resume highlights as tag views in the host activity, lets the user add or
 * delete them in edit mode, and sends the edited list to the server. The highlights live in
 * highlightStrings, which loadHighlightsFromResume fills from Util.resume. setupWithData draws
 * them and sets the click handlers, and refreshEditMode must run after it to decide whether the
 * add tag appears. The add and delete dialogs change the list and then redraw with both calls in
 * that order. submitChange sends the list as one comma-terminated string and reports the outcome
 * through SubmitListener.
 */
package com.talvitec.jobpannelcside;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.UserHighlight;
import com.talvitec.jobpannelcside.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The resume card's highlights. hot_tag3 serves as the add-highlight button.
 */

public class InterviewerCardFragment extends Fragment {
    /**
     * Highlight texts in display order; index i is shown in tag view hot_tag i. Starts empty, is
     * replaced as a whole by loadHighlightsFromResume, and is edited in place by the add and
     * delete dialogs.
     */
    List<String> highlightStrings = new ArrayList<>();

    /**
     * Last mode passed to setupWithData or refreshEditMode; the dialogs reuse it when they redraw,
     * and deletion only works while it is true.
     */
    private boolean editMode;
    /**
     * Callbacks for the outcome of submitChange. When no listener is set (null), a failure is only
     * shown as a toast.
     */
    interface SubmitListener{
        void onSubmitSuccess();
        void onSubmitFailure();
    }

    private SubmitListener submitListener = null;

    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public InterviewerCardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_interviewer_card, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set main layout click listener
        View mainLayout = getActivity().findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PersonalSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    public void refreshEditMode(boolean mode) {
        editMode = mode;
        TextView addHotTagBtn = (TextView) getActivity().findViewById(R.id.hot_tag3);
        // The add button is only shown in edit mode while fewer than 3 highlights exist
        if (highlightStrings.size() < 3) {
            addHotTagBtn.setVisibility(editMode?View.VISIBLE:View.GONE);
        } else if (highlightStrings.size() == 3) {
            addHotTagBtn.setVisibility(View.GONE);
        }

    }

    public void loadHighlightsFromResume() {
        // Set highlights
        UserHighlight userHighlight = Util.resume.getUserHighlight();
        // The list from the resume model becomes this fragment's working list; call setupWithData
        // afterwards to show it.
        highlightStrings = userHighlight.getHightlights();
    }

    public void setupWithData(boolean mode) {
        final TextView hotTags[] = {(TextView) getActivity().findViewById(R.id.hot_tag0),
                (TextView) getActivity().findViewById(R.id.hot_tag1),
                (TextView) getActivity().findViewById(R.id.hot_tag2),
                (TextView) getActivity().findViewById(R.id.hot_tag3)};
        // All four tags start hidden, including the add tag; only refreshEditMode makes hot_tag3
        // visible again, so it must run after this method.
        for (TextView view:hotTags) {
            view.setVisibility(View.GONE);
        }

        this.editMode = mode;

        for (int i=0; i<highlightStrings.size(); i++) {
            // In edit mode an "x " prefix marks a tag as deletable, e.g. "Java" shows as "x Java".
            if (editMode) {
                hotTags[i].setText("x "+highlightStrings.get(i));
            } else {
                hotTags[i].setText(highlightStrings.get(i));
            }
            hotTags[i].setVisibility(View.VISIBLE);
        }
        hotTags[3].setText("+ 添加个人亮点");

        // Set listeners on hotTags; deletion only happens in edit mode
        for (int i=0; i<3; i++) {
            final int finalI = i;
            hotTags[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelHighlightDialog(finalI);
                }
            });
        }

        hotTags[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddHighlightDialog();
            }
        });
    }

    protected void showAddHighlightDialog() {

        // Inflated with no parent because AlertDialog attaches it through setView; the text is
        // read from its company_et field when the positive button is pressed.
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_highlight, null);
        new AlertDialog.Builder(getActivity())
                .setTitle("添加个人亮点")
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText highlightET = (EditText) layout.findViewById(R.id.company_et);
                        // Empty input adds nothing, but the tags are still redrawn.
                        if (highlightET.getText().toString().length()>0) {
                            highlightStrings.add(highlightET.getText().toString());
                        }
                        // Refresh layout
                        setupWithData(editMode);
                        // Must follow setupWithData, which hid the add tag, so the add tag shows
                        // again while there is still room.
                        refreshEditMode(editMode);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    protected void showCancelHighlightDialog(final int index) {
        if (editMode) {
            Util.showStandardDialog(getActivity(), "是否删除 `" + highlightStrings.get(index) + "` 这个个人亮点", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removing by index shifts later highlights down one slot; the redraw then
                    // binds the tags to their new positions.
                    highlightStrings.remove(index);
                    // Refresh layout
                    setupWithData(editMode);
                    refreshEditMode(editMode);
                }
            });
        }
    }

    public void submitChange() {
        // Submit change
        try {
            JSONObject params = new JSONObject();
            String listString = "";

            for (String s : highlightStrings)
            {
                // A comma follows every highlight, so ["a", "b"] is sent as "a,b," and none as "".
                listString += s + ",";
            }
            params.put("highlight", listString);
            // The host activity must be a BaseActivity, because the request helper lives there.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.request(Request.Method.PUT, "/user/highlight", params, new BaseActivity.NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (submitListener != null) {
                        submitListener.onSubmitSuccess();
                    }
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    if (submitListener != null) {
                        submitListener.onSubmitFailure();
                    }
                    // The failure toast appears whether or not a listener is set.
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // A JSONException from params.put or a failed cast to BaseActivity ends here with only
            // a stack trace, and no listener is called.
            e.printStackTrace();
        }
    }
}
