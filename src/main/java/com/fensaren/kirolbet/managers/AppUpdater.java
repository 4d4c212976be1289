/*
 * Shows an update prompt and, once the user accepts, downloads and installs the new APK. A
 * mandatory update shows a dialog that cannot be dismissed. An optional update shows only after a
 * remind-later expiry kept in shared preferences has passed. Accepting deletes any earlier APK,
 * enqueues a DownloadManager request to a fixed file, shows a progress dialog and polls the
 * download on a worker thread. When the completion broadcast arrives, the package installer is
 * launched on that file. checkForUpdate must run first because it stores the URL that
 * startDownload reads, and resetAndStartDownload sets apkUri before installApk reads it.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;

import java.io.File;

/**
 * Class helper for updating the application
 */
public class AppUpdater {

    /**
     * Set by checkForUpdate and read by startDownload, so it is null if a download starts any
     * other way.
     */
    private String downloadUrl;
    /**
     * Refers to the same object as the activity. It is kept as a Context for dialogs, preferences,
     * receiver registration and system services.
     */
    private Context context;
    private Activity activity;
    /**
     * Fixed target path chosen once in the constructor; each download writes to this same file.
     */
    private File apkFile;
    /**
     * Null until resetAndStartDownload runs; installApk hands it to the installer.
     */
    private Uri apkUri;
    /**
     * Inflated by showDownloadDialog. startDownload looks up the progress bar in it, which is why
     * that dialog is shown first.
     */
    private View progressView;

