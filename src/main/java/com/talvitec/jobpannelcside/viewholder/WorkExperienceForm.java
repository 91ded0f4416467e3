/*
 * Copies a WorkExperience into an edit form and back, using the same five view ids in both
 * directions. setupWithData fills the fields from an existing record; getDataFromForm reads them
 * into a new record, converting the salary text to an integer and stripping dashes from the dates.
 */
package com.talvitec.jobpannelcside.viewholder;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvitec.jobpannelcside.R;
import com.talvitec.jobpannelcside.model.WorkExperience;

public class WorkExperienceForm {
    public WorkExperienceForm(){

    }

    public static void setupWithData(WorkExperience exp, View view) {
        // A null record leaves the fields showing whatever they already contain.
        if (exp != null) {
            EditText ed_company = (EditText) view.findViewById(R.id.company_et);
            ed_company.setText(exp.getCompanyName());
            EditText ed_job = (EditText) view.findViewById(R.id.job_et);
            ed_job.setText(exp.getJobName());
            EditText ed_salary = (EditText) view.findViewById(R.id.salary_et);
            // String concatenation turns the salary into its text form for the EditText.
            ed_salary.setText(""+exp.getSalary());
            TextView start_date_picker = (TextView) view.findViewById(R.id.start_date_picker);
            start_date_picker.setText(exp.getEntryDate());
            TextView expire_date_picker = (TextView) view.findViewById(R.id.expire_date_picker);
            expire_date_picker.setText(exp.getResignDate());
        }
    }
    public static WorkExperience getDataFromForm(View view) {
        // Each call returns a fresh object, so the form's values reach the caller only through the
        // returned record.
        WorkExperience exp = new WorkExperience();
        EditText ed_company = (EditText)view.findViewById(R.id.company_et);
        exp.setCompanyName(ed_company.getText().toString());
        EditText ed_job = (EditText)view.findViewById(R.id.job_et);
        exp.setJobName(ed_job.getText().toString());
        EditText ed_salary = (EditText)view.findViewById(R.id.salary_et);
        // An empty field leaves the record's salary at its default; text that is not an integer,
        // such as "12.5", makes Integer.valueOf throw NumberFormatException out of this method.
        if (!ed_salary.getText().toString().equals("")) {
            exp.setSalary(Integer.valueOf(ed_salary.getText().toString()));
        }
        TextView start_date_picker = (TextView)view.findViewById(R.id.start_date_picker);
        String strStartDate = start_date_picker.getText().toString();
        // Drops the dashes, so "2016-03-01" becomes "20160301"; the stored "yyyyMMdd" that editing
        // loads stays as it is, and an empty picker stays "" for ResumeActivity's checks.
        exp.setEntryDate(strStartDate.replace("-", ""));

        TextView expire_date_picker= (TextView)view.findViewById(R.id.expire_date_picker);
        String strResignDate = expire_date_picker.getText().toString();
        // "至今" is stored unchanged. Any other value is handled like the entry date.
        if (strResignDate.equals("至今")) {
            exp.setResignDate(strResignDate);
        } else {
            exp.setResignDate(strResignDate.replace("-", ""));
        }
        return exp;
    }

}
