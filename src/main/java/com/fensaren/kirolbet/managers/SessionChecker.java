/*
 * Two independent session checks: a stored user id in preferences, and a login cookie for the
 * stored host. One can be true while the other is false.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;

import com.fensaren.kirolbet.web.WebViewManager;

public class SessionChecker {


    public static boolean hasStoredSession(Context context){
        // A missing or empty stored user id means there is no stored session.
        String userLoggedId=PrefsHelper.getPrefs(context).getString(WebViewManager.userIdKey,"");
        if(userLoggedId.equals("")){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Whether the web session is live: the login cookie (.ASPXAUTH) is set for the stored host.
     */
    public static boolean isLoggedIn(Context context){
        // Only the cookie's presence counts; its value and expiry are not checked here.
        return WebViewManager.getCookieValue(PrefsHelper.getHost(context), ".ASPXAUTH") != null;
    }


}
