/*
 * Picks the login balance type code from the URL the web view shows, testing substrings in a fixed
 * order so the first match wins: "Slots" gives "11" even if "Casino" is also present, and a null
 * or unmatched URL gives "1".
 */
package com.fensaren.kirolbet.managers;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.web.WebViewManager;

/**
 * Determina el tipo de saldo al hacer login en funcion de la url actual.
 */
public class BalanceTypeResolver {
    public static String getLoginBalanceType(){
        String currentUrl = WebViewManager.WebAppInterface.location;
        if (currentUrl == null && WebViewManager.webView != null) {
            WebViewManager.webView.loadUrl("javascript:window.ANDAPPINTERFACE.getLocation(window.location.href);");
            currentUrl = WebViewManager.WebAppInterface.location;
        }

        // When the web view exists, its original URL replaces whatever the interface's location
        // gave above, so that location only counts when there is no web view.
        if(WebViewManager.webView!=null){
            currentUrl=WebViewManager.webView.getOriginalUrl();
        }

        if(currentUrl!=null && currentUrl.contains("Slots")){
            AppLog.log("TipoSaldoLogin", "=>" + 11);
            return "11";
        }

        if(currentUrl!=null && currentUrl.contains("Casino")){
            AppLog.log("TipoSaldoLogin", "=>" + 9);
            return "9";
        }

        if(currentUrl!=null && currentUrl.contains("Account")){

            AppLog.log("TipoSaldoLogin", "=>" + 0);
            return "0";
        }

        AppLog.log("TipoSaldoLogin", "=>" + 1);

        return "1";

    }
}
