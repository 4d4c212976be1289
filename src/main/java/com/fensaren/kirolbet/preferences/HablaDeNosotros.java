/*
 * Builds a plain-text share message from two string resources, hands it to whatever app handles a
 * send intent, and closes itself at once. onStart and onStop report the screen to
 * AnalyticsTracker, and onRestart finishes the activity again if the user comes back to it.
 */
package com.fensaren.kirolbet.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;

public class HablaDeNosotros extends Activity {

    String
            messageText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_habla_de_nosotros);

        messageText = messageText.concat(getString(R.string.habla_de_nosotros_message));
        // The message is the promotional text, a blank line, then the download link and a trailing
        // newline, appended to the empty field.
        messageText = messageText.concat("\n\n" + getString(R.string.enlaceDescargaApp) + "\n");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // The recipient array holds one space, so the receiving app gets no usable address and the
        // user picks one.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{" "});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.nombreApp));
        i.putExtra(Intent.EXTRA_TEXT, messageText);

        startActivity(i);

        // The activity finishes right after starting the share, so it leaves no screen of its own
        // behind the chooser.
        finish();

    }

    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(this, "Habla de nosotros");
        AnalyticsTracker.activityStart(this);
    }

    public void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

}
