/*
 * Fills a spinner with the portal's locales, showing each locale's name in both the closed view
 * and the dropdown. The superclass inflates or reuses each row, and the text is then overwritten
 * with the name instead of the default toString text. The row resource must have a TextView as its
 * root for the casts to hold.
 */
package com.zoho.desk.asap.kb.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoho.desk.asap.api.response.ASAPLocale;

import java.util.List;

/**
 * The portal's locales by name.
 */
public class LocaleSpinnerAdapter extends ArrayAdapter<ASAPLocale> {

    public LocaleSpinnerAdapter(Context context, int resource, List<ASAPLocale> locales) {
        super(context, resource, locales);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates a new row or reuses convertView. The cast needs a TextView root.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows get the same name text as the closed view.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
