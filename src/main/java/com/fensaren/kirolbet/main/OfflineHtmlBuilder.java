/*
 * Builds the full HTML text of an offline page: a top border, a left-to-right gradient background,
 * one image and two centred paragraphs, with fonts, colours and texts read from string resources.
 * buildHtml reads the current orientation through ScreenUtils and picks one of two layouts.
 * Nothing is cached, so each call reflects the configuration and locale of that moment. The
 * Context passed to the constructor is kept and used for every resource lookup.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;

import com.fensaren.kirolbet.R;

public class OfflineHtmlBuilder {

    /**
     * Source of every string resource and of the orientation, so it must stay usable for as long
     * as buildHtml is called.
     */
    private Context context;
    /**
     * Compared against Configuration.orientation, where 1 is portrait and 2 landscape.
     */
    private int portrait = 1, landscape = 2;

    public OfflineHtmlBuilder(Context context) {
        this.context = context;
    }

    /**
     * Construye el html dado el context y la orientación
     * @return String
     */
    public String buildHtml() {
        // Orientation 1 selects buildPortraitHtml. Any other value, including 0 (undefined),
        // selects buildLandscapeHtml.
        return getOrientation() == portrait ? buildPortraitHtml() : buildLandscapeHtml();
    }

    /**
     * Html para la orientación horizontal
     * @return String
     */
    private String buildLandscapeHtml() {
        // Resource values are spliced into the markup as they are, so each must already fit where
        // it lands. The two gradient colours go inside rgba( ), so they must be comma-separated
        // components. The font values go inside url('...'), and the two texts go straight into
        // paragraphs. The relative path 'sin conexion.png' resolves against the base URL the page
        // is loaded with. In this layout the image takes 30% of the width with a 3% bottom margin,
        // and paragraphs are 80% wide.
        return "<html>" +
                "<head>" +
                "<style type='text/css'>" +
                "@font-face{font-family:'TitilliumWeb-SemiBold';src: url('" + context.getString(R.string.fuente_negrita_sinconexion) + "');}" +
                "@font-face{font-family:'TitilliumWeb-Regular';src: url('" + context.getString(R.string.fuente_normal_sinconexion) + "');}" +
                "body{border-top: 2px solid " + context.getString(R.string.color_linea_separadora_sin_conexion) + "; width: 100%; bottom: 0; left: 0;content: '';  margin:0px; background: linear-gradient(to right, rgba(" + context.getString(R.string.color_fondo_gradiante_start_sin_conexion) + ") 0%, rgba(" + context.getString(R.string.color_fondo_gradiante_end_sin_conexion) + ") 100%); background-repeat:no-repeat; background-size:cover; background-position: 50% 60%; color:#ffffff;font-size:100%; font-family:Helvetica, sans-serif;}" +
                "p{text-align:center; width:80%; margin:0 auto;}" +
                ".pServicio{font-family:'TitilliumWeb-SemiBold'; font-size: 22px; width: 80%; line-height: 1.2;}" +
                ".pMolestias{font-family:'TitilliumWeb-Regular'; width: 80%; margin-top:5px;}" +
                "img{width:30%; display:block; margin: 0 auto 3% auto;}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<img src='sin conexion.png'>"+
                "<p class='pServicio'>" + context.getString(R.string.servicioNoDisponible1) + "</p>" +
                "<p class='pMolestias'>" + context.getString(R.string.servicioNoDisponible2) + "</p>" +
                "</body>" +
                "</html>";
    }

    /**
     * Html para la orientación vertical
     * @return String
     */
    private String buildPortraitHtml() {
        // Same markup as buildLandscapeHtml. Only the background position, the paragraph width and
        // the image rules differ.
        return "<html>" +
                "<head>" +
                "<style type='text/css'>" +
                "@font-face{font-family:'TitilliumWeb-SemiBold';src: url('" + context.getString(R.string.fuente_negrita_sinconexion) + "');}" +
                "@font-face{font-family:'TitilliumWeb-Regular';src: url('" + context.getString(R.string.fuente_normal_sinconexion) + "');}" +
                "body{border-top: 2px solid " + context.getString(R.string.color_linea_separadora_sin_conexion) + "; width: 100%; bottom: 0; left: 0;content: '';  margin:0px; background: linear-gradient(to right, rgba(" + context.getString(R.string.color_fondo_gradiante_start_sin_conexion) + ") 0%, rgba(" + context.getString(R.string.color_fondo_gradiante_end_sin_conexion) + ") 100%); background-repeat:no-repeat; background-size:cover; background-position: 60% 60%; color:#ffffff;font-size:100%; font-family:Helvetica, sans-serif;}" +
                "p{text-align:center; width:100%; margin:0 auto;}" +
                ".pServicio{font-family:'TitilliumWeb-SemiBold'; font-size: 22px; width: 80%; line-height: 1.2;}" +
                ".pMolestias{font-family:'TitilliumWeb-Regular'; width: 80%; margin-top:5px;}" +
                "img{width:100%; display:block; max-width:400px; margin-left:auto; margin-right:auto}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<img src='sin conexion.png'>"+
                "<p class='pServicio'>" + context.getString(R.string.servicioNoDisponible1) + "</p>" +
                "<p class='pMolestias'>" + context.getString(R.string.servicioNoDisponible2) + "</p>" +
                "</body>" +
                "</html>";
    }

    /**
     * Obtiene la orientación actual
     * @return int .- 1 = portrait | 2 = landscape
     */
    private int getOrientation() {
        // The orientation is read from the live configuration on every call rather than stored, so
        // a rotation between two calls changes the layout chosen.
        return ScreenUtils.getOrientation(context);
    }
}
