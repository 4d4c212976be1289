/*
 * Renders a static list of NotificacionEvento with two kinds of row: tipo 1 gives a header with
 * its title, falling back to a string resource, and any other tipo gives an event row. Event rows
 * show a title, a formatted start date and time and a ticked checkbox. Tapping an event row builds
 * its page URL from the slug, loads it in the web view or starts MainActivity, and finishes the
 * current activity. Unticking calls SubscriptionManager.subscribeChannel with 0, removes the event
 * from eventos, drops headers left without events and asks EventsFragment to update its empty
 * view.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.web.WebViewManager;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificacionAdapter extends BaseAdapter {
    Toast toast = null;
    /**
     * Static and set from the constructor, so the list removals made by the checkbox handler are
     * made on the caller's list.
     */
    public static ArrayList<NotificacionEvento> eventos = null;
    String textoSiguiendo = "";
    String textoDejarSeguir = "";
    /**
     * webActiva and url are overwritten on every row tap; they hold only the last tap's values.
     */
    boolean webActiva = false;

    String url = "";


    private static LayoutInflater inflater = null;
    private Context context;
    private Activity activity;

    public NotificacionAdapter(Activity contexto, ArrayList<NotificacionEvento> evento) {

        eventos = evento;
        context = contexto;
        activity = contexto;
        inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return eventos.size();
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
        View vi = convertView;
        textoSiguiendo = context.getString(R.string.siguiendo_a);
        textoDejarSeguir = context.getString(R.string.dejo_de_seguir_a);

        final NotificacionEvento evento = eventos.get(position);

        AppLog.log("Convert", "" + vi);
        AppLog.log("Convert", "" + evento.getTitulo());

        // Headers are rows with tipo 1; every other tipo is drawn as an event.
        if (evento.getTipo() == 1) {
            AppLog.log("Convert", "Evento tipo title");

            // A new view is always inflated, ignoring convertView, so a recycled row of the other
            // kind is never reused.
            vi = inflater.inflate(R.layout.custom_list_notificaciones_title, null);
            TextView txtTitle = (TextView) vi.findViewById(R.id.titleEvento);

            String nombreEventoTitle = evento.getTitulo();
            if (nombreEventoTitle != null) {
                txtTitle.setText(nombreEventoTitle);
            } else {
                txtTitle.setText(context.getString(R.string.title_tab_eventos));
            }
            FontHelper.applyTypeface(txtTitle, context, context.getString(R.string.fuente_titulo_competicion_notificaciones));
            vi.setBackgroundResource(R.color.color_titulo_competicion_listado_notificaciones);
        } else {
            AppLog.log("Convert", "Evento tipo evento");

            vi = inflater.inflate(R.layout.custom_list_notificaciones, null);
            // Colours alternate by position counted over headers and events together, starting
            // with color2 on even rows.
            if (position % 2 == 0) {
                vi.setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
            } else {
                vi.setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
            }
        }


        if (evento.getTipo() != 1) {
                TextView nombreEvento = (TextView) vi.findViewById(R.id.nombrePartido);
                CheckBox check = (CheckBox) vi.findViewById(R.id.notification_check);
                TextView dia_inicio = (TextView) vi.findViewById(R.id.diaInicioEvento);

                //Aplicamos fuentes
                FontHelper.applyTypeface(nombreEvento, context, context.getString(R.string.fuente_textos_evento_notificaciones));
                FontHelper.applyTypeface(dia_inicio, context, context.getString(R.string.fuente_textos_evento_notificaciones));


                nombreEvento.setText(evento.getTitulo());


                check.setChecked(true);



                //Formateamos la fecha de inicio
                String minutos = Integer.toString(evento.getFecha().get(Calendar.MINUTE));
                // Single-digit minutes are padded, so 5 shows as 05.
                if (minutos.length() == 1) {
                    minutos = "0" + minutos;
                }
                // Calendar.MONTH counts from 0, hence the +1; hours are not padded, so 9 hours and
                // 5 minutes give 9:05.
                dia_inicio.setText(evento.getFecha().get(Calendar.DAY_OF_MONTH) + "/" + (evento.getFecha().get(Calendar.MONTH) + 1) + "/" + evento.getFecha().get(Calendar.YEAR) + "  " + evento.getFecha().get(Calendar.HOUR_OF_DAY) + ":" + minutos);

                // The event's slug, title, start in milliseconds and event name are captured by
                // the checkbox handler.
                configurarNotificacion(check, evento.getSlug(), evento.getTitulo(), evento.getFecha().getTimeInMillis(), evento.getNombreEvento());

             //Cada evento es clicable y abre la página del evento
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    url = getEventoUrl(evento.getSlug(), evento.getFecha().getTimeInMillis());
                    webActiva = WebViewManager.isMobilePage();
                    // If a mobile page is active the URL goes through WebViewManager, else into
                    // the existing web view, else to a new MainActivity.
                    if (webActiva) {
                        WebViewManager.loadPage(url, context, false);
                    } else if (WebViewManager.webView != null) {
                        // The stored URL is relative, so the host from PrefsHelper is put in front
                        // of it.
                        WebViewManager.webView.loadUrl(PrefsHelper.getHost(context) + url);
                    } else {
                        Intent intent = new Intent(
                                context,
                                MainActivity.class);
                        // With no web view, the relative URL is passed to MainActivity under the
                        // URL_EXTRA key.
                        intent.putExtra("URL_EXTRA", url);
                        context.startActivity(intent);

                    }
                    // The current activity is finished after any of the three branches.
                    activity.finish();
                }
            });


        }
        return vi;
    }

    //Devuelvo el link del evento correspondiente
    protected String getEventoUrl(String slug, long fecha) {
        String urlEvento;

        if (Calendar.getInstance().getTimeInMillis() >= fecha) {
            urlEvento = context.getString(R.string.linkLive) + "/Evento/" + slug;
        } else {
            urlEvento = context.getString(R.string.linkSport) + "/Evento/" + slug;
        }

        return urlEvento;
    }

    /**
     * Unticking unsubscribes the event and then removes its row and any header left without
     * events.
     */
    public void configurarNotificacion(CheckBox checkBox, final String eventoSlug, final String eventoTitulo, final long eventoSegInicio, final String eventoNombre) {
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                SubscriptionManager subscriptionManager = new SubscriptionManager(context);
                subscriptionManager.subscribeChannel(eventoSlug, eventoTitulo, eventoSegInicio, eventoNombre, 0, false, false);

                //Ahora tenemos que sacar el elemento del array y actualizar la lista

                //Primero Buscamos el objeto a sacar
                int i = 0;
                // cont stays -1 when no slug matches; the loop never breaks, so the last matching
                // index wins, and null slugs are skipped.
                int cont = -1;
                String actual = null;
                for (NotificacionEvento elem : eventos) {
                    actual = elem.getSlug();
                    if (actual != null && actual.equals(eventoSlug)) {
                        cont = i;
                    }
                    i++;
                }

                //Una vez tenemos el índice procedemos a sacarlo
                if (cont >= 0) {
                    eventos.remove(cont);
                    // Run after the removal, so the event just removed no longer counts for its
                    // header.
                    removeTitleEvents(eventoNombre);
                    notifyDataSetChanged();

                }

                EventsFragment.updateEmptyView();
            }
        });
    }


    //Metodo para quitar los titulo que ya no tienen eventos para suscribir
    protected void removeTitleEvents(String nombre) {
        // The first loop stops at the first tipo 0 event with the same nombreEvento; if it finds
        // none, borrar stays true.
        Boolean borrar = true;
        NotificacionEvento eventoAComparar = null;

        for (int i = 0; i < eventos.size() && borrar; i++) {
            eventoAComparar = eventos.get(i);
            String nombreEvento = eventoAComparar.getNombreEvento();
            if (nombreEvento.equals(nombre) && eventoAComparar.getTipo() == 0) {
                borrar = false;
            }
        }

        AppLog.log("title","eventos"+eventos.size());
        AppLog.log("title","" + !borrar);
        // Only when no event of that name remains are the tipo 1 headers with that nombreEvento
        // removed.
        if (borrar) {
            int j = 0;
            while (j < eventos.size()) {

                eventoAComparar = eventos.get(j);

                if (eventoAComparar.getTipo() == 1) {
                    if (eventoAComparar.getNombreEvento().equals(nombre)) {
                        eventos.remove(eventoAComparar);

                    }
                }
                j++;
            }
        }
    }
}
