/*
 * Empties the shared WebView's cache and the app's cache directory, shows a confirmation toast,
 * reloads the live page from the saved host in that WebView, and closes. clearAppCache is static
 * and only needs a Context. It does nothing at all while WebViewManager.webView is null, so in
 * that case the cache directory is left untouched as well. If the activity is brought back after
 * finishing, onRestart opens MainActivity instead.
 */
package com.fensaren.kirolbet.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;

/*
 * Borra la cache embebida del WebViewManager.
 */

public class LimpiarCacheActivity extends Activity {

    private String
            baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_limpiar_cache);

        // Obtenemos la url base a cargar
        baseUrl = PrefsHelper.getHost(this);

        clearAppCache(this);
        // The toast is shown whatever clearAppCache actually did.
        Toast.makeText(this, getString(R.string.cache_eliminada), Toast.LENGTH_SHORT).show();

        // Reloads the live page in the shared WebView, when there is one, so its content is
        // fetched again after the cache was emptied.
        String url = LocaleManager.replaceDefaultLanguage(getString(R.string.linkLive), this);
        if (WebViewManager.webView != null)
            WebViewManager.webView.loadUrl(baseUrl + url);

        // The activity finishes in onCreate, so the user only sees the toast and the reloaded
        // page.
        finish();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startActivity(new Intent(getBaseContext(), MainActivity.class));
    }

    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(this, "LimpiarCache");
        AnalyticsTracker.activityStart(this);
    }

    public void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
    }

    public static void clearAppCache(Context context) {

        if (WebViewManager.webView != null) {

            // Passing true also removes disk files, not just in-memory cache.
            WebViewManager.webView.clearCache(true);	// Vaciar cache
            File dir = context.getCacheDir();

            if (dir != null && dir.isDirectory()) {

                File[] children = dir.listFiles();
                // listFiles returns null on an I/O error, so the loop is skipped instead of
                // throwing.
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        // Only top-level entries are removed. File.delete fails on a non-empty
                        // subdirectory, and its result is ignored, so such folders remain.
                        children[i].delete();
                    }
                }

            }

        }

    }

}
