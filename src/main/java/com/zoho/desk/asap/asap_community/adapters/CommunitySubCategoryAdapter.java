/*
 * Binds forums to the sub-forum picker. Each row is the layout's TextView showing the forum name,
 * and the forum's details are kept on the view under resource ids, so a picked row can be read
 * back from the view alone. Drop-down rows reuse getView, so open and closed rows look the same
 * and carry the same tags.
 */
package com.zoho.desk.asap.asap_community.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;

import java.util.List;

/**
 * The sub-forum picker of the topic list; each row carries its forum's id, lock, name and
 * permissions as tags.
 */
public class CommunitySubCategoryAdapter extends ArrayAdapter<CommunityCategoryEntity> {

    public CommunitySubCategoryAdapter(Context context, int layout, List<CommunityCategoryEntity> forums) {
        super(context, layout, forums);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout passed in must be a bare TextView, since the row built by the super class is
        // cast to one.
        TextView row = (TextView) super.getView(position, convertView, parent);
        CommunityCategoryEntity forum = getItem(position);
        row.setText(forum.getName());
        row.setTag(R.id.community_sub_category_id, forum.getId());
        row.setTag(R.id.community_is_locked, forum.isLocked());
        row.setTag(R.id.community_sub_category_name, forum.getName());
        // The permissions list itself is stored, and it may be null.
        row.setTag(R.id.community_permission, forum.getPermissions());
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
