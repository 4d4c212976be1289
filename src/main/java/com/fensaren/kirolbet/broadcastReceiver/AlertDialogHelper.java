/*
 * Builds and immediately shows a modal alert with the given title and message whose only control
 * is a neutral close button. Because it is not cancelable, back presses and outside taps do not
 * dismiss it, so that button is the only way out.
 */
package com.fensaren.kirolbet.broadcastReceiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fensaren.kirolbet.R;

/**
 * Muestra un dialog customizado (solo botón neutral para cerrarlo)
 */

public class AlertDialogHelper {

    public static void showAlert(String title, String message, Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton(ctx.getString(R.string.botonCerrarAlert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
