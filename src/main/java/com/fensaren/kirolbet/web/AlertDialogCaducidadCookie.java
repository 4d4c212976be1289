/*
 * Activity shown as a dialog that counts down to session expiry and reports the user's choice
 * through its result code. onCreate reads the seconds, shows them, wires both buttons and starts a
 * one-second CountDownTimer. The timer refreshes the message on each tick and finishes with
 * RESULT_CANCELED at zero. The static handled flag and resetAlert share state with
 * WebViewManager.WebAppInterface and MainActivity.
 */
package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.MainActivity;

/**
 * Aviso de caducidad de la sesión. Se lanza con startActivityForResult (WebViewManager.expiresRequestCode)
 * y los segundos que quedan en EXTRA_SECONDS.
 * Aceptar renueva la sesión (RESULT_OK); cancelar, o que se acabe el tiempo, la deja caducar (RESULT_CANCELED).
 */
public class AlertDialogCaducidadCookie extends Activity {

    // Segundos que quedan hasta que caduque la sesión
    public static final String EXTRA_SECONDS = "EXTRA_SECONDS";

    // true cuando la actividad llamante ya ha tratado la respuesta del aviso
    public static boolean handled = false;

    /**
     * Kept in a field so onDestroy can cancel it; otherwise ticks could still reach a finished
     * activity.
     */
    private CountDownTimer countDown;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.alert_dialog_caducidad_cookie);
        setTitle(R.string.aviso_sesion_titulo);
        // Touching outside does not dismiss it, so the only exits are the two buttons, the timer
        // or Back, which also gives RESULT_CANCELED.
        setFinishOnTouchOutside(false);
        // Cleared on every creation, so a previous alert's handled state does not carry over to
        // this one.
        handled = false;

        // A missing extra gives 0, so the timer finishes almost at once with RESULT_CANCELED.
        int seconds = getIntent().getIntExtra(EXTRA_SECONDS, 0);
        messageText = (TextView) findViewById(R.id.aviso_sesion_texto);
        showRemaining(seconds);

        Button renewButton = (Button) findViewById(R.id.aviso_sesion_renovar);
        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renovar la sesión
                setResult(RESULT_OK);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.aviso_sesion_cancelar);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dejar que caduque
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Cuenta atrás: al llegar a cero la sesión ha caducado
        countDown = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 29,998 ms left shows 29, so the first tick
                // already shows one less than the starting value.
                showRemaining((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Running out of time gives the same result as the cancel button.
                setResult(RESULT_CANCELED);
                finish();
            }
        }.start();
    }

    private void showRemaining(int seconds) {

        messageText.setText(getString(R.string.aviso_sesion_mensaje, seconds));
    }

    @Override
    protected void onDestroy() {

        // Cancelling stops further onTick and onFinish calls once the activity is gone.
        if (countDown != null)
            countDown.cancel();
        super.onDestroy();
    }

    /**
     * Deja el aviso listo para el siguiente preSessionExpires.
     */
    public static void resetAlert() {

        WebViewManager.WebAppInterface.pAdviceTimeOutFinish = true;
        WebViewManager.WebAppInterface.inPreSessionExpires = false;
        WebViewManager.WebAppInterface.alertActivityLanzado = false;
        MainActivity.cookieAlertShown = false;
    }
}
