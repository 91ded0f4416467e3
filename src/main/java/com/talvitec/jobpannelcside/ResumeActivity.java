/*
 * Shows and edits the signed-in user's resume: a profile header, an interviewer card fragment and
 * a list of work experiences. The edit mode flag controls both the fragment and the list adapter,
 * which adds an "add" row at the top while editing. Submitting starts two uploads, the fragment's
 * own submit and a PUT of the whole work-experience list. Each upload reports into a three-state
 * flag, and checkSubmitStatus acts only once both flags have settled. When started with the
 * "register" extra, the screen opens in edit mode and returns RESULT_OK after a fully successful
 * submit.
 */
package com.talvitec.jobpannelcside;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.User;
import com.talvitec.jobpannelcside.model.WorkExperience;
import com.talvitec.jobpannelcside.util.CircleTransform;
import com.talvitec.jobpannelcside.util.Util;
import com.talvitec.jobpannelcside.viewholder.WorkExperienceForm;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Months;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeActivity extends BaseActivity {

    /**
     * Found in onCreate by id from the layout; every edit-mode switch and submit goes through it.
     */
    private InterviewerCardFragment interviewerCardFragment;
    /**
     * Starts false; only toggleEditMode flips it, and the adapter reads it on each refresh to pick
     * the row count and row types.
     */
    private boolean editMode = false;

    private ItemAdapter mAdapter;

    private boolean untilNowSelected = false;
    /**
     * Replaced in onCreate by the resume's work-experience list; the dialog and the remove button
     * then change this list in place, and submitChange sends its current contents.
     */
    private List<WorkExperience> mData = new ArrayList<>();
    /**
     * Created anew by each submitChange and cancelled by checkSubmitStatus once both uploads have
     * answered.
     */
    private ProgressDialog progressDialog;

    /**
     * -1 means pending, 0 failed, 1 succeeded; the same encoding is used by workExpUploadSuccess.
     */
    private int interviewCardUploadSuccess = -1;
    private int workExpUploadSuccess = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume);

        interviewerCardFragment = (InterviewerCardFragment) getSupportFragmentManager().findFragmentById(R.id.card_fragment);
        // The fragment must be looked up before anything below calls it, because toggleEditMode
        // and setProfileCardData both use it.
        interviewerCardFragment.loadHighlightsFromResume();
        // The fragment reports its upload result here, and the result joins the work-experience
        // result in checkSubmitStatus.
        interviewerCardFragment.setSubmitListener(new InterviewerCardFragment.SubmitListener() {
            @Override
            public void onSubmitSuccess() {
                interviewCardUploadSuccess = 1;
                checkSubmitStatus();
            }

            @Override
            public void onSubmitFailure() {
                interviewCardUploadSuccess = 0;
                checkSubmitStatus();
            }
        });

         // 工作经历
         mData = Util.resume.getWorkExperienceList();
        ListView listView = (ListView) findViewById(R.id.workexp_list);
        // The adapter has to exist before the register branch below calls toggleEditMode, which
        // calls notifyDataSetChanged on it.
        mAdapter = new ItemAdapter(ResumeActivity.this);
        listView.setAdapter(mAdapter);

        setupNavigationBar("个人简历", true);

        // Runs while editMode is still false, so the card first renders read-only; the register
        // branch then switches it to edit mode.
        setProfileCardData();

        // setup rightButton
        final TextView rightButton = getNavigationBarRightButton();
        // When opened with the "register" extra, the screen starts in edit mode and shows "完成".
        // Pressing it submits; checkSubmitStatus then returns RESULT_OK and finishes.
        if (getIntent().hasExtra("register")) {
            rightButton.setText("完成");
            if (!editMode) {
                toggleEditMode();
            }
        } else {
            rightButton.setText("编辑");
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button does both jobs: in edit mode it submits, otherwise it enters edit
                // mode. The label goes back to "编辑" only after a successful submit.
                if (editMode) {
                    submitChange();
                } else {
                    rightButton.setText("完成");
                    toggleEditMode();
                }
            }
        });
    }

    /**
     * Waits until both flags have left -1, so whichever upload answers second triggers the
     * outcome. On any failure it only closes the progress dialog, and edit mode stays on so the
     * user can submit again.
     */
    private void checkSubmitStatus(){
        if (interviewCardUploadSuccess!=-1 && workExpUploadSuccess!=-1) {
            progressDialog.cancel();
            // Both uploads must have succeeded before the screen leaves edit mode and the label
            // flips back.
            if (interviewCardUploadSuccess==1 && workExpUploadSuccess==1) {
                // finish() does not return early, so the toggle and refresh below still run on the
                // finishing activity.
                if (getIntent().hasExtra("register")) {
                    setResult(RESULT_OK);
                    finish();
                }
                // editMode is true here because submit is reachable only in edit mode, so this
                // toggle switches back to read-only.
                toggleEditMode();
                TextView rightButton = getNavigationBarRightButton();
                if (editMode) {
                    rightButton.setText("完成");
                } else {
                    rightButton.setText("编辑");
                }
                mAdapter.notifyDataSetChanged();

            }
        }
    }

    public void submitChange() {
        progressDialog = Util.progressDialog(ResumeActivity.this, "正在提交...");
        // Both flags are reset before either request starts, so results from an earlier submit
        // cannot complete this one.
        interviewCardUploadSuccess = -1;
        workExpUploadSuccess = -1;
        interviewerCardFragment.submitChange();
        // submit work experience
        try {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            // The full current list is serialized each time, including rows added or removed since
            // the last submit, under the "workExps" key.
            for (WorkExperience we : mData) {
                array.put(we.toJSONObject());
            }
            params.put("workExps", array);
            Log.d("TalviTec", params.toString());

            // The listener may fire in either order relative to the fragment's callback;
            // checkSubmitStatus handles both orders.
            request(Request.Method.PUT, "/user/workExp", params, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    workExpUploadSuccess = 1;
                    checkSubmitStatus();
                }

                @Override
                public void onFailure(int status, String errorMessage) {
                    workExpUploadSuccess = 0;
                    checkSubmitStatus();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the fragment and the list together so both follow the same mode. The adapter
     * refresh changes the row count by one because of the add row.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        interviewerCardFragment.setupWithData(editMode);
        interviewerCardFragment.refreshEditMode(editMode);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called once from onCreate; onResume also calls setUserData, so the header is filled twice on
     * first start.
     */
    protected void setProfileCardData() {
        setUserData();
        interviewerCardFragment.setupWithData(editMode);
    }


    /**
     * A null workExperience with dataIndex -1 adds a new entry; a real item with its index in
     * mData replaces that entry. The form is prefilled from workExperience in onShow.
     */
    public void showAddInterviewDialog(final WorkExperience workExperience, final int dataIndex) {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(ResumeActivity.this).inflate(R.layout.dialog_add_interview_time, null);

        // The positive button gets a null listener here and a real one in onShow. A listener set
        // directly on the button keeps the dialog open when validation fails, so only a successful
        // save calls d.dismiss().
        final AlertDialog d = new AlertDialog.Builder(ResumeActivity.this).setTitle("添加工作经历").setView(layout)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                WorkExperienceForm.setupWithData(workExperience, layout);

                // getButton can only return the button after the dialog has been shown, which is
                // why this wiring is inside onShow.
                final Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // 获得公司，岗位
                        final WorkExperience workExp = WorkExperienceForm.getDataFromForm(layout);

                        // Each required field is checked in turn, and only the first empty one is
                        // reported in a toast.
                        if (workExp.getCompanyName().equals("")) {
                            Toast.makeText(ResumeActivity.this, "请输入公司名字", Toast.LENGTH_SHORT).show();
                        } else if (workExp.getJobName().equals("")) {
                            Toast.makeText(ResumeActivity.this, "请输入职位名称", Toast.LENGTH_SHORT).show();
                        } else if (workExp.getEntryDate().equals("")) {
                            Toast.makeText(ResumeActivity.this, "请选择入职时间", Toast.LENGTH_SHORT).show();
                        } else if (workExp.getResignDate().equals("")) {
                            Toast.makeText(ResumeActivity.this, "请选择离职时间", Toast.LENGTH_SHORT).show();
                        } else {
                            String entryDateString = workExp.getEntryDate();
                            String resignDateString = workExp.getResignDate();

                            // "至今" stands for the current moment on either side, so "至今" to "至今"
                            // passes both checks below.
                            Date entryDate = entryDateString.equals("至今") ? new Date(System.currentTimeMillis())
                                    : Util.stringToDate(entryDateString);
                            Date resignDate = resignDateString.equals("至今") ? new Date(System.currentTimeMillis())
                                    : Util.stringToDate(resignDateString);

                            // Date.compareTo returns exactly 1 when this date is later, so this
                            // rejects an entry date after the resign date; equal dates are
                            // allowed.
                            if (entryDate.compareTo(resignDate) == 1) {
                                Toast.makeText(ResumeActivity.this, "离职时间不可以早于入职时间", Toast.LENGTH_SHORT).show();
                            } else if ((resignDate.compareTo(new Date(System.currentTimeMillis())) == 1)) {
                                Toast.makeText(ResumeActivity.this, "离职时间不可以晚于今天", Toast.LENGTH_SHORT).show();
                            } else {
                                // The index is the position in mData, not the list row; the
                                // adapter has already taken off the add row's offset.
                                if (dataIndex == -1) {
                                    mData.add(workExp);
                                } else {
                                    mData.set(dataIndex, workExp);
                                }

                                // The list is re-sorted after every save, newest entry date first,
                                // so a replaced entry can move to a different row.
                                Collections.sort(mData, new Comparator<WorkExperience>() {
                                    @Override
                                    public int compare(WorkExperience lhs, WorkExperience rhs) {


                                        String lEntryDate = lhs.getEntryDate();
                                        String rEntryDate = rhs.getEntryDate();
                                        Date lhsDate = lEntryDate.equals("至今") ? new Date(System.currentTimeMillis())
                                                : Util.stringToDate(lhs.getEntryDate());
                                        Date rhsDate = rEntryDate.equals("至今") ? new Date(System.currentTimeMillis())
                                                : Util.stringToDate(rhs.getEntryDate());

                                        // The arguments are reversed to sort in descending order:
                                        // if lhs started earlier than rhs, the result is positive
                                        // and lhs goes after rhs.
                                        return rhsDate.compareTo(lhsDate);
                                    }
                                });
                                mAdapter.notifyDataSetChanged();
                                d.dismiss();
                            }
                        }
                    }
                });
            }
        });
        d.show();

        // The picker listeners are attached after show(), but to the same layout the dialog
        // already displays. Both pickers open on today's date, even when an existing entry is
        // being edited.
        final TextView start_date_picker = (TextView) layout.findViewById(R.id.start_date_picker);

        start_date_picker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(ResumeActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added; monthOfYear 0 gives
                        // "-01-". The zero-padded yyyy-MM-dd text is what the form later reads
                        // back as the entry date.
                        String dateString = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        start_date_picker.setText(dateString);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        final TextView expire_date_picker = (TextView) layout.findViewById(R.id.expire_date_picker);
        expire_date_picker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // No OnDateSetListener is passed because both buttons are replaced below. The
                // negative slot becomes the "至今" choice.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(ResumeActivity.this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Choosing "至今" writes the literal text that the validation and the sort treat as
                // the current moment.
                datePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "至今", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == AlertDialog.BUTTON_NEGATIVE) {
                            expire_date_picker.setText("至今");
                            untilNowSelected = true;
                        }
                    }
                });
                datePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button reads the picker directly, because there is no
                        // date-set callback to deliver the selection.
                        DatePicker datePicker = datePickerDialog.getDatePicker();
                        int day = datePicker.getDayOfMonth();
                        int month = datePicker.getMonth();
                        int year = datePicker.getYear();
                        String dateString = String.format("%04d-%02d-%02d", year, month + 1, day);
                        expire_date_picker.setText(dateString);
                    }
                });
                datePickerDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        // Refreshes the header each time the screen comes back to the foreground, so profile
        // changes made elsewhere show up without reopening it.
        super.onResume();
        setUserData();
    }


    protected void setUserData() {
        User user = Util.resume.getUser();

        ImageView user_avatar = (ImageView)findViewById(R.id.user_avatar);
        // A null or empty icon skips Picasso entirely, leaving whatever image the layout already
        // set on the avatar view.
        if (user.getIcon() != null && user.getIcon().length() > 0) {
            Picasso.with(this)
                    .load(user.getIcon())
                    .placeholder(R.mipmap.default_avatar)
                    .transform(new CircleTransform())
                    .into(user_avatar);
        }

        TextView user_name = (TextView) findViewById(R.id.user_name);
        user_name.setText(user.getName() + " (" + user.getJobStatus() +") ");

        TextView user_age = (TextView) findViewById(R.id.user_age);
        user_age.setText(user.getAge() + "");

        TextView user_education = (TextView) findViewById(R.id.user_education);
        user_education.setText(user.getEducation());

        TextView user_nativeplace = (TextView) findViewById(R.id.user_nativeplace);
        user_nativeplace.setText(user.getNativePlace().getName());

        TextView identidy = (TextView) findViewById(R.id.identidy);
        TextView user_idCode = (TextView) findViewById(R.id.user_idCode);
        // The verified or unverified label depends only on whether an id code is present; a null
        // or empty code shows as unverified with a blank number.
        if (user.getIdCode() == null || user.getIdCode().equals("")) {
            user_idCode.setText("");
            identidy.setText("(未认证)");
        } else {
            user_idCode.setText(user.getIdCode());
            identidy.setText("(已认证)");
        }
    }

      /**
       * Rows come straight from mData; getItem and getItemId return fixed values and are not used
       * for display.
       */
      private class ItemAdapter extends BaseAdapter {

        Context mContext;
        public ItemAdapter(Context context) {
            mContext = context;
        }
        @Override
        public int getCount() {
            // In edit mode the extra row is the "+ 添加工作经历" row at position 0, so data rows shift
            // down by one.
            if (editMode) {
                return mData.size()+1;
            } else {
                return mData.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

          /**
           * Type 0 is the add row, type 1 is an editable data row, and type 2 is a read-only data
           * row. The type also decides how a position maps back to an mData index in getView.
           */
          @Override
          public int getItemViewType(int position) {
              if (editMode) {
                  if (position==0) {
                      return 0;
                  } else {
                      return 1;
                  }
              } else {
                  return  2;
              }
          }

          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public View getView(final int position, View convertView, ViewGroup parent) {
              // Every row type inflates the same include_work_exp layout, so a recycled view can
              // come from any type. That is why each case sets button visibility, background,
              // text and the text's click listener again.
              View view = convertView;
              if (view==null) {
                  view = LayoutInflater.from(mContext).inflate(R.layout.include_work_exp, parent, false);
              }

              int type = getItemViewType(position);
              switch (type) {
                  case 0: {
                      View editButton = view.findViewById(R.id.resume_edit_button);
                      View removeButton = view.findViewById(R.id.resume_remove_button);
                      TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
                      TextView date_tv = (TextView) view.findViewById(R.id.date_tv);

                      editButton.setVisibility(View.GONE);
                      removeButton.setVisibility(View.GONE);
                      date_tv.setText("");
                      content_tv.setText("+ 添加工作经历");
                      content_tv.setBackground(getResources().getDrawable(R.drawable.resume_item_bg_gray));
                      content_tv.setOnClickListener(new View.OnClickListener(){
                          @Override
                          public void onClick(View v) {
                              ResumeActivity.this.showAddInterviewDialog(null, -1);
                          }
                      });
                      break;
                  }
                  case 1: {
                      View editButton = view.findViewById(R.id.resume_edit_button);
                      View removeButton = view.findViewById(R.id.resume_remove_button);
                      TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
                      TextView date_tv = (TextView) view.findViewById(R.id.date_tv);

                      editButton.setVisibility(View.VISIBLE);
                      removeButton.setVisibility(View.VISIBLE);
                      content_tv.setOnClickListener(null);

                      String salary;
                      // Position minus one skips the add row. For example, row 1 shows mData[0]
                      // and its edit and remove buttons act on index 0.
                      final WorkExperience workExperience = mData.get(position-1);
                      // A salary of 0 is shown as "未填", so a real salary of zero cannot be told
                      // apart from a missing one.
                      if (workExperience.getSalary() == 0) {
                          salary = "未填";
                      } else {
                          salary = "" + workExperience.getSalary();
                      }
                      content_tv.setBackground(getResources().getDrawable(R.drawable.resume_item_bg));
                      date_tv.setText(Util.dateToStringDisplay(Util.stringToDate(workExperience.getEntryDate())));

                      Date entryDate = Util.stringToDate(workExperience.getEntryDate());
                      Date resignDate = Util.stringToDate(workExperience.getResignDate());

                      // Joda counts whole months between the two dates, so any partial month at
                      // the end is dropped. An entry on the 15th and a resign on the 14th three
                      // months later gives 2.
                      int monthBetween = Months.monthsBetween(new DateTime(entryDate), new DateTime(resignDate)).getMonths();

                      String monthBetweenString = " 在职："+ monthBetween+"个月";

                      content_tv.setText("公司："+ workExperience.getCompanyName()
                              + "\n" +"职位：" + workExperience.getJobName() + " " + monthBetweenString
                              + "\n" +"￥：" +salary);

                      editButton.setOnClickListener(new View.OnClickListener(){
                          @Override
                          public void onClick(View v) {
                              ResumeActivity.this.showAddInterviewDialog(workExperience, position-1);
                          }
                      });

                      removeButton.setOnClickListener(new View.OnClickListener(){
                          @Override
                          public void onClick(View v) {
                              // Removes the entry only from the local list; the server sees the
                              // change on the next submit. The captured position is valid because
                              // notifyDataSetChanged rebinds every row with fresh positions.
                              mData.remove(position-1);
                              mAdapter.notifyDataSetChanged();
                          }
                      });
                      break;
                  }
                  case 2: {
                      View editButton = view.findViewById(R.id.resume_edit_button);
                      View removeButton = view.findViewById(R.id.resume_remove_button);
                      TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
                      TextView date_tv = (TextView) view.findViewById(R.id.date_tv);

                      editButton.setVisibility(View.GONE);
                      removeButton.setVisibility(View.GONE);
                      content_tv.setOnClickListener(null);
                      String salary;
                      // Outside edit mode there is no add row, so the position is used as the
                      // mData index directly.
                      final WorkExperience workExperience = mData.get(position);
                      if (workExperience.getSalary() == 0) {
                          salary = "未填";
                      } else {
                          salary = "" + workExperience.getSalary();
                      }
                      Date entryDate = Util.stringToDate(workExperience.getEntryDate());
                      Date resignDate = Util.stringToDate(workExperience.getResignDate());

                      int monthBetween = Months.monthsBetween(new DateTime(entryDate), new DateTime(resignDate)).getMonths();

                      String monthBetweenString = " 在职："+ monthBetween+"个月";

                      content_tv.setText("公司："+ workExperience.getCompanyName()
                              + "\n" +"职位：" + workExperience.getJobName() + " " + monthBetweenString
                              + "\n" +"￥：" +salary);
                      content_tv.setBackground(getResources().getDrawable(R.drawable.resume_item_bg));
                      date_tv.setText(Util.dateToStringDisplay(Util.stringToDate(workExperience.getEntryDate())));
                      break;
                  }
              }
              return view;
          }
    }
}
