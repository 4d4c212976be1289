/*
 * Supplies the rows of the map filter spinner. The closed spinner shows no label, and each
 * dropdown row gets the app's normal font and dark grey 13 sp text on a white background. MapView
 * builds it from the map_filter string array and passes the same activity as both contexts.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;

public class FilterAdapter<T> extends ArrayAdapter<T> {

    /**
     * Used only for the font lookup in dropdown rows and for the string that names that font.
     */
    private Context resContext;

    public FilterAdapter(Context context, T[] options, Context resContext) {
        super(context, android.R.layout.simple_spinner_dropdown_item, options);
        this.resContext = resContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Closed spinner shows no text
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setText("");
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Styled spinner dropdown
        View v = super.getView(position, convertView, parent);
        // Built from the layout given to the constructor, then fully restyled on every call, since
        // a recycled row is handed back as convertView.
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        FontHelper.applyTypeface(tv,this.resContext, resContext.getString(R.string.fuente_normal));
        tv.setTextColor(Color.parseColor("#373737"));
        tv.setTextSize(13);
        tv.setBackgroundColor(Color.WHITE);
        return v;
    }
}
