/*
 * Activity that receives a notification's extras and passes urlParse, idEvento and comentario on.
 * They go to MainActivity when MainActivity.currentActivity is set, and to the Welcome screen
 * otherwise.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.welcome.Welcome;

public class NotificationsOpener extends android.support.v7.app.AppCompatActivity {

    private String urlParse;
    private String eventId;
    private String comment;
    private String fromCorporate;

	static Context appContext;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		appContext = this;

        readExtras();
        if (MainActivity.currentActivity != null) openMainActivity();
        else openWelcomeActivity();
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();

        // With no extras every field stays null, and the extras forwarded below are null too.
        if (extras != null) {
            urlParse = extras.getString("urlParse");
            eventId = extras.getString("idEvento");
            comment = extras.getString("comentario");
            fromCorporate = extras.getString("desdeCorporativa");
        }
    }

    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class); 
        mainIntent.putExtra("urlParse", urlParse)
                  .putExtra("idEvento", eventId)
                  .putExtra("comentario", comment);
	    startActivity(mainIntent);
    }
    
    private void openWelcomeActivity() {
        Intent welcomeIntent = new Intent(this, Welcome.class);
        welcomeIntent.putExtra("urlParse", urlParse)
                .putExtra("idEvento", eventId)
                .putExtra("comentario", comment);
        startActivity(welcomeIntent);
    }
}
