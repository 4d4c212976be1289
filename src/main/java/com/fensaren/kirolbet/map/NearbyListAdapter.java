/*
 * Binds ListItem entries to rows of the nearby-venues list. Each row shows the venue icon, the
 * marker title as name and the snippet as address, and the distance in kilometres to one decimal
 * unless it is -1. Rows alternate two background colours by position, and views passed back by the
 * list are reused.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;

import java.util.ArrayList;

public class NearbyListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Static and reassigned by every constructor, so all adapters share the inflater from the
     * newest context.
     */
    private static LayoutInflater inflater;
    private ArrayList<ListItem> entries;
    private TextView nameView;
    private TextView addressView;
    private ImageView imageView;
    private TextView distanceView;
    private TextView metersView;
 
    public NearbyListAdapter(Context context,ArrayList<ListItem> entries) {
        this.context = context;
        this.entries=entries;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return entries.size();
    }
 
    /**
     * Returns the position itself, boxed, not the ListItem at that position.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.custom_list_item, null);

        // Even positions take the first colour and odd ones the second; this is set on every bind
        // because a recycled row keeps its old colour.
        if(position%2==0){
            vi.setBackgroundResource(R.color.color1_pijama_listado_cercanos);
        }else{
            vi.setBackgroundResource(R.color.color2_pijama_listado_cercanos);
        }

        imageView = (ImageView) vi.findViewById(R.id.imagenTipoLocal);
        nameView = (TextView) vi.findViewById(R.id.nombreLocal);
        addressView = (TextView) vi.findViewById(R.id.dirLocal);
        distanceView = (TextView) vi.findViewById(R.id.distLocal);
        metersView = (TextView) vi.findViewById(R.id.metros);

        ListItem listItem = entries.get(position);
        MarkerIcon markerIcon = listItem.getMarker();

        MarkerOptions marker = markerIcon.getMarker();
        imageView.setImageDrawable(markerIcon.getIcon());

        Integer distance = listItem.getDistance();
        nameView.setText(marker.getTitle());
        addressView.setText(marker.getSnippet());

        if(distance==-1){
            distanceView.setVisibility(View.GONE);
            metersView.setVisibility(View.GONE);
        }else {
            // A recycled row may come from an item whose distance was hidden.
            distanceView.setVisibility(View.VISIBLE);
            metersView.setVisibility(View.VISIBLE);
            distanceView.setText(formatDistance(distance));
        }

        // Fonts are applied on every bind, whether the row is new or recycled.
        FontHelper.applyTypeface(nameView,context,context.getString(R.string.fuente_nombre_local_listado_cercanos));
        FontHelper.applyTypeface(addressView,context,context.getString(R.string.fuente_textos_evento_notificaciones));
        return vi;
    }

    public String formatDistance(int distance) {

        // Truncates rather than rounds. For example, 2345 gives 2 kilometres and 345 / 100 = 3
        // tenths, so "2.3"; 850 gives "0.8" and 1999 gives "1.9".
        int tenths = distance % 1000;
        tenths = tenths / 100;

        int kilometers = distance >= 1000 ? distance / 1000 : 0;

        return kilometers + "." + tenths;
    }
 
}
