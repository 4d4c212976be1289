/*
 * A Robolectric WebView shadow that separates loadUrl calls into page loads and scripts and keeps
 * both histories for the bridge tests that register it.
 */
package com.fensaren.kirolbet.web;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The WebView as a phone runs it: a "javascript:" URL runs in the open page and leaves the page's URL as it was
 * (Robolectric's own shadow takes it for a new page). The script is recorded as evaluated JavaScript, so
 * getLastLoadedUrl() / getUrl() tell the page, getLastEvaluatedJavascript() the last script and scripts() all of them.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

    /**
     * Grows for the life of the shadow, one entry per javascript: URL without its prefix; nothing
     * here clears it.
     */
    private final List<String> scripts = new ArrayList<>();

    public List<String> scripts() {
        // Returns the live list, so a caller holding it also sees scripts recorded later.
        return scripts;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // For "javascript:apiApp.reloadPage()" the recorded and evaluated script is
        // "apiApp.reloadPage()", the form the bridge tests compare with
        // getLastEvaluatedJavascript.
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
            evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            // Every other URL goes to Robolectric's own handling, which records it as the page
            // URL.
            super.loadUrl(url, headers);
        }
    }
}
