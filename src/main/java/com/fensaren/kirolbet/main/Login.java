/*
 * Login screen. It attaches the shared WebViewManager web view and loads the stored host plus the
 * login path. The static loginVisible is true from onCreate until onStop. Analytics run between
 * onStart and onStop, and the screen finishes itself whenever it stops.
 */
package com.fensaren.kirolbet.main;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

public class Login extends android.support.v7.app.AppCompatActivity {

    public static boolean loginVisible;

    private BroadcastReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.top_actionbar_custom_login);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        Login.loginVisible = true;

        // attach is called before the static webView is used to load the page.
        WebViewManager.INSTANCE.attach(this);
        String homeLink = PrefsHelper.getHost(this);
        WebViewManager.webView.loadUrl(homeLink + getString(R.string.linkLogin));
    }

    @Override
    public void onStart() {
        super.onStart();
        logScreenView();
    }

    private void logScreenView() {
        AnalyticsTracker.trackScreen(this, "Login");
        AnalyticsTracker.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
        // Finishing on every stop means the screen never returns from the back stack, and
        // loginVisible is cleared once it stops.
        finish();
        Login.loginVisible = false;
    }

    @Override
    public void onBackPressed() {
       // super is not called, so back opens Welcome instead of closing this screen. The screen
       // then finishes in onStop once Welcome covers it.
       startActivity(new Intent(this, Welcome.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is never registered here, so only unregister one that exists
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }
}
