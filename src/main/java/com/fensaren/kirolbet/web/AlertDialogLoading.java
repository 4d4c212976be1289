/*
 * Loading screen that publishes itself in a static field while it is alive, so other code can find
 * it and close it.
 */
package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.os.Bundle;

import com.fensaren.kirolbet.R;

/**
 * Pantalla de carga que se muestra mientras se carga la web o se hace login.
 * Quien la lanza la cierra con instance.finish().
 */
public class AlertDialogLoading extends Activity {

    // Pantalla de carga abierta (null si no hay ninguna)
    public static AlertDialogLoading instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;
        this.setContentView(R.layout.alert_dialog_loading);
    }

    @Override
    protected void onDestroy() {

        // Cleared only if this is still the published instance, so a newer loading screen that has
        // already replaced it keeps its reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
