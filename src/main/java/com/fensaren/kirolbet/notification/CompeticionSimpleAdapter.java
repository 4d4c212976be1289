/*
 * Shows one team per row with its name, its id and a ticked checkbox, using the same row layout
 * and alternating colours as the competition list. The row data lives in two static parallel
 * lists, names and Integer ids, that the creating screen passes in. Unticking a row sets that team
 * to 0 in SuscripcionesDb and sends it in the team list to SubscriptionLoader. It then removes the
 * row from both lists, redraws, and calls TeamsFragment.refreshEmptyState.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.SubscriptionLoader;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;

import java.util.ArrayList;

public class CompeticionSimpleAdapter extends BaseAdapter {

    /**
     * nombres and ids are parallel lists kept by reference from the constructor; index i of both
     * belongs to the same row.
     */
    public static ArrayList<String> nombres = null;
    Toast toast = null;

    public static ArrayList<Integer> ids = null;

    /**
     * Static, so it holds the context of the most recently built adapter.
     */
    private static Context appContext = null;


    public static Boolean seleccionado = false;
    private static LayoutInflater inflater = null;
    private Context context;
    private CompeticionSimpleAdapter adapter = null;

    public CompeticionSimpleAdapter(Context contexto, ArrayList<String> nombre, ArrayList<Integer> value) {

        appContext = contexto;
        nombres = nombre;
        ids = value;
        inflater = (LayoutInflater) appContext.getSystemService(appContext.LAYOUT_INFLATER_SERVICE);

        context = contexto;

        // The adapter keeps a reference to itself in a field.
        adapter = this;
    }

    @Override
    public int getCount() {
        return nombres.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        if(convertView==null){
            vi = inflater.inflate(R.layout.custom_list_competiciones, null);
        }

        // Even positions use color1 and odd positions color2, as in the competition list.
        if (position % 2 == 0) {
            vi.setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
        } else {
            vi.setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
        }

        //Configuramos el nombre del equipo
        TextView nombreEquipo = (TextView) vi.findViewById(R.id.nombreCompeticion);
        nombreEquipo.setText(nombres.get(position));
        FontHelper.applyTypeface(nombreEquipo, context, context.getString(R.string.fuente_textos_evento_notificaciones));

        //Configuramos el valor del equipo
        TextView value = (TextView) vi.findViewById(R.id.valueCompeticion);
        // The Integer id is stored as text in the row so the listener can parse it back when the
        // box is unticked.
        value.setText(ids.get(position).toString());

        CheckBox check = (CheckBox) vi.findViewById(R.id.checkEquipo);
        // Every row starts ticked; unticking is the only action the listener handles.
        check.setChecked(true);
        setupCheckBox(check, vi);
        return vi;
    }


    public void setupCheckBox(CheckBox checkBox, final View convertView) {
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final TextView valueCompeticion = (TextView) convertView.findViewById(R.id.valueCompeticion);
                TextView nombHolder = (TextView) convertView.findViewById(R.id.nombreCompeticion);
                String valueComp = (String) valueCompeticion.getText();
                String nombComp = (String) nombHolder.getText();

                ArrayList competicionesClass = new ArrayList<>();
                //Añado la competicion que ha reclamado la suscripcion
                ArrayList<Competition> equiposClass = new ArrayList<>();


                // Writes 0 for this team's id and name before the server update is started.
                SuscripcionesDb.actualizarEquipo(Integer.parseInt(valueComp), nombComp, 0, context);

                // The team is added to the second list, which is the team list for
                // SubscriptionLoader.
                equiposClass.add(new Competition(valueComp, false));

                SubscriptionLoader subscriptionLoader = new SubscriptionLoader(context, false, false, false);
                // The empty competition list is the first argument and the team list is the second.
                subscriptionLoader.execute(competicionesClass, equiposClass);

                nombres.remove(nombComp);
                // Wrapping the id in an Integer makes this remove(Object), not remove(int): for
                // value "7" it removes the element equal to 7, not the element at index 7.
                ids.remove(new Integer(Integer.parseInt(valueComp)));



                notifyDataSetChanged();

                // Lets the teams screen update its empty-state view after the row is gone.
                TeamsFragment.refreshEmptyState();
            }

        });
    }
}
