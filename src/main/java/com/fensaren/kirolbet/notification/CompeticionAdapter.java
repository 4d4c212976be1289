/*
 * Shows the followed competitions as rows, each with a name, its value and a ticked checkbox,
 * backed by two parallel lists that the creating fragment owns. Tapping a row stores the row's
 * value in competicionId, sets two flags on SuscripcionesAdapter and opens ListadoSuscripciones.
 * Unticking a row saves the competition with 0 and sets every one of its teams to 0 in
 * SuscripcionesDb. It then removes the row from the shared lists, hands the competition to
 * SubscriptionLoader and asks CompeticionesFragment to reload and update its empty state.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionLoader;
import com.fensaren.kirolbet.suscriptions.SuscripcionesAdapter;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;

import java.net.URL;
import java.util.ArrayList;

public class CompeticionAdapter extends BaseAdapter {

    /**
     * nombres and valores are parallel: index i of each describes the same row. The constructor
     * keeps the caller's list objects, so removals made here are seen by the fragment that filled
     * them.
     */
    public static ArrayList<String> nombres = null;
    public static ArrayList<String> valores = null;
    /**
     * Holds the value of the last tapped row, parsed to int just before ListadoSuscripciones
     * starts; being static it outlives this adapter instance.
     */
    public static int competicionId = 0;


    public static Boolean seleccionado = false;
    private static LayoutInflater inflater = null;
    private Context context;

    public CompeticionAdapter(Context contexto, ArrayList<String> nombre, ArrayList<String> valor) {
        nombres = nombre;
        valores = valor;
        context = contexto;
        // The inflater is static and is replaced by each new adapter, so all instances inflate
        // through the latest context.
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count follows nombres, so valores must hold at least as many items or getView
        // fails on the missing index.
        return nombres.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns the position itself, not the competition data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // A recycled row is reused as is; only when there is none is a new one inflated.
        if(convertView==null){
            vi = inflater.inflate(R.layout.custom_list_competiciones, null);
        }
        // Rows alternate colours by position: row 0 uses color1, row 1 color2, row 2 color1 again.
        if (position % 2 == 0) {
            vi.setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
        } else {
            vi.setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
        }

        //Configuramos el nombre de la competición
        TextView nombreEquipo = (TextView) vi.findViewById(R.id.nombreCompeticion);
        nombreEquipo.setText(nombres.get(position));

        FontHelper.applyTypeface(nombreEquipo, context, context.getString(R.string.fuente_textos_evento_notificaciones));


        //Configuramos el valor de la competición para futuras comparaciones
        TextView value = (TextView) vi.findViewById(R.id.valueCompeticion);
        // The value is written into the row because the checkbox listener reads it back from the
        // view and parses it as an int.
        value.setText(valores.get(position).toString());

        CheckBox check = (CheckBox) vi.findViewById(R.id.checkEquipo);
        // Every row is drawn ticked, since the list only ever holds competitions that are being
        // followed.
        check.setChecked(true);
        // Listeners are attached again on each bind, so a recycled view acts on the row it
        // currently shows.
        setupCheckBox(check, vi);
        setupOpenListener(vi, position);
        return vi;
    }

    private void setupOpenListener(View convertView, final int position) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SuscripcionesAdapter.estaEnCompeticiones = false;
                SuscripcionesAdapter.necesitaActualizar = true;
                // Integer.parseInt throws NumberFormatException if the stored value is not a whole
                // number.
                competicionId = Integer.parseInt(valores.get(position));
                Intent competiciones = new Intent(context, ListadoSuscripciones.class);
                context.startActivity(competiciones);
            }
        });
    }

    //Configuramos el checkbox correspondiente a cada competicion
    private void setupCheckBox(CheckBox checkBox, final View convertView) {
        // A click on the checkbox is handled as unfollowing the competition the row shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            private URL url = null;

            @Override
            public void onClick(View arg0) {
                final TextView valueCompeticion = (TextView) convertView.findViewById(R.id.valueCompeticion);
                TextView nombHolder = (TextView) convertView.findViewById(R.id.nombreCompeticion);
                // Name and value come from the row's own views rather than from the position, so
                // they match whatever the row was last bound to.
                String valueComp = (String) valueCompeticion.getText();
                int valueCompInt = Integer.parseInt(valueComp);
                String nombComp = (String) nombHolder.getText();

                // The competition list gets one Competition marked false, while the team list
                // stays empty; both go to SubscriptionLoader with competitions first.
                ArrayList<Competition> competicionesClass = new ArrayList<>();
                ArrayList equiposClass = new ArrayList<>();

                //actualizamos el estado de esa competición
                SuscripcionesDb.guardarCompeticion(valueCompInt, nombComp, 0, context);

                //Borramos todos sus equipos
                setTeamsFollowing(valueComp, 0);

                //Añado la competicion que ha reclamado la suscripcion
                competicionesClass.add(new Competition(valueComp, false));

                //Borramos la competicion de los arrays
                nombres.remove(nombComp);
                // List.remove(Object) drops the first element equal to the given string, in each
                // list separately, not the item at a position.
                valores.remove(valueComp);

                SubscriptionLoader subscriptionLoader = new SubscriptionLoader(context, false, false, false);
                subscriptionLoader.execute(competicionesClass, equiposClass);

                // Redraws with the shortened lists before the fragment reloads them from the
                // database.
                notifyDataSetChanged();

                //Nos aseguramos de lanzar el texto de informacion si el array esta vacio
                CompeticionesFragment.actualizarVista();


            }

            // Opens the database itself, writes the given siguiendo to every team whose
            // competition matches DBvalue, and closes it again; with zero teams the loop is
            // skipped and the cursor is still closed.
            private void setTeamsFollowing(String DBvalue, int siguiendo) {
                SuscripcionesDb.abrirBaseDatos(context);

                //Necesito sacar todos los valores value de equipos de la competición
                Cursor c = SuscripcionesDb.obtenerEquiposCompeticion(DBvalue);
                int nuevoSiguiendo = 0;

                //Nos referenciamos con el indice correcto la información que necesitamos
                int siguiendoIndex = c.getColumnIndex("siguiendo");
                // Column indexes are looked up once, before the loop; getColumnIndex returns -1
                // for a column the cursor lacks.
                int valueEquipoIndex = c.getColumnIndex("valueEquipo");
                int nombreEquipoIndex = c.getColumnIndex("nombreEquipo");


                while (c.moveToNext()) {
                    nuevoSiguiendo = c.getInt(siguiendoIndex);

                    String nombreEquipo = c.getString(nombreEquipoIndex);

                    //Borramos los equipos de esta competicion
                    SuscripcionesDb.actualizarEquipo(c.getInt(valueEquipoIndex), nombreEquipo, siguiendo, context);
                }
                // The cursor is closed before the database so no open cursor outlives its
                // connection.
                c.close();
                SuscripcionesDb.cerrarBaseDatos(context);
            }
        });
    }
}
