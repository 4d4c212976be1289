/*
 * Gets information for one competition event off the UI thread and then records the subscription
 * and its alarms. doInBackground hands the Competition to fetchEvent. When the competition is
 * enabled, fetchEvent requests the event from the server; otherwise it reads the stored
 * subscription. onPostExecute passes the result to notifyEvent, which saves it through
 * SubscriptionManager and then schedules or cancels alarms. The subscribe field is written in the
 * background step and read in the UI step, so it carries the enabled flag between the two phases,
 * and the static context set by the constructor serves both.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.AlarmScheduler;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.notification.NotificationAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInfoTask extends
  AsyncTask<Competition, String, CompeticionInfo> {

  /**
   * Static, so every instance shares it, and the Context of the most recently constructed task is
   * the one all of them use.
   */
  static Context context;


  @Override
  protected CompeticionInfo doInBackground(Competition... params) {
    return fetchEvent(params);
  }


  protected void ignoreProgress(String... progress) {

  }


  @Override
  protected void onPostExecute(CompeticionInfo info) {
    notifyEvent(info);
  }


  /**
   * Written by fetchEvent before any other step reads it; notifyEvent, saveEvent and
   * fetchEventFromServer all depend on it.
   */
  private boolean subscribe;


  @Override
  protected void onProgressUpdate(String... values) {
    ignoreProgress(values);
  }

  /**
   * Overwritten from the stored host preference on every server fetch, so the next task picks up a
   * changed host.
   */
  private String baseUrl;


  /**
   * The Context becomes the shared static field, so a new task replaces it for any task still
   * running.
   */
  public EventInfoTask(Context c) {
    context = c;

  }


  /**
   * Only params[0] is read, so an empty call throws ArrayIndexOutOfBoundsException. The enabled
   * flag is kept in subscribe because notifyEvent and saveEvent run later and read it.
   */
  protected CompeticionInfo fetchEvent(Competition... params) {
    Competition competition = params[0];
    subscribe = competition.getEnabled();
    if (subscribe) {
      return fetchEventFromServer(competition.getName());
    } else {
      return loadEventFromStore(competition.getName());
    }

  }


  /**
   * Used for disabled competitions; notifyEvent then saves the stored record with status 0 and
   * cancels its alarms.
   */
  private CompeticionInfo loadEventFromStore(String name) {

    return new SubscriptionManager(context).loadSubscription(name);
  }


  /**
   * Runs on the UI thread after doInBackground. When the save succeeded, alarms are scheduled if
   * subscribe is true and cancelled otherwise.
   */
  protected void notifyEvent(CompeticionInfo info) {
    boolean result = saveEvent(info);
    if (result) {
        if (subscribe) {
          // Both branches build the alert from the same four fields with the same trailing true;
          // only the AlarmScheduler call differs.
          NotificationAlert alert = new NotificationAlert(info.getNombre(), info.getImagen(),
            info.getFecha(), info.getCodigo(), true);
          AlarmScheduler.scheduleAlarms(alert, context);
        } else {
          NotificationAlert alert = new NotificationAlert(info.getNombre(), info.getImagen(),
            info.getFecha(), info.getCodigo(), true);
          AlarmScheduler.cancelAlarms(alert, context);
        }

    }

  }


  /**
   * Stores the subscription with status 1 when subscribe is true and 0 otherwise. Any exception,
   * including a null info from a failed fetch, yields false, so no alarm follows.
   */
  private boolean saveEvent(CompeticionInfo info) {
    try {
      AppLog.log("infoEvento", "idEvento=> " + info.getNombre());
      AppLog.log("infoEvento", "Titulo=> " + info.getImagen());
      AppLog.log("infoEvento", "Hora=> " + info.getFecha());
      AppLog.log("infoEvento", "Competi=> " + info.getCodigo());
      AppLog.log("infoEvento", "Status=> " + subscribe);
      SubscriptionManager manager = new SubscriptionManager(context);
      manager.subscribeChannel(info.getNombre(), info.getImagen(),
        info.getFecha(), info.getCodigo(), subscribe ? 1 : 0, false, false);
      return true;
    } catch (Exception e) {
      return false;
    }


  }


  private CompeticionInfo fetchEventFromServer(String name) {
    // Empty header map, so RequestBuilder receives no extra headers from this task.
    final HashMap<String, String> cabeceras = new HashMap<String, String>();

    baseUrl = PrefsHelper.getHost(context);
    try {

      // The URL is host + "/" + the info link resource + the competition name. It is sent as a GET
      // with no body, along with the device ANDROID_ID and the saved language.
      final HttpResponse response =
        RequestBuilder.send(baseUrl
          + "/"
          + context
            .getString(R.string.link_obtener_info_evento)
          + name, cabeceras, "GET", null, null,
          Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON,
          LocaleManager.getSavedLanguage(context), context);

      // A null response makes the task yield null, which saveEvent turns into false.
      if (response == null) {
        return null;
      }

      final int status = response.getStatusLine()
        .getStatusCode();

      AppLog.log("equipos", "Status: " + status);

      final HttpEntity entity = response.getEntity();
      InputStream inputStream = entity.getContent();
      AppLog.log("equipos", "Content: " + inputStream);

      String stringResponse = null;

      // Any status other than 200 skips reading the body and falls through to return null.
      if (status == HttpStatus.SC_OK) {
        final BufferedReader reader =
          new BufferedReader(new InputStreamReader(
            inputStream, "UTF-8"));
        final StringBuilder builder = new StringBuilder();

        String read = null;

        // readLine drops line breaks, so the body is joined into one line before JSON parsing.
        while ((read = reader.readLine()) != null) {
          builder.append(read);
          AppLog.log("suscripdesdeweb",
            "InputStream" + read);
        }

        stringResponse = builder.toString();
        JSONObject resultado =
          new JSONObject(stringResponse);

        // Reached from fetchEvent only when subscribe is set, so the start time comes from
        // parseEventDate.
        Long fechaInicio =
          subscribe ? parseEventDate(resultado
            .getString("FechaHoraInicio")) : resultado
            .getLong("FechaHoraInicio");
        // The constructor gets IdEvento, DescEvento, the start time, IdCompeticion and Status in
        // that order; saveEvent later reads them back through getNombre, getImagen, getFecha and
        // getCodigo.
        CompeticionInfo infoEvento =
          new CompeticionInfo(resultado
            .getString("IdEvento"), resultado
            .getString("DescEvento"), fechaInicio,
            resultado.getString("IdCompeticion"),
            resultado.getInt("Status"));
        return infoEvento;

      }

    } catch (final HttpException e) {
      e.printStackTrace();
    } catch (final IllegalStateException e) {
      e.printStackTrace();
    } catch (final IOException e) {
      e.printStackTrace();
    } catch (final JSONException e) {
      e.printStackTrace();
    }

    return null;
  }


  /**
   * A partir de la cadena con la fecha recibida, quita la zona horaria
   * (+NNNN) y devuelve el número formado por los dígitos restantes.
   */
  private Long parseEventDate(String time) {

    // An empty string yields 0 without any parsing.
    if (!time.equals("")) {

      StringBuilder fecha = new StringBuilder();

      String cadenaFech = time;
      // The timezone is removed first so its digits don't join the number; for example
      // "18:30+0200" becomes "18:30" here and then "1830" after the next step.
      cadenaFech =
        cadenaFech.replaceAll("\\+[0-9]+", "");
      cadenaFech =
        cadenaFech.replaceAll("[^0-9]", "");
      fecha.append(cadenaFech);

      return Long.valueOf(fecha.toString());
    }

    return 0L;
  }
}
