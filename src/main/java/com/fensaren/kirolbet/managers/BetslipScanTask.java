/*
 * Starts a barcode scan and, for each scanned code, checks it against the server and passes the
 * answer to the page in the shared WebView. The constructor shows a toast and records whether the
 * WebView is on the pocket site. doInBackground validates the code and, off the pocket site, posts
 * it to the betslip query endpoint, and onPostExecute routes the raw response. On the pocket site
 * with pocket configuration on, a valid code goes to BetslipQuery. Otherwise the response is
 * parsed and handed to window.apiApp.checkBoleto, and under pocket configuration it is also turned
 * into a ticket JSON and saved by BoletosSaveTask.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.CaptureInAnyOrientation;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetslipScanTask extends AsyncTask {

    private final String code;
    private final String format;
    private final String companyCode;
    private final Context context;
    /**
     * Set in the background step and read in onPostExecute to choose between BetslipQuery and the
     * error toast.
     */
    private Boolean isCodeValid;
    /**
     * Set when the request throws. parseResponse then shows the scan error even if partial text
     * was read.
     */
    private Boolean hadError = false;
    private final Boolean isPocketSite;
    private final Boolean pocketConfig;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchBetslipIfValid();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((StringBuilder) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }

    /**
     * Must be constructed where Toasts and WebView.getUrl may be called, normally the main thread,
     * since both run here.
     */
    public BetslipScanTask(String code, String format, String companyCode, Context context) {
        this.code = code;
        this.format = format;
        this.companyCode = companyCode;
        this.context = context;
        this.pocketConfig = context.getString(R.string.config_kirolpocket).equals("1");

        showCheckingToast();

        isPocketSite = isPocketSite();
    }

    /**
     * A null URL gives false. Only the URL is lowercased, so the pocket name resource matches only
     * if it is lowercase itself.
     */
    private boolean isPocketSite() {
        String currentURL = WebViewManager.webView.getUrl();
        return (WebViewManager.webView.getUrl() != null) && currentURL.toLowerCase().contains(context.getString(R.string.kp_nombre_pocket));
    }

    protected StringBuilder fetchBetslipIfValid(String... params) {
        // Only CODE_128 codes of 23 or 25 characters pass; a 24-character CODE_128 code, or a
        // 25-character code in another format, is invalid. For an invalid code or on the pocket
        // site, no request is made and null is returned.
        isCodeValid = (code.length() == 25 || code.length() == 23) && format.equals("CODE_128");
        return isCodeValid && !isPocketSite ? requestBetslip(code) : null;
    }

    /**
     * Posts the code, company code and JSON/app flags together with the device's ANDROID_ID and
     * saved language. The body is read line by line into one string without line breaks. On any
     * exception hadError is set and the builder is returned as it stands: null if the failure came
     * before reading began, possibly partial otherwise.
     */
    private StringBuilder requestBetslip(String code) {
        HashMap<String, String> headerParams = new HashMap();
        StringBuilder stringBuilder = null;
        BufferedReader reader = null;
        String baseUrl = PrefsHelper.getHost(context);
        String path = context.getString(R.string.link_consulta_boleto);
        // Host and path are joined with no separator, so one of them must supply the slash.
        String url = String.format("%s%s", baseUrl, path);

        Map<String, String> params = new HashMap();

        params.put("codBoleto", code);
        params.put("codEmp", companyCode);
        params.put("isJson", "true");
        params.put("isApp", "true");

        try {
            InputStream content = RequestBuilder.send(url, headerParams, "POST", params, null,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context), context
            )
                    .getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
            stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                AppLog.log("escaner", "InputStream" + line);
            }

        } catch (Exception e) {
            hadError = true;
            e.printStackTrace();
        } finally {
            // Closing the reader closes the response stream under it, read to the end or not.
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuilder;
    }

    /**
     * Wraps the code in a one-element list for BetslipQuery, which is created and not kept.
     */
    private void showScannedCode(String code) {
        final ArrayList<String> data = new ArrayList<>();
        data.add(code);
        new BetslipQuery(context, data, false, true);
    }

    protected void handleResult(StringBuilder result) {
        super.onPostExecute(result);
        // A null result arrives here when the WebView is on the pocket site but pocket
        // configuration is off, since no request was made. parseResponse then shows the scan
        // error.
        if (!pocketConfig || !isPocketSite) {
            //Kirol
            parseResponse(result);
        } else {
            //kirolPocket
            if (isCodeValid) {
                // No request was made on the pocket site, so only the local length and format
                // check decides.
                showScannedCode(code);
            } else {
                showScanError();
            }
        }
    }

    protected void reportProgress(Integer... values) {
    }

    private void showScanError() {
        Toast.makeText(context, context.getString(R.string.scan_error), Toast.LENGTH_LONG).show();
        // In the lite version, a failed scan also closes the current activity.
        if (MainActivity.isLiteVersion) {
            MainActivity.currentActivity.finish();
        }
    }

    private void showCheckingToast() {
        Toast.makeText(context, context.getString(R.string.comprobandoBoleto), Toast.LENGTH_SHORT).show();
    }

    /**
     * Launches the ZXing capture screen for one-dimensional formats on camera 0, without a beep
     * and free to rotate. The result is delivered to the given activity's onActivityResult.
     */
    public static void startScan(Activity activity) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        scanIntegrator.setPrompt(activity.getString(R.string.scan_msg_default_status));
        scanIntegrator.setCameraId(0);
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.setCaptureActivity(CaptureInAnyOrientation.class);
        scanIntegrator.initiateScan();
    }

    private void parseResponse(StringBuilder result) {
        // A null result or a request error shows the scan error instead of calling the page.
        if (result != null && !result.equals("") && !hadError) {
            try {
                JSONObject response = new JSONObject(result.toString());
                Boolean isValid = response.optBoolean("IsValid");
                JSONObject betslipLotos = response.optJSONObject("RdoConsultaBoletoLotos");
                Boolean allowCollect = response.optBoolean("CobroBoletoPermitido");
                // A response carrying RdoConsultaBoletoLotos is never saved locally, but it still
                // goes to the page below.
                if (betslipLotos == null) {
                    JSONObject betslip = response.optJSONObject("RdoConsultaBoleto");
                    if (isValid) {
                        JSONObject data = betslip.optJSONObject("datos");
                        // The scanned code is written into datos because buildTicketJson takes the
                        // ticket id from CodBoleto.
                        data.put("CodBoleto", code);

                        if (pocketConfig) {
                            //Kirolpocket
                            JSONObject boleto = buildTicketJson(data, allowCollect);
                            new BoletosSaveTask(context, boleto, true).execute(new URL[0]);
                        }
                    }
                }

                // JSONObject.toString yields a JSON literal, which is spliced in as a JavaScript
                // object argument. This runs for valid and invalid responses alike, after any save
                // has been queued.
                String javascript = "javascript:window.apiApp.checkBoleto(" + response + ")";
                WebViewManager.webView.loadUrl(javascript);

            } catch (JSONException e) {
                // Malformed JSON shows the scan error and skips the page call.
                showScanError();
                e.printStackTrace();
            }
        } else {
            showScanError();
        }
    }

    /**
     * Maps server keys to the keys BetslipLimits reads ("datos", "estado", "sitCob",
     * "fechaCierre", "lineas", "id"). A missing numeric field gives 0, for optDouble as for optInt
     * (a NaN would make put throw and leave the ticket without "datos").
     */
    public static JSONObject buildTicketJson(JSONObject json_data, Boolean cobroPermitido) {
        JSONObject ticket = new JSONObject();
        JSONObject ticketData = new JSONObject();

        // Without EstadoPayout in the server data, every payout field on the ticket and its lines
        // is written as 0 instead of being read.
        boolean containPayoutData = json_data.has("EstadoPayout");

        try {
            ticketData.put("codBol", json_data.optString("Codigo")); // Codigo
            ticketData.put("cuota", json_data.optDouble("Cuota", 0)); // Cuota
            ticketData.put("eliminado", json_data.optBoolean("Eliminado")); // Eliminado
            ticketData.put("fecha", json_data.optString("FechaHora")); // FechaHora
            ticketData.put("hora", json_data.optInt("Hora")); // Hora
            ticketData.put("importe", json_data.optInt("Importe")); // Importe
            ticketData.put("numLineas", json_data.optInt("NumApuestas")); // NumApuestas
            ticketData.put("premio", json_data.optDouble("Premio", 0));
            // Stored as text, but checkLimits parses it with Integer.parseInt to pick a handler,
            // so SitPremio must be numeric.
            ticketData.put("estado", json_data.optString("SitPremio")); // SitPremio
            ticketData.put("sitCob", json_data.optInt("SitCobro")); // SitCobro
            ticketData.put("tipoApuesta", json_data.optInt("Tipo")); // Tipo
            ticketData.put("fechaCierre", json_data.optString("FechaCierre")); // FechaCierre

            if (!containPayoutData) {
                ticketData.put("EstadoPayout", 0); // EstadoPayout
                ticketData.put("PremioPayout", 0); // PremioPayout
                ticketData.put("CuotaPayout", 0); // CuotaPayout
            } else {
                ticketData.put("EstadoPayout", json_data.optInt("EstadoPayout")); // EstadoPayout
                ticketData.put("PremioPayout", json_data.optDouble("PremioPayout", 0)); // PremioPayout
                ticketData.put("CuotaPayout", json_data.optDouble("CuotaPayout", 0)); // CuotaPayout
            }


            // Lineas is required. If it is absent, getJSONArray throws before anything is put on
            // ticket, so an empty object is returned.
            JSONArray lineasScan = json_data.getJSONArray("Lineas"); // lineas
            JSONArray lineasToAdd = new JSONArray();
            for (int m = 0; m < lineasScan.length(); ++m) {
                JSONObject lineasObject = lineasScan.getJSONObject(m);
                JSONObject lineasNewObject = new JSONObject();

                lineasNewObject.put("codEve", lineasObject.optInt("CodEve")); // CodEve
                lineasNewObject.put("descEve", lineasObject.optString("DescEve")); // DescEve
                lineasNewObject.put("cuota", lineasObject.optDouble("Cuota", 0)); // Cuota
                lineasNewObject.put("estadoLinea", lineasObject.optInt("CodSit")); // CodSit
                lineasNewObject.put("codMod", lineasObject.optInt("CodMod")); // CodMod
                lineasNewObject.put("codPro", lineasObject.optInt("CodPro")); // CodPro
                lineasNewObject.put("codCat", lineasObject.optInt("codCat")); // codCat
                lineasNewObject.put("tipoPro", lineasObject.optString("TipoPro")); // TipoPro
                lineasNewObject.put("descPro", lineasObject.optString("DescPro")); // DescPro
                lineasNewObject.put("descMod", lineasObject.optString("DescMod")); // DescMod
                lineasNewObject.put("codLinea", lineasObject.optInt("CodLinea")); // CodLinea
                lineasNewObject.put("resultado", lineasObject.optString("Resultados")); // Resultados
                lineasNewObject.put("inicioEvento", lineasObject.optString("inicioEvento")); // inicioEvento
                lineasNewObject.put("idEquipoLocal", lineasObject.optString("idEquipoLocal")); // idEquipoLocal
                lineasNewObject.put("idEquipoVisitante", lineasObject.optString("idEquipoVisitante")); // idEquipoVisitante
                lineasNewObject.put("codSubCat", lineasObject.optString("CodSubcat")); // CodSubcat

                if (!containPayoutData) {
                    lineasNewObject.put("PayoutPosible", 0); // PayoutPosible
                    lineasNewObject.put("PayoutRealizado", 0); // PayoutRealizado
                    lineasNewObject.put("CuotaPayout", 0); // CuotaPayout
                    lineasNewObject.put("ModalidadRelacionadaPayout", 0); // ModalidadRelacionadaPayout
                } else {
                    // With payout data these two become booleans, and without it the integer 0.
                    // BetslipLimits reads both with getString.
                    lineasNewObject.put("PayoutPosible", lineasObject.optBoolean("PayoutPosible")); // PayoutPosible
                    lineasNewObject.put("PayoutRealizado", lineasObject.optBoolean("PayoutRealizado")); // PayoutRealizado
                    lineasNewObject.put("CuotaPayout", lineasObject.optDouble("CuotaPayout", 0)); // CuotaPayout
                    lineasNewObject.put("ModalidadRelacionadaPayout", lineasObject.optInt("ModalidadRelacionadaPayout")); // ModalidadRelacionadaPayout
                }

                // Copied only when present and non-null. A missing ActionPayout makes
                // BetslipLimits fall back to a default one.
                if (!lineasObject.isNull("ActionPayout")) {
                    lineasNewObject.put("ActionPayout", lineasObject.getJSONObject("ActionPayout")); // ActionPayout
                }

                lineasToAdd.put(lineasNewObject);
            }

            ticketData.put("lineas", lineasToAdd);

            ticket.put("datos", ticketData);
            ticket.put("resultado", "1");
            ticket.put("resultadoIntegrity", "0");
            // This is the scanned code that parseResponse put under CodBoleto. An absent key gives
            // an empty id.
            ticket.put("id", json_data.optString("CodBoleto"));
            ticket.put("CobroBoletoPermitido", cobroPermitido);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ticket;
    }

}
