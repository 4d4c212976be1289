/*
 * Asks the server whether this device's session is still logged in, and refreshes local account
 * data from the reply. The constructor loads preferences into a static field and posts the request
 * only when a network is available. A 200 reply resets BetTotals, fills the deposit, winnings and
 * bonus amounts, and stores the user name and the available bonus count. When a user name came
 * back, it also refreshes the login icon on Welcome or the balance on MainActivity. Failures are
 * only logged.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.bonuses.BonusCounter;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStatusChecker {

    private Context context;
    /**
     * Static, so every instance shares it, and each constructor replaces it.
     */
    private static SharedPreferences preferences;
    private int availableBonuses;
    public static String userIdKey = "userId";

    public LoginStatusChecker(Context context) {
        this.context = context;
        preferences = PrefsHelper.getPrefs(this.context);
        if (NetworkHelper.isConnected(this.context)) {
            checkLoginStatus();
        }
    }

    private void checkLoginStatus() {
        // Host and path are joined with a slash; unlike the image list URL, no language
        // replacement is applied.
        final String isLoggedUrl = PrefsHelper.getHost(this.context) + "/" + this.context.getString(R.string.link_is_logged_api);
        // Built only to supply headers and a JSON body for HttpRequestSender.postEntity.
        HttpUriRequest req = buildLoginStatusRequest(isLoggedUrl);
        Header[] headers = req.getAllHeaders();
        HttpEntity entity = getRequestEntity(req);
        HttpRequestSender.postEntity(this.context, headers, isLoggedUrl, entity, new com.loopj.android.http.JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppLog.debug("isLogged", "Response=>" + response + "  Status Code =>" + statusCode);
                onLoginStatusReceived(statusCode, response);
            }

            // Only the string-body failure callback is overridden here, and it just logs.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppLog.debug("isLogged", "StatusCode =>" + statusCode);
            }
        });
    }

    private HttpEntity getRequestEntity(HttpUriRequest req) {
        return ((HttpEntityEnclosingRequestBase) req).getEntity();
    }

    protected void onLoginStatusReceived(int statusCode, JSONObject response) {
        if (statusCode == 200) {
            // The totals are reset first, so values from an earlier session do not survive a reply
            // that omits some amounts.
            BetTotals.reset();
            BalanceTypeResolver.getLoginBalanceType();
            String isLogged = response.optString("isLogged");
            String username = response.optString("userName");
            // Without Saldos the amounts stay cleared; missing numeric keys inside it become NaN
            // through optDouble.
            JSONObject balances = response.optJSONObject("Saldos");
            JSONObject bonusBalances = null;
            if (balances != null) {
                BetTotals.setDepositBalance(balances.optDouble("SaldoDeposito"));
                BetTotals.setWinningsBalance(balances.optDouble("SaldoPremios"));
                bonusBalances = balances.optJSONObject("CarterasSaldosBonos");
            }
            // The name is stored even when empty. optString yields "" for a missing userName,
            // which overwrites any stored name.
            saveUserName(username);
            if (bonusBalances != null) {
                BetTotals.setBetBonus(bonusBalances.optDouble("Apuesta"));
                BetTotals.setCasinoBonus(bonusBalances.optDouble("Casino"));
                BetTotals.setSlotsBonus(bonusBalances.optDouble("Slots"));
            }
            // InfoPromos is counted whether or not the user is logged in, and the count is saved
            // right away.
            availableBonuses = BonusCounter.countBonuses(response.optJSONArray("InfoPromos"));
            saveBonusCount();
            // The UI refresh depends on a non-empty userName.
            if (!username.equals("")) {
                AppLog.debug("usuarioSaldo", "IsLogged");
                // Welcome takes priority while it is visible; otherwise the MainActivity balance
                // is refreshed.
                if (Welcome.isVisible) {
                    Welcome.updateLoginIcon();
                } else {
                    MainActivity.updateUserBalance();
                }
            }
        }
    }

    /**
     * The body is a JSON object carrying only TipoSaldoLogin. Returns null if RequestBuilder
     * throws.
     */
    private HttpUriRequest buildLoginStatusRequest(String url) {
        Map<String, String> headers = new HashMap<String, String>();
		/* session cookies sent as header in lite mode */
        if ("juegging".contains("lite")) {
            String aspxAuth = WebViewManager.getCookieValue(PrefsHelper.getHost(this.context), ".ASPXAUTH=");
            String sessionId = WebViewManager.getCookieValue(PrefsHelper.getHost(this.context), "ASP.NET_SessionId=");
            headers.put("Cookie", "ASP.NET_SessionId=" + sessionId + ";.ASPXAUTH=" + aspxAuth);
        }
        HttpUriRequest request = null;
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject jsonRequest = new JSONObject();
        addLoginType(jsonRequest);

        try {
            request = RequestBuilder.build(url, headers, "POST", params, jsonRequest,
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(this.context));
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * A JSONException is only logged, and the body then goes out without TipoSaldoLogin.
     */
    private void addLoginType(JSONObject req) {
        try {
            req.put("TipoSaldoLogin", BalanceTypeResolver.getLoginBalanceType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the name under usr and userIdKey. commit is synchronous, so both keys are on disk
     * when it returns.
     */
    public void saveUserName(String username) {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString("usr", username);
        prefsEditor.putString(userIdKey, username);
        prefsEditor.commit();
    }

    /**
     * Saves the bonus count computed in onLoginStatusReceived under the same key LoginManager
     * uses.
     */
    private void saveBonusCount() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("bonosDisponibles", this.availableBonuses);
        prefsEditor.commit();
    }

}
