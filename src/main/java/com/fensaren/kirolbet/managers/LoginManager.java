/*
 * Logs a user in against the server and routes them to the next screen based on the reply. The
 * constructor stores the credentials and immediately posts them. When offline or after any HTTP
 * failure, it reopens LoginActivity with an error message. On a 200 reply, parseLoginResponse
 * copies the JSON into static fields and BetTotals. handleLoginResult then saves flags, user name,
 * balance and token seed through one shared editor, and switches on loginCode to open
 * MainActivity, LoginActivity, AvisoLoginUnico or Welcome. The public static fields hold the
 * outcome of the most recent login, and every new instance overwrites them.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.bonuses.BonusCounter;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.AvisoLoginUnico;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.crypto.Encryptor;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class LoginManager {

	/**
	 * Static, so all instances and the static fields share the context of the most recent
	 * constructor call.
	 */
	private static Context context;
	private boolean active = true;
	private SharedPreferences preferences;
	private boolean rememberMe;
	private String password;
	/**
	 * One editor, taken from LoginActivity.preferences, serves every write. Values staged by
	 * saveAutoLogin, markLoggedOnce and subscribeUserChannel reach storage only at a later commit
	 * on this same editor.
	 */
	private SharedPreferences.Editor editor;
	private Activity activity;
	public static String userName;
	/**
	 * Set by parseLoginResponse. handleLoginResult handles codes 0 to 6, and any other value leads
	 * to no navigation at all.
	 */
	public static int loginCode;
	/**
	 * Passed to LoginActivity as the mensajeError extra, and ensureLoginTitle replaces it with a
	 * default title when empty. Because it is static, a failure before any reply shows whatever an
	 * earlier login left here.
	 */
	public static String loginMessage;
	public static String sessionId;
	public static String aspxAuth;
	public static String loginAttempts;
	/**
	 * "1" means logged in. It comes from optString, so after a parse it is "" rather than null
	 * when the key is missing.
	 */
	public static String isLogged;
	private String redirectUrl;
	private boolean redirectToIndex;
	private String autoLogin;
	private String customerCode;
	private String companyCode;
	public static String totalBalance;
	private String tokenSeed;
	public static JSONObject loginResponse;

	/**
	 * EstadoUsuario from ValidationResult. Case 1 of handleLoginResult admits the user only when
	 * this is 3.
	 */
	private int userState;
	/**
	 * Taken from AceptacionesPendientes and read only for loginCode 2, where either flag enables
	 * loading the account data and subscribing to the channel.
	 */
	private boolean privacyAccepted;
	private boolean contractAccepted;
	private int bonusCount;

	/**
	 * Reads preferences from LoginActivity's static field, so that field must be set before
	 * construction. The login starts as soon as the fields are assigned.
	 */
	public LoginManager(Context context, Activity activity, boolean rememberMe, String user, String pwd, boolean redirectToIndex) {
		LoginManager.context = context;
		this.preferences = LoginActivity.preferences;
		this.rememberMe = rememberMe;
		this.editor = this.preferences.edit();
		this.activity = activity;
		LoginManager.userName = user;
		this.password = pwd;
		this.redirectToIndex = redirectToIndex;
		attemptLogin();
	}

	private void attemptLogin() {
		if (NetworkHelper.isConnected(context)) {
			performLogin();
		} else {
			onLoginFailed();
		}
	}

	private void performLogin() {
		final String loginUrl = context.getString(R.string.linkPeticionLogin);
		// replaceDefaultLanguage runs twice: first on the configured path, then on the
		// host-plus-path URL.
		final String fullUrl = LocaleManager.replaceDefaultLanguage(PrefsHelper.getHost(context) + LocaleManager.replaceDefaultLanguage(loginUrl, context), context);
		// The request is built only to supply headers and a body. The actual post goes through
		// HttpRequestSender.postEntityAndReset to the same URL.
		final HttpUriRequest req = buildLoginRequest(fullUrl);
		final Header[] headers = req.getAllHeaders();
		HttpEntity entity = getRequestEntity(req);
		// Both onFailure overloads, for string and for JSON error bodies, end in onLoginFailed.
		HttpRequestSender.postEntityAndReset(context, headers, fullUrl, entity, new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppLog.debug("sus", "Status Code =>" + statusCode);
				onLoginResponse(statusCode, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				AppLog.debug("sus", "StatusCode =>" + statusCode + " Response =>" + throwable);
				onLoginFailed();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				onLoginFailed();
			}

        });
	}

	/**
	 * The cast holds only when RequestBuilder returns an entity-carrying request, as it must for
	 * the POST built below.
	 */
	private HttpEntity getRequestEntity(HttpUriRequest req) {
		return ((HttpEntityEnclosingRequestBase) req).getEntity();
	}

	/**
	 * Closes the calling activity and any loading dialog, then reopens LoginActivity with
	 * loginMessage and shows a toast.
	 */
	private void onLoginFailed() {
		activity.finish();
		ensureLoginTitle();
		/* close progress dialog */
		if (AlertDialogLoading.instance != null) {
			AlertDialogLoading.instance.finish();
		}
		startLoginWithExtra("mensajeError", loginMessage);
		showToast(LoginManager.context.getString(R.string.loginNoPosible));
	}

	private void ensureLoginTitle() {
		if (loginMessage == null || loginMessage.equals("")) {
			loginMessage = context.getString(R.string.tituloAlertLogin);
		}
	}

	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/* parse response and perform login action */
	protected void onLoginResponse(int statusCode, JSONObject response) {
		// Parsing must come before handling, because handleLoginResult reads the fields that
		// parseLoginResponse sets. A non-200 success is ignored and leaves the current screen as
		// it is.
		if (statusCode == 200) {
			parseLoginResponse(response);
			handleLoginResult(response);
		}
	}

	private void handleLoginResult(JSONObject loginResponse) {
		// Any value other than "1", including "" when the key is missing, stores "0".
		if (this.autoLogin.equals("1")) {
			saveAutoLogin("1");
		} else {
			saveAutoLogin("0");
		}

		// Saves the autologin flag before any branch runs.
		editor.commit();

		// Credentials, balance and seed are stored whenever isLogged is "1", whatever the
		// loginCode.
		if (isLogged.equals("1")) {
			saveUserCredentials();
			saveBalance();
			saveSeed();
		}

		switch (loginCode) {
            // Codes 0, 2 and 6 are treated as accepted logins. Remember-me is applied only when
            // the server returned autologin "1".
            case 0:
            case 2:
            case 6:
                if (this.autoLogin.equals("1")) {
                    saveRememberMe();
                }

                // redirectUrl becomes LoginActivity.currentUrl unless redirectToIndex is set, in
                // which case it becomes host plus the index link. When neither branch runs, it
                // keeps the host plus response url set during parsing.
                if (LoginActivity.currentUrl != null && !redirectToIndex) {
                    redirectUrl = LoginActivity.currentUrl;
                } else if (redirectToIndex) {
                    redirectUrl = PrefsHelper.getHost(context) + context.getString(R.string.linkIndex);
                }

				/* mark that the user has logged in at least once */
                markLoggedOnce();
				/* subscribe to channel */
                if (loginCode == 0) {
                    subscribeUserChannel();
                }
                else if (loginCode == 2) {
                    if (privacyAccepted || contractAccepted) {
                        subscribeUserChannel();
                    }
                }

                // Saves the logged-once flag and the channel name staged by subscribeUserChannel.
                editor.commit();
                // Kept in the static field before MainActivity is started.
                LoginManager.loginResponse = loginResponse;
                if ("juegging".contains("lite")) {
                    this.loginWithCookies();
                } else if (LoginActivity.usingFallbackWebView) {
                    startMainWithExtra("URL_EXTRA", context.getString(R.string.linkIndex));
                    LoginActivity.usingFallbackWebView = false;
                } else {
                    startMainWithExtra("URL_EXTRA", "LOGEADO");
                }
                break;
            case 1:
                // Code 1 closes the current activity. It opens MainActivity only when
                // EstadoUsuario is 3, and otherwise returns to the login screen with the server
                // message.
                activity.finish();
                if (this.userState == 3) {
                    LoginManager.loginResponse = loginResponse;
                    startMainWithExtra("URL_EXTRA", "LOGEADO");
                } else {
                    startLoginWithExtra("mensajeError", loginMessage);
                }
                break;
            /* Login rejected */
            case 3:
                showLoginError();
                break;
            case 4:
                // Code 4 opens MainActivity without closing the current activity and without the
                // code-0 steps.
                LoginManager.loginResponse = loginResponse;
                startMainWithExtra("URL_EXTRA", "LOGEADO");
                break;
            case 5:
                // When the config_comunidades resource is "1", code 5 opens AvisoLoginUnico with
                // the user, password, company code and hacerLogin=true. Otherwise it is handled as
                // a rejection.
                if (context.getString(R.string.config_comunidades).equals("1")) {
                    activity.finish();
                    Intent avisoLoginUnico = new Intent(context, AvisoLoginUnico.class);
                    avisoLoginUnico.putExtra("user", userName);
                    avisoLoginUnico.putExtra("password", password);
                    avisoLoginUnico.putExtra("codEmpresa", companyCode);
                    avisoLoginUnico.putExtra("hacerLogin", true);
                    context.startActivity(avisoLoginUnico);
                } else {
                    showLoginError();
                }
                break;
        }
	}


	/**
	 * Same steps as onLoginFailed, without closing the loading dialog.
	 */
	private void showLoginError() {
		activity.finish();
		ensureLoginTitle();
		startLoginWithExtra("mensajeError", loginMessage);
		showToast(context.getString(R.string.loginNoPosible));
	}

	private void subscribeUserChannel() {
		// The channel name is "u" + communityId + "-" + customerCode; for example, community 7 and
		// customer 123 give u7-123. A different stored channel is unsubscribed first. The current
		// one is then subscribed and staged in the editor, and handleLoginResult commits it later.
		// Nothing happens when customerCode is null or empty.
		if (this.customerCode != null && !this.customerCode.equals("")) {
			String oldChannel = preferences.getString("canalIdUsuario", "");
			SubscriptionManager sm = new SubscriptionManager(context);
			ArrayList<String> canales = new ArrayList<String>();
			String currentChannel = "u" + PrefsHelper.getCommunityId(context) + "-" + this.customerCode;
			if (!oldChannel.equals("")) {
				if (!(currentChannel.equals(oldChannel))) {
					canales.add(oldChannel);
					String urlUnsub = context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_desuscribir_de_canal_GCM);
					sm.sendChannelsRequest(canales, urlUnsub, false, false);
				}
			}
			canales.clear();
			canales.add(currentChannel);
			String urlSubscribe = context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_suscribir_a_canal_GCM);
			sm.sendChannelsRequest(canales, urlSubscribe, false, false);
			editor.putString("canalIdUsuario", currentChannel);
		}
	}

	private void startMainWithExtra(String extraName, String extraValue) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(extraName, extraValue);
		context.startActivity(intent);
	}

	private void startLoginWithExtra(String extraName, String extraValue) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(extraName, extraValue);
		context.startActivity(intent);
	}

	private void startWelcomeWithExtra(String extraName, boolean extraValue) {
		Intent intent = new Intent(context, Welcome.class);
		intent.putExtra(extraName, extraValue);
		context.startActivity(intent);
	}

	private void markLoggedOnce() {
		editor.putInt("usuarioLogeadoAlgunaVez", 1);
	}

	private void saveRememberMe() {
		// The encrypted password is stored only when remember-me was ticked. The recordarme flag
		// is written either way.
		if (this.rememberMe) {
			editor.putString("recordarme", "1");
			this.savePassword();
		} else {
			editor.putString("recordarme", "0");
		}
		editor.commit();
	}

	/**
	 * Must run before handleLoginResult. Results go into instance fields, the static fields and
	 * BetTotals.
	 */
	private void parseLoginResponse(JSONObject response) {
		// redirectUrl starts as the host and ends as host plus the response url. opt returns null
		// for a missing url, and the concatenation then appends the text "null".
		redirectUrl = PrefsHelper.getHost(context);
		String redirectUrlFromResponse = (String) response.opt("url");
		sessionId = response.optString("sessionId");
		aspxAuth = response.optString("aspxAuth");
		isLogged = response.optString("isLogged");
		companyCode = response.optString("codEmpresa");
		// optInt gives 0 when loginCode is missing, which sends the reply down the code-0 path.
		loginCode = response.optInt("loginCode");
		loginAttempts = response.optString("numeroIntentosLogin");
		loginMessage = response.optString("loginMessage");
		autoLogin = response.optString("autoLogin");
		JSONObject loginResult = response.optJSONObject("loginResult");
		tokenSeed = response.optString("tokenSeed");

		if (loginCode == 0) {
			// Code 0 needs loginResult with ValidationResult, DatosBasicos and DatosCuenta.Saldos
			// present, because each object is dereferenced without a null check.
			userState = loginResult.optJSONObject("ValidationResult").optInt("EstadoUsuario");
			customerCode = loginResult.optJSONObject("DatosBasicos").optString("CodCli");
			JSONObject datosCuenta = loginResult.optJSONObject("DatosCuenta");
			userName = datosCuenta.optString("UserName");
			JSONObject balances = datosCuenta.optJSONObject("Saldos");
			totalBalance = balances.optString("SaldoTotal");
			// optDouble gives NaN for a missing amount. The bonus wallet amounts are set only when
			// CarterasSaldosBonos exists.
			BetTotals.setDepositBalance(balances.optDouble("SaldoDeposito"));
			BetTotals.setWinningsBalance(balances.optDouble("SaldoPremios"));
			JSONObject bonusBalances = balances.optJSONObject("CarterasSaldosBonos");
			if (bonusBalances != null) {
				BetTotals.setBetBonus(bonusBalances.optDouble("Apuesta"));
				BetTotals.setCasinoBonus(bonusBalances.optDouble("Casino"));
				BetTotals.setSlotsBonus(bonusBalances.optDouble("Slots"));
			}
			// The bonus count from InfoPromos is saved to preferences right away, ahead of the
			// other account data.
			bonusCount = BonusCounter.countBonuses(datosCuenta.optJSONArray("InfoPromos"));
			saveBonusCount();
		} else if (loginCode == 1) {
			userState = loginResult.optJSONObject("ValidationResult").optInt("EstadoUsuario");
		} else if (loginCode == 2) {
			userState = loginResult.optJSONObject("ValidationResult").optInt("EstadoUsuario");
			JSONObject pendingAcceptances = loginResult.optJSONObject("AceptacionesPendientes");
			JSONObject datosBasicos = loginResult.optJSONObject("DatosBasicos");
			if (pendingAcceptances != null && pendingAcceptances != null) {
				privacyAccepted = pendingAcceptances.optBoolean("PoliticaPrivacidad");
				contractAccepted = pendingAcceptances.optBoolean("Contrato");
				// For code 2, account data and balances are loaded only when a pending acceptance
				// came back true. Otherwise customerCode, userName and totalBalance keep their
				// previous values.
				if (privacyAccepted || contractAccepted) {
					customerCode = datosBasicos.optString("CodCli");
					JSONObject datosCuenta = loginResult.optJSONObject("DatosCuenta");
					userName = datosCuenta.optString("UserName");
					JSONObject balances = datosCuenta.optJSONObject("Saldos");
					totalBalance = balances.optString("SaldoTotal");
					BetTotals.setDepositBalance(balances.optDouble("SaldoDeposito"));
					BetTotals.setWinningsBalance(balances.optDouble("SaldoPremios"));
					JSONObject bonusBalances = balances.optJSONObject("CarterasSaldosBonos");
					if (bonusBalances != null) {
						BetTotals.setBetBonus(bonusBalances.optDouble("Apuesta"));
						BetTotals.setCasinoBonus(bonusBalances.optDouble("Casino"));
						BetTotals.setSlotsBonus(bonusBalances.optDouble("Slots"));
					}
				}
			}
		}
		redirectUrl += redirectUrlFromResponse;
	}

	private void saveUserCredentials() {
		// The user name is stored under two keys, usr and WebViewManager.userIdKey.
		editor.putString("usr", userName);
		editor.putString(WebViewManager.userIdKey, userName);
		editor.commit();
	}

	private void saveBalance() {
		AppLog.debug("saldo", "saldoGuardado => " + totalBalance);
		editor.putString("saldo", totalBalance);
		editor.commit();
	}

	private void saveSeed() {
		AppLog.debug("openExternal", "Login >> seed stored");
		editor.putString("seed", this.tokenSeed);
		editor.commit();
	}

	/**
	 * Encryption errors are only logged, leaving any earlier pwd value in place.
	 */
	private void savePassword() {
		String encryptedPass;
		try {
			encryptedPass = Encryptor.encrypt(password);
			editor.putString("pwd", encryptedPass);
			editor.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	private void saveBonusCount() {
		editor.putInt("bonosDisponibles", this.bonusCount);
		editor.commit();
	}

	/**
	 * Only stages the value; handleLoginResult commits it right after.
	 */
	private void saveAutoLogin(String valor) {
		if (valor.equals("1")) {
			editor.putString("autologin", "1");
		} else {
			editor.putString("autologin", "0");
		}
	}

	/**
	 * Credentials are passed as params with a null body (see fillLoginParams). If RequestBuilder
	 * throws, the method returns null.
	 */
	private HttpUriRequest buildLoginRequest(String url) {
		Map<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();
		fillLoginParams(params);
		HttpUriRequest request = null;
		try {
			request = RequestBuilder.build(url, headers, "POST", params, null,
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
					RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
		} catch (HttpException e) {
			e.printStackTrace();
		}

		return request;
	}

	private String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	/**
	 * Sent as string properties of the JSON entity; the body argument to build is null.
	 */
	private void fillLoginParams(Map<String, String> entity) {
		entity.put("RedirectUrl", "loginApp");
		entity.put("IsMobile", "True");
		entity.put("Username", userName);
		entity.put("Password", password);
		entity.put("TipoSaldoLogin", BalanceTypeResolver.getLoginBalanceType());
		entity.put("IdDevice", getDeviceId());
	}

	/**
	 * Copies the session ID and auth value from the reply into the WebView cookie store for the
	 * host. It then records the user in SubscriptionTable and opens Welcome with DESDE_LOGIN set.
	 */
	private void loginWithCookies() {
		preferences.edit().putString(WebViewManager.userIdKey, userName);
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		cookieSyncManager.sync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager webviewCookieManager = CookieManager.getInstance();
		// Blocks the calling thread for 3 s when Welcome.apiLevel is 11 or below, before any
		// cookie is set.
		if (Welcome.apiLevel <= Build.VERSION_CODES.HONEYCOMB) {
			SystemClock.sleep(3000);
		}
		webviewCookieManager.setCookie(PrefsHelper.getHost(context), "ASP.NET_SessionId=" + sessionId);
		AppLog.debug("ASPXAUTHCookie", "Seteando Cookie ASPXAUTH =>" + PrefsHelper.getHost(context));
		webviewCookieManager.setCookie(PrefsHelper.getHost(context), ".ASPXAUTH=" + aspxAuth);
		// The database is opened just before the single saveUser call and closed right after it.
		SubscriptionTable subscriptionTable = SubscriptionTable.getInstance(new Object[]{context});
		SubscriptionTable.openDatabase();
		subscriptionTable.saveUser(userName);
		SubscriptionTable.closeDatabase();
		startWelcomeWithExtra("DESDE_LOGIN", true);
	}
}