    public AppUpdater(Activity activity) {
        this.activity = activity;
        context = activity;
        // The file name is the app name string with spaces removed plus ".apk", so "My App"
        // becomes "MyApp.apk", inside the app-specific external Downloads folder.
        apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.nombreApp).replace(" ", "") + ".apk");
    }

    /**
     * Checks for updates
     *
     * @param esMandatoria If they are mandatory or optional updates
     * @param urlDescarga  The apk path in the server
     */
    public void checkForUpdate(boolean esMandatoria, String urlDescarga) {
        this.downloadUrl = urlDescarga;
        // Mandatory updates ignore any remind-later expiry.
        if (esMandatoria) {
            showUpdateDialog();
        } else {
            SharedPreferences prefs = PrefsHelper.getPrefs(context);
            // The expiry is in epoch milliseconds. The default 0 means the user never postponed,
            // so any current time is past it.
            long timepoCaducidadSaltarActu = prefs.getLong("noMostrarMensajeActuHasta", 0);
            // The comparison is strict: with a stored value of 1000, the dialog stays hidden at
            // 999 or 1000 and shows at 1001.
            if (System.currentTimeMillis() > timepoCaducidadSaltarActu) {
                showOptionalUpdateDialog();
            }
        }
    }

    /**
     * Shows a confirmation dialog to accept running the updates
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.mensajeActualizacion))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.botonActualizar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resetAndStartDownload();
                    }
                });

        showDialog(builder);

    }

    /**
     * Starts the downloads in the background
     */
    private void startDownload() {

        // Must stay first: it inflates progressView, which the progress bar lookup below depends
        // on.
        showDownloadDialog();

        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(context.getString(R.string.descargandoActu));
        // The receiver is registered before enqueue so the completion broadcast cannot arrive
        // before anyone listens.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        request.setDestinationUri(Uri.fromFile(apkFile));
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // This id is the only key the polling thread uses to find the download's row.
        final long downloadId = downloadManager.enqueue(request);
        final ProgressBar barraProgreso = (ProgressBar) progressView.findViewById(R.id.barraProgresoDescarga);

        // Polls with a fresh query on every pass until the status is successful or failed, or
        // until the row disappears. Installation is not started here; that comes from the
        // broadcast receiver.
        new Thread(new Runnable() {

            @Override
            public void run() {


                boolean downloading = true;

                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(q);
                    if (cursor != null && cursor.moveToFirst()) {
                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Pending, running and paused statuses keep the loop going. The pass that
                        // sees the final status still updates the bar once more.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        AppLog.debug("actu", "TOTAL: " + bytes_total);
                        AppLog.debug("actu", "DESCARGADO: " + bytes_downloaded);

                        // Multiplying by 100L widens to long before the division, so large files
                        // cannot overflow int. For example, 30,000,000 × 100 exceeds
                        // Integer.MAX_VALUE, and 2,500,000 of 10,000,000 bytes gives 25.
                        int porcentajeDescargado = (int) ((bytes_downloaded * 100L) / bytes_total);

                        AppLog.debug("actu", "PORCENTAJE: " + porcentajeDescargado);

                        barraProgreso.setProgress(porcentajeDescargado);
                        // Each pass opens a new cursor, so each one is closed here.
                        cursor.close();
                    } else {
                        // The download was removed (for example cancelled from its notification).
                        downloading = false;
                    }
                }
            }
        }).start();

    }

    /**
     * Unregisters itself on the first completion broadcast, so one registration triggers at most
     * one install prompt. It unregisters through the outer context because that is the one it was
     * registered with.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUpdater.this.context.unregisterReceiver(this);
            installApk();
        }
    };

    /**
     * Runs the application's installation Intent for performing the update
     */
    private void installApk() {

        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // The mandatory-update flag is cleared before the installer opens.
        PrefsHelper.setMandatoryUpdate(context, false);
        promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI produced by FileProvider on newer API levels.
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(promptInstall);

    }


    /**
     * Shows the dialog for showing the download progress
     */
    private void showDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable: the progress dialog stays until the installer takes over or the app
        // process ends.
        builder.setMessage(R.string.descargandoActu)
                .setCancelable(false);

        // Inflated with no parent; builder.setView attaches it to the dialog below.
        progressView = LayoutInflater.from(context).inflate(R.layout.dialog_descargando_apk, null);
        TextView tvDescarga = (TextView) progressView.findViewById(R.id.tvDescarga);
        final Resources resources = context.getResources();
        // The resource string is rendered as HTML. Tapping it opens the resource link with
        // ACTION_VIEW, and if no app can handle that, the exception is caught and only logged.
        tvDescarga.setText(Html.fromHtml(resources.getString(R.string.mensajeSiErrorActualizacion)));
        tvDescarga.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.enlaceDescargaInfoApp)));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setView(progressView);
        showDialog(builder);
    }

    /**
     * Shows a dialog similar to {@link AppUpdater#showUpdateDialog} for optional updates
     */
    private void showOptionalUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.mensajeActualizacion))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.botonActualizar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears any earlier postponement to 0, so a later optional check shows
                        // the dialog again right away.
                        setRemindLaterUntil(0);
                        resetAndStartDownload();
                    }
                })
                .setNegativeButton(context.getString(R.string.botonMasTarde), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Expiry is now plus the resource value parsed as milliseconds. For
                        // example, now = 1,000,000 and a value of 3,600,000 stores 4,600,000.
                        // Long.valueOf throws NumberFormatException if the resource is not
                        // numeric.
                        setRemindLaterUntil(System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadAvisoActu)));
                        dialog.cancel();
                    }
                });
        showDialog(builder);
    }

    /**
     * Deletes previous downloaded updates and start download the app
     */
    protected void resetAndStartDownload() {
        apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider",
                apkFile) : Uri.fromFile(apkFile);

        // Removes the old APK so DownloadManager can write a new one at the same path; the result
        // of delete is not checked.
        if (apkFile.exists()) {
            apkFile.delete();
        }
        startDownload();
    }

    /**
     * Shows the dialog built by the passed builder
     *
     * @param builder The dialog when it's ready to be shown.
     */
    private void showDialog(AlertDialog.Builder builder) {
        builder.create().show();

    }

    /**
     * Sets the timestamp until when optional downloads will not be checked again
     *
     * @param sysTime The expiry timestamp
     */
    protected void setRemindLaterUntil(long sysTime) {
        SharedPreferences prefs = PrefsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("noMostrarMensajeActuHasta", sysTime);
        // commit writes synchronously, so the expiry is stored before the method returns.
        editor.commit();
    }

}
