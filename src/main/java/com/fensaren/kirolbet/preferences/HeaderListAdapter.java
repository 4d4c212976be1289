/*
 * Binds preference-screen headers to list rows. Each row is inflated from the layout resource
 * given to the constructor. Its icon and title views are looked up once and kept in a ViewHolder
 * stored as the view's tag, so a recycled row skips the lookups. getView then fills those cached
 * views from the header at that position, hiding the icon when icons are shown but the header has
 * no icon resource.
 */
package com.fensaren.kirolbet.preferences;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensaren.kirolbet.R;

import java.util.List;

public class HeaderListAdapter extends ArrayAdapter<Header> {

    /**
     * Holds the icon and title views of one row, so findViewById runs only when the row is first
     * inflated.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }

    
    private LayoutInflater inflater;
    private int layoutRes;
    private boolean showIcons;

    public HeaderListAdapter(Context context, List<Header> objects,
            int layoutResID, boolean showIcons) {
        // Passes 0 as the ArrayAdapter layout resource because getView inflates layoutRes itself.
        super(context, 0, objects);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = layoutResID;
        this.showIcons = showIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A null convertView means no row can be reused, so a new one is inflated with
        // attachToRoot false and the parent list adds it.
        if (convertView == null) {
            view = inflater.inflate(layoutRes, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.title = (TextView) view.findViewById(R.id.title);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // All view fields must be updated every time, because the view may be recycled
        Header header = getItem(position);
        
        if (showIcons) {
            // An iconRes of 0 means the header has no icon, so the view is set to GONE rather than
            // keeping the image of whatever header the recycled row held before.
            if (header.iconRes == 0) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(header.iconRes);
            }
        } else {
            holder.icon.setImageResource(header.iconRes);
        }

        holder.title.setText(header.getTitle(getContext().getResources()));
        CharSequence summary = header.getSummary(getContext().getResources());
        TextUtils.isEmpty(summary);
        return view;
    }
}
