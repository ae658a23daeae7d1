/*
 * Binds each IRCategoryObject to a sidebar row showing its title, and reuses recycled rows through
 * a ViewHolder kept in the row's tag.
 */
package com.ixvorix.investorrelationscore.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;

import java.util.List;

/**
 * adapter to show the sidebar category entries
 */
public class CategoryAdapter extends ArrayAdapter<IRCategoryObject> {

    public CategoryAdapter(Context context, int resource, List<IRCategoryObject> data) {
        super(context, resource, data);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        IRCategoryObject category = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so root layout parameters from category_layout are not
            // resolved against the list.
            View view = LayoutInflater.from(this.getContext()).inflate(R.layout.category_layout, null);
            viewHolder.categoryName = (TextView) view.findViewById(R.id.category);
            view.setTag(viewHolder);
            convertView = view;
        } else {
            // Recycled rows were made by the branch above, so their tag is always a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.categoryName.setText(category.getTitle());

        return convertView;
    }


    /**
     * Holds the title view so a recycled row needs no new findViewById lookup.
     */
    private static class ViewHolder {
        TextView categoryName;
    }
}
