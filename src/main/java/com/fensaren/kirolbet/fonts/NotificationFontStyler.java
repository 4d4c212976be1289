/*
 * Styles the empty-notifications screen. The title and the button each get a single typeface,
 * loaded from an asset path held in a string resource, through FontHelper. The additional text is
 * built as one spannable that uses two typefaces.
 */
package com.fensaren.kirolbet.fonts;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.Button;
import android.widget.TextView;

import com.fensaren.kirolbet.R;

public class NotificationFontStyler {

    /**
     * Only the two views, nombreCompeticion, menorNombre and the activity are read. The activity
     * supplies both the font paths and the assets.
     */
    public static void applyNotificationsFonts(AutoResizeTextView textoNoHaySuscripciones, AutoResizeTextView textoAdicionalNotificaciones,
                                               Button botonVerEquipos, String textoListadoVacio, String nombreCompeticion, String menorNombre,
                                               String textoMenorNombre, Activity activity) {


        String fuenteTitulo = activity.getString(R.string.fuente_titulo_listado_notificaciones);
        FontHelper.applyTypeface(textoNoHaySuscripciones, activity, fuenteTitulo);

        // The space is prepended to the bold part, so it falls inside the bold span. The regular
        // span ends at nombreCompeticion's length.
        setStyledText(textoAdicionalNotificaciones, nombreCompeticion, " " + menorNombre, activity);


        String fuenteBoton = activity.getString(R.string.fuente_ver_equipos);
        FontHelper.applyTypeface(botonVerEquipos, activity, fuenteBoton);
    }

    /**
     * Shows competition followed by boldText, the first part in the regular font and the
     * second in bold. Example: "Liga" and " X" give "Liga X", regular over 0..4 and bold over
     * 4..6.
     */
    private static void setStyledText(TextView textView, String competition, String boldText, Context context) {

        Spannable spannable = new SpannableString(competition + boldText);

        String fontFamily = context.getString(R.string.fuente_subtitulo_listado_vacio_notificaciones);
        String boldFontFamily = context.getString(R.string.fuente_negrita_subtitulo_listado_vacio_notificaciones);

        // Both typefaces are loaded from assets on every call. Typeface.createFromAsset throws if
        // a resource path names no existing asset.
        AssetManager assets = context.getAssets();
        Typeface mediumTypeface = Typeface.createFromAsset(assets, fontFamily);
        Typeface boldTypeface = Typeface.createFromAsset(assets, boldFontFamily);

        CustomTypefaceSpan mediumSpan = new CustomTypefaceSpan("sans-serif", mediumTypeface);
        CustomTypefaceSpan boldSpan = new CustomTypefaceSpan("sans-serif", boldTypeface);

        // The two spans meet at competition.length() without overlapping. An empty competition
        // gives a regular span of zero width, so all the text is bold.
        spannable.setSpan(mediumSpan, 0, competition.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(boldSpan, competition.length(), competition.length() + boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);
    }
}
