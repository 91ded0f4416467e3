/*
 * Edits the signed-in user's profile on a working copy, Util.draftUser, cloned from Util.resume's
 * user when the screen opens. Text watchers, toggle buttons, a date picker and two picker screens
 * each write straight into that draft. Picker screens reply through onActivityResult: request code
 * 1 returns a City for the native place and code 2 returns an education string. Saving checks the
 * required fields, sends the draft as JSON with PUT to /user/profile and, on success, stores a
 * clone of it back into Util.resume.
 */
package com.talvitec.jobpannelcside;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.City;
import com.talvitec.jobpannelcside.model.User;
import com.talvitec.jobpannelcside.util.IDCard;
import com.talvitec.jobpannelcside.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class PersonalSettingActivity extends BaseActivity {

	TextView maleButton, femaleButton;
	EditText nameET, idCodeET, address_et;
	TextView hujiButton, currentCityButton, educationButton;
	
	TextView employment_button, student_button, unemployment_button;
	TextView fulltime_button, parttime_button, intern_button;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);
		
		setupNavigationBar("个人资料", true);
		
		// right button
		TextView tv = getNavigationBarRightButton();
		tv.setText("保存");
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Only name, birthday, native place, address and education are required; gender,
				// ID number, job status and job objective are sent as they stand. The first
				// missing field shows its message and stops the save.
				if (Util.draftUser.getName().length() == 0) {
					Toast.makeText(PersonalSettingActivity.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
					return;
				}
				if (Util.draftUser.getBirthday() == null) {
					Toast.makeText(PersonalSettingActivity.this, "请选择出生日期", Toast.LENGTH_SHORT).show();
					return;
				}
				if (Util.draftUser.getNativePlace() == null) {
					Toast.makeText(PersonalSettingActivity.this, "请选择户籍地", Toast.LENGTH_SHORT).show();
					return;
				}
				if (Util.draftUser.getLocationInfo().length() == 0) {
					Toast.makeText(PersonalSettingActivity.this, "请输入居住地址", Toast.LENGTH_SHORT).show();
					return;
				}
				if (Util.draftUser.getEducation().length() == 0) {
					Toast.makeText(PersonalSettingActivity.this, "请输入最高学历", Toast.LENGTH_SHORT).show();
					return;
				}
				
				JSONObject jsonObject = Util.draftUser.toJSONObject();
				final ProgressDialog progressDialog = Util.progressDialog(PersonalSettingActivity.this, "提交中...");
				request(Request.Method.PUT, "/user/profile", jsonObject, new NetworkListener() {
					
					public void onSuccess(JSONObject json) {
						progressDialog.cancel();
						// A clone is stored so that later edits to the draft on this screen do not
						// change the saved resume. The activity stays open; only the result code
						// is set for the caller.
						Util.resume.setUser((User)Util.draftUser.clone());
						PersonalSettingActivity.this.setResult(RESULT_OK);
						Toast.makeText(PersonalSettingActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						
					}
					
					public void onFailure(int errorCode, String errorMsg) {
						Toast.makeText(PersonalSettingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				});
			}
		});
		
		// The save listener above reads Util.draftUser only when tapped, so it still sees this
		// fresh copy. The copy must exist before the widgets below are filled from it.
		Util.draftUser = (User) Util.resume.getUser().clone();
		
		// name
		nameET = (EditText)this.findViewById(R.id.name_et);
		// setText runs before the watcher is added, so filling the field does not write back into
		// the draft.
		nameET.setText(Util.draftUser.getName());
		nameET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Util.draftUser.setName(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		// address
		address_et = (EditText)this.findViewById(R.id.address_et);
		address_et.setText(Util.draftUser.getLocationInfo());
		address_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Util.draftUser.setLocationInfo(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		// gender
		maleButton = (TextView)findViewById(R.id.male_button);
		femaleButton = (TextView)findViewById(R.id.female_button);
		
		maleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setGender(1);
			}
		});
		
		femaleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setGender(0);
			}
		});
		
		// Any stored value other than "男" falls to the female branch, and setGender also writes
		// "女" into the draft.
		if (Util.draftUser.getGender().equals("男"))
			setGender(1);
		else
			setGender(0);
		
		
		final EditText datePickerButton = (EditText)findViewById(R.id.date_picker_button);
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog d = new DatePickerDialog(PersonalSettingActivity.this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, hence the +1: year 1990, month 0, day
						// 5 gives "19900105" for parsing and "1990-01-05" for display.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
						try {
							Util.draftUser.setBirthday(format.parse(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth)));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						datePickerButton.setText(String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
						
					}
				}, 1990, 0, 1);
				d.show();
			}
		});
		
		if (Util.draftUser.getBirthday() != null)
			datePickerButton.setText(Util.dateToStringDisplay(Util.draftUser.getBirthday()));
		
		idCodeET = (EditText)findViewById(R.id.id_edit_text);
		idCodeET.setText(Util.draftUser.getIdCode());
		
		final TextView verify_id_button = (TextView)findViewById(R.id.verify_id_button);

		verify_id_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/** verify id */
				try {
					// An empty string from IDCardValidate means the number passed; any other text
					// is the reason it failed and is shown as is.
					String msg = IDCard.IDCardValidate(idCodeET.getText().toString());
					if (msg.length() > 0) {
						Toast.makeText(PersonalSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
					else {
						// The watcher below has already copied this text into the draft; the
						// useful effect here is the label change to the verified state.
						Util.draftUser.setIdCode(idCodeET.getText().toString());
						verify_id_button.setText("已认证");
						Toast.makeText(PersonalSettingActivity.this, "身份证认证通过", Toast.LENGTH_SHORT).show();
					}
					
				} catch (java.text.ParseException e) {
					e.printStackTrace();
					Toast.makeText(PersonalSettingActivity.this, "身份证认证未通过", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Added after the field was filled, so loading the stored number does not reset the label.
		// Any later edit writes the new text into the draft and resets the label, so a verified
		// label never shows against changed text.
		this.idCodeET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Util.draftUser.setIdCode(s.toString());
				// A changed number is not verified yet.
				verify_id_button.setText("认证");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		hujiButton = (TextView)findViewById(R.id.huji_button);
		if (Util.draftUser.getNativePlace() != null)
			hujiButton.setText(Util.draftUser.getNativePlace().getName());
		hujiButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalSettingActivity.this, SelectCityActivity.class);
				intent.putExtra("title", "选择户籍地");
				// Request code 1 is matched in onActivityResult, which reads a City from the
				// "city" extra.
				startActivityForResult(intent, 1);
			}
		});
		
		educationButton = (TextView)findViewById(R.id.education_button);
		educationButton.setText(Util.draftUser.getEducation());
		educationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalSettingActivity.this, SimpleListActivity.class);
				// The options are passed as a string array; the chosen entry comes back in the
				// "data" extra under request code 2.
				String[] data = {"初中", "高中", "大专", "本科", "硕士", "博士"};
				intent.putExtra("data", data);
				intent.putExtra("title", "选择最高学历");
				startActivityForResult(intent, 2);
			}
		});
		
		// job status
		employment_button = (TextView)findViewById(R.id.employment_button);
		unemployment_button = (TextView)findViewById(R.id.unemployment_button);
		student_button = (TextView)findViewById(R.id.student_button);
		
		employment_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's own label is the stored value, so the job-status values in the
				// draft must match these labels exactly for a button to show as selected.
				setJobStatus(employment_button.getText().toString());
			}
		});
		
		unemployment_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setJobStatus(unemployment_button.getText().toString());
			}
		});
		
		student_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setJobStatus(student_button.getText().toString());
			}
		});
		
		// job objective
		fulltime_button = (TextView)findViewById(R.id.fulltime_button);
		parttime_button = (TextView)findViewById(R.id.parttime_button);
		intern_button = (TextView)findViewById(R.id.intern_button);
		
		fulltime_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setJobObjective(fulltime_button.getText().toString());
			}
		});
		
		parttime_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setJobObjective(parttime_button.getText().toString());
			}
		});
		
		intern_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setJobObjective(intern_button.getText().toString());
			}
		});
		
		// Applying the stored values here also writes them back into the draft unchanged. A value
		// that matches no label, null included, leaves every button unselected.
		setJobStatus(Util.draftUser.getJobStatus());
		setJobObjective(Util.draftUser.getJobObjective());
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An OK result under request code 0 is passed up to the caller and closes this screen.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				this.finish();
			}
		}
		else if (requestCode == 1) {
			// hukou
			if (resultCode == RESULT_OK) {
				City city = data.getParcelableExtra("city");
				Util.draftUser.setNativePlace(city);
				// Only an OK result carries a city; a cancelled picker leaves the draft and the
				// label unchanged.
				hujiButton.setText(city.getName());
			}
		}
		else if (requestCode == 2) {
			// education
			if (resultCode == RESULT_OK) {
				Util.draftUser.setEducation(data.getStringExtra("data"));
				educationButton.setText(data.getStringExtra("data"));
			}
		}
		else if (requestCode == 3) {
			// current city
			if (resultCode == RESULT_OK) {
				City city = data.getParcelableExtra("city");
				currentCityButton.setText(city.getName());
				Util.city = city;
			}
		}
	}
	
	
	/**
	 * 1 selects male; any other number selects female. The draft's gender string and both buttons'
	 * looks are set together, so the screen always marks exactly one choice.
	 */
	protected void setGender(int gender) {
		if (gender == 1) {
			Util.draftUser.setGender("男");
			maleButton.setBackgroundResource(R.drawable.green_dot);
			maleButton.setTextColor(Color.WHITE);
			
			femaleButton.setBackgroundResource(R.drawable.gray_circle_border);
			femaleButton.setTextColor(getResources().getColor(R.color.standard_cell_light_text_color));
		}
		else {
			Util.draftUser.setGender("女");
			femaleButton.setBackgroundResource(R.drawable.green_dot);
			femaleButton.setTextColor(Color.WHITE);
			
			maleButton.setBackgroundResource(R.drawable.gray_circle_border);
			maleButton.setTextColor(getResources().getColor(R.color.standard_cell_light_text_color));
		}
	}
	
	/**
	 * All three status buttons are restyled on each call, so the previous choice is cleared
	 * without tracking which one it was.
	 */
	protected void setJobStatus(String status) {
		Util.draftUser.setJobStatus(status);
		
		setButtonSelected(employment_button, status);
		setButtonSelected(unemployment_button, status);
		setButtonSelected(student_button, status);
	}
	
	protected void setJobObjective(String status) {
		Util.draftUser.setJobObjective(status);
		
		setButtonSelected(fulltime_button, status);
		setButtonSelected(parttime_button, status);
		setButtonSelected(intern_button, status);
	}
	
	/**
	 * Selected means the button's label text equals the given string; equals(null) is false, so a
	 * null value shows the button unselected.
	 */
	protected void setButtonSelected(TextView tv, String str) {
		if (tv.getText().toString().equals(str)) {
			tv.setBackgroundResource(R.drawable.green_dot);
			tv.setTextColor(Color.WHITE);
		}
		else {
			tv.setBackgroundResource(R.drawable.gray_circle_border);
			tv.setTextColor(this.getResources().getColor(R.color.standard_cell_light_text_color));
		}
	}
}
