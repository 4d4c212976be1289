/*
 * Transparent loading screen with the same life cycle as the opaque one, but its own layout and
 * its own static instance, so the two are tracked separately.
 */
package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.os.Bundle;

import com.fensaren.kirolbet.R;

/**
 * Pantalla de carga transparente: solo el indicador de progreso sobre la web.
 * Quien la lanza la cierra con instance.finish().
 */
public class AlertTransparentDialogLoading extends Activity {

    // Pantalla de carga abierta (null si no hay ninguna)
    public static AlertTransparentDialogLoading instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;
        this.setContentView(R.layout.alert_transparent_dialog_loading);
    }

    @Override
    protected void onDestroy() {

        // An older screen destroyed after a newer one opened must not clear the newer screen's
        // reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
