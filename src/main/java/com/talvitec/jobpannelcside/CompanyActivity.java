/*
 * Reads a Company from the intent's "company" extra and shows it once, in onCreate. Its name
 * becomes the navigation bar title, its logo is loaded with Picasso when a URL is present, and the
 * name, address and description text views are filled.
 */
package com.talvitec.jobpannelcside;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitec.jobpannelcside.model.Company;
import com.talvitec.jobpannelcside.util.CircleTransform;
import com.squareup.picasso.Picasso;

/**
 * Shows the Company passed in the "company" extra: logo, name, address and description.
 */
public class CompanyActivity extends BaseActivity {

    private Company mCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        // The Company arrives parcelled and is rebuilt through its CREATOR, so its getters give ""
        // rather than null for fields it was built without.
        mCompany = getIntent().getParcelableExtra("company");

        setupNavigationBar(mCompany.getName(), true);

        ImageView company_logo = (ImageView) findViewById(R.id.company_logo);
        // Without a URL the layout's default logo stays.
        if (mCompany.getLogo() != null && mCompany.getLogo().length() > 0) {
            // The placeholder fills the view while the image downloads.
            Picasso.with(this).load(mCompany.getLogo())
                    .placeholder(R.mipmap.default_company_logo)
                    .transform(new CircleTransform())
                    .into(company_logo);
        }

        TextView company_name_tv = (TextView) findViewById(R.id.company_name_tv);
        company_name_tv.setText(mCompany.getName());

        TextView company_address_tv = (TextView) findViewById(R.id.company_address_tv);
        company_address_tv.setText(mCompany.getAddress());

        TextView company_description_tv = (TextView) findViewById(R.id.company_description_tv);
        company_description_tv.setText(mCompany.getDescription());
    }
}
