/*
 * Collects the second registration step: name, gender, birthday, ID number, native place, current
 * city, residential address and education. Every change is written straight into the shared
 * Util.draftUser, except the current city, which goes to Util.city, so values survive leaving and
 * reopening the screen and the next step can read them. Native place, education and current city
 * are picked in separate activities started with request codes 1, 2 and 3, and onActivityResult
 * stores and shows what they return. The next button checks the draft in a fixed order, runs
 * verifyID and compares the birthday with the ID number before opening RegisterStep3Activity with
 * request code 0. When that step returns RESULT_OK, this screen passes RESULT_OK on and closes.
 */
package com.talvitec.jobpannelcside;

import android.app.DatePickerDialog;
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

import com.talvitec.jobpannelcside.model.City;
import com.talvitec.jobpannelcside.util.IDCard;
import com.talvitec.jobpannelcside.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterStep2Activity extends BaseActivity {

    EditText nameET;
    EditText address_et;
    TextView femaleButton;
    TextView maleButton;
    EditText idCodeET;
    /**
     * verifyID sets its label to the verified text, and the ID text watcher sets it back whenever
     * the number changes.
     */
    TextView verify_id_button;
    TextView hujiButton;
    TextView educationButton;
    TextView currentCityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2);
        setupNavigationBar("注册", true);
        TextView rightButton = getNavigationBarRightButton();
        rightButton.setText("下一步");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks stop at the first missing field and toast its prompt. They read the
                // draft rather than the views because every field writes into Util.draftUser as it
                // changes. Current city is checked on Util.city because it is not kept in the
                // draft.
                if (Util.draftUser.getName().length() == 0) {
                    Toast.makeText(RegisterStep2Activity.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                } else if (Util.draftUser.getBirthday() == null) {
                    Toast.makeText(RegisterStep2Activity.this, "请选择出生日期", Toast.LENGTH_SHORT).show();
                } else if (Util.draftUser.getNativePlace() == null) {
                    Toast.makeText(RegisterStep2Activity.this, "请选择户籍地", Toast.LENGTH_SHORT).show();
                } else if (Util.city == null) {
                    Toast.makeText(RegisterStep2Activity.this, "请选择当前城市", Toast.LENGTH_SHORT).show();
                } else if (Util.draftUser.getLocationInfo().length() == 0) {
                    Toast.makeText(RegisterStep2Activity.this, "请输入居住地址", Toast.LENGTH_SHORT).show();
                } else if (Util.draftUser.getEducation().length() == 0) {
                    Toast.makeText(RegisterStep2Activity.this, "请输入最高学历", Toast.LENGTH_SHORT).show();
                } else if (verifyID()) {
                    //检查身份证和生日是否符合 格式为 yyyyMMdd
                    if (Util.draftUser.getIdCode().length() > 0) {
                        // verifyID returns true for an empty field, so the ID number is optional.
                        // Only a non-empty number has to pass validation and contain the birthday.
                        // For a birthday of 1990-01-01 the number must contain 19900101, or the
                        // step stops here.
                        SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd");
                        String userBirth = myFmt.format(Util.draftUser.getBirthday());
                        if (!Util.draftUser.getIdCode().contains(userBirth)) {
                            Toast.makeText(RegisterStep2Activity.this, "输入的生日和身份证不符合，请填写正确的生日", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // onActivityResult uses request code 0 to recognise that the later steps
                    // finished and to close this screen too.
                    Intent i = new Intent(RegisterStep2Activity.this, RegisterStep3Activity.class);
                    startActivityForResult(i, 0);
                }
            }
        });

        nameET = (EditText) findViewById(R.id.name_et);
        // The text is filled before the watcher is attached, so restoring the draft value does not
        // pass back through onTextChanged.
        nameET.setText(Util.draftUser.getName());
        nameET.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name is stored on every keystroke because the next button reads it only from
                // the draft.
                Util.draftUser.setName(s.toString());
            }

            public void afterTextChanged(Editable s) {

            }
        });

        //*************************居住地址*******************************
        address_et = (EditText) findViewById(R.id.address_et);
        address_et.setText(Util.draftUser.getLocationInfo());
        address_et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Util.draftUser.setLocationInfo(s.toString());
            }

            public void afterTextChanged(Editable s) {

            }
        });

        //*****************************性别********************************
        maleButton = (TextView) findViewById(R.id.male_button);
        femaleButton = (TextView) findViewById(R.id.female_button);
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
        // A stored male label restores the male selection. Any other stored value selects female.
        // setGender also writes the choice into the draft, so after this the draft holds one of
        // the two labels.
        if (Util.draftUser.getGender().equals("男")) {
            setGender(1);
        } else {
            setGender(0);
        }

        //********************************出生日期***********************************
        final EditText datePickerButton = (EditText) findViewById(R.id.date_picker_button);
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at 1 January 1990 (month argument 0 is January), not at a
                // stored birthday.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(
                        RegisterStep2Activity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                SimpleDateFormat myFmt=new SimpleDateFormat("yyyyMMdd");
                                try {
                                    // monthOfYear is zero-based, hence the +1. Picking 5 March
                                    // 1992 gives month 2, the string 19920305 and the display
                                    // 1992-03-05. If parsing throws, the draft birthday keeps its
                                    // old value but the field still shows the new date.
                                    Date myDate = myFmt.parse(String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth));
                                    Util.draftUser.setBirthday(myDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                datePickerButton.setText(String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
                                );
                            }
                        }, 1990, 0, 1);

                datePickerDialog.show();
            }
        });
        if (Util.draftUser.getBirthday() != null) {
            datePickerButton.setText(Util.dateToStringDisplay(Util.draftUser.getBirthday()));
        }

        //*************************身份证*******************************
        idCodeET = (EditText) findViewById(R.id.id_edit_text);
        // The ID is restored before its watcher is attached, so a prefilled number does not reset
        // the verify button label.
        idCodeET.setText(Util.draftUser.getIdCode());

        verify_id_button = (TextView) findViewById(R.id.verify_id_button);
        verify_id_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is ignored here; the call matters only for its toast and the button
                // label.
                verifyID();
            }
        });
        idCodeET.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Util.draftUser.setIdCode(s.toString());
                // A changed number is not verified yet.
                verify_id_button.setText("认证");
            }

            public void afterTextChanged(Editable s) {

            }
        });

        //*************************户籍地*******************************
        hujiButton = (TextView) findViewById(R.id.huji_button);
        if(Util.draftUser.getNativePlace()!=null){
            hujiButton.setText(Util.draftUser.getNativePlace().getName());
        }
        hujiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is expected to return the chosen City as the parcelable extra "city",
                // which onActivityResult reads under request code 1.
                Intent i = new Intent(RegisterStep2Activity.this,SelectCityActivity.class);
                i.putExtra("title","选择户籍地");
                startActivityForResult(i,1);
            }
        });

        //*************************学历*******************************
        educationButton = (TextView) findViewById(R.id.education_button);
        educationButton.setText(Util.draftUser.getEducation());
        educationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterStep2Activity.this, SimpleListActivity.class);
                // The six levels go out as the "data" string array. The chosen one comes back as
                // the string extra "data" under request code 2.
                String[] data = {"初中", "高中", "大专", "本科", "硕士", "博士"};
                i.putExtra("data", data);
                i.putExtra("title", "选择最高学历");
                startActivityForResult(i, 2);
            }
        });

        //*************************当前城市*******************************
        currentCityButton = (TextView) findViewById(R.id.current_city_button);
        currentCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterStep2Activity.this,SelectCityActivity.class);
                i.putExtra("title","选择城市");
                startActivityForResult(i,3);
            }
        });
        if(Util.city!=null){
            currentCityButton.setText(Util.city.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch acts only on RESULT_OK, so a cancelled picker leaves the draft and labels
        // unchanged.
        if (requestCode == 0) {
            //下一步注册完成
            if (resultCode == RESULT_OK) {
                // Passing RESULT_OK on lets the screen that opened this one close in turn.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 1) {
            //选择户籍地
            if (resultCode == RESULT_OK) {
                City city = data.getParcelableExtra("city");
                Util.draftUser.setNativePlace(city);
                hujiButton.setText(city.getName());
            }
        } else if (requestCode == 2) {
            //选择学历
            if (resultCode == RESULT_OK) {
                Util.draftUser.setEducation(data.getStringExtra("data"));
                educationButton.setText(data.getStringExtra("data"));
            }
        } else if (requestCode == 3) {
            //选择城市
            if (resultCode == RESULT_OK) {
                City city = data.getParcelableExtra("city");
                currentCityButton.setText(city.getName());
                // The current city is kept in Util.city, not the draft. Step 3 joins it with the
                // address when registering.
                Util.city = city;
            }
        }
    }

    /**
     * A value of 1 selects male and any other value selects female. The draft gender and both
     * buttons are updated together: the chosen button is filled green with white text, and the
     * other gets a gray border and the light text color.
     */
    protected void setGender(int gender) {
        if (gender == 1) {
            Util.draftUser.setGender("男");
            maleButton.setBackgroundResource(R.drawable.green_dot);
            maleButton.setTextColor(Color.WHITE);
            femaleButton.setBackgroundResource(R.drawable.gray_circle_border);
            femaleButton.setTextColor(getResources().getColor(R.color.standard_cell_light_text_color));
        } else {
            Util.draftUser.setGender("女");
            femaleButton.setBackgroundResource(R.drawable.green_dot);
            femaleButton.setTextColor(Color.WHITE);
            maleButton.setBackgroundResource(R.drawable.gray_circle_border);
            maleButton.setTextColor(getResources().getColor(R.color.standard_cell_light_text_color));
        }
    }

    /**
     * Validates the field text with IDCard.IDCardValidate, which returns an empty string when the
     * number is valid and otherwise an error message to toast. An empty field skips validation and
     * returns true. On success the number is copied into the draft, the button shows the verified
     * label and a toast confirms it, so pressing next with a valid ID also shows that toast. A
     * ParseException counts as failure.
     */
    protected boolean verifyID() {
        if (idCodeET.getText().toString().length() != 0) {
            try {
                String error = IDCard.IDCardValidate(idCodeET.getText().toString());
                if (error.length() > 0) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    Util.draftUser.setIdCode(idCodeET.getText().toString());
                    verify_id_button.setText("已认证");
                    Toast.makeText(this, "身份证认证通过", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Toast.makeText(this, "身份证认证未通过", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
