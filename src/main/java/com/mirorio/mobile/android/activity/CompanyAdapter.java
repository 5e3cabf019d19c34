package com.mirorio.mobile.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.api.model.CompanyInfo;

import java.util.ArrayList;

/**
 * Adapter for the company search list. Each row shows a company's code and display name from
 * company_search_list_cell.
 */
class CompanyAdapter extends ArrayAdapter<CompanyInfo> {
    CompanyAdapter(Context context, ArrayList<CompanyInfo> companies) {
        // Resource id 0 is passed because getView inflates its own row layout instead of relying
        // on ArrayAdapter's default text view.
        super(context, 0, companies);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CompanyInfo company = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.company_search_list_cell, parent, false);
        }
        // Lookup view for data population
        TextView companyCode = convertView.findViewById(R.id.tx_company_search_list_cell_company_code);
        TextView companyName = convertView.findViewById(R.id.tx_company_search_list_cell_company_display_name);
        // Populate the data into the template view using the data object
        companyCode.setText(company.getCompanyCode());
        companyName.setText(company.getName());
        // Return the completed view to render on screen
        return convertView;
    }
}
