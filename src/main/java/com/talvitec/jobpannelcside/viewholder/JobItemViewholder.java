/*
 * Fills one job list row from a Job: Picasso loads the company banner and a circle-cropped logo,
 * and text views get the title, salary range, job type label and highlight. Views are looked up by
 * id on every call, so the same itemView can be filled again for another Job.
 */
package com.talvitec.jobpannelcside.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitec.jobpannelcside.R;
import com.talvitec.jobpannelcside.model.Job;
import com.talvitec.jobpannelcside.util.CircleTransform;
import com.squareup.picasso.Picasso;

public class JobItemViewholder {
    public static void setupWithData(Context context, View itemView, Job item) {
        ImageView company_banner = (ImageView) itemView.findViewById(R.id.company_banner);
        // A null or empty URL loads null, which cancels a recycled row's pending image and clears
        // the view.
        if (item.getCompany().getBackground() != null && item.getCompany().getBackground().length() > 0) {
            Picasso.with(context)
                    .load(item.getCompany().getBackground())
                    .into(company_banner);
        } else {
            Picasso.with(context).load((String) null).into(company_banner);
        }
        ImageView company_logo = (ImageView) itemView.findViewById(R.id.company_logo);
        if (item.getCompany().getLogo() != null && item.getCompany().getLogo().length() > 0) {
            Picasso.with(context)
                    .load(item.getCompany().getLogo())
                    .placeholder(R.mipmap.default_company_logo)
                    .transform(new CircleTransform())
                    .into(company_logo);

        } else {
            // Even with no logo URL the placeholder is still requested, so the default company
            // logo shows instead of an empty view.
            Picasso.with(context).load((String) null).placeholder(R.mipmap.default_company_logo).into(company_logo);
        }
        TextView job_title = (TextView) itemView.findViewById(R.id.job_title);
        // Job name and company name are joined by one space, e.g. "Tester" and "Foo" give "Tester
        // Foo".
        job_title.setText(item.getName()+" "+item.getCompany().getName());
        TextView salary_range_text_view = (TextView) itemView.findViewById(R.id.salary_range_text_view);
        // Both bounds follow a yuan sign, so 3000 and 5000 display as "￥3000~5000".
        salary_range_text_view.setText("￥"+item.getSalaryLow()+"~"+item.getSalaryHigh());
        TextView job_span_text_view = (TextView) itemView.findViewById(R.id.job_span_text_view);
        // Types 0, 1 and 2 map to the full-time, part-time and internship labels; any other value
        // leaves the view's current text in place.
        switch (item.getType()) {
            case 0:
                job_span_text_view.setText("全职");
                break;
            case 1:
                job_span_text_view.setText("兼职");
                break;
            case 2:
                job_span_text_view.setText("实习");
                break;
        }
        TextView job_highlight_text_view = (TextView) itemView.findViewById(R.id.job_highlight_text_view);
        job_highlight_text_view.setText(item.getHighlight());
    }
}
