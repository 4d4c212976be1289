/*
 * Checks and explains runtime permissions by request code: 700 is the camera, 701 fine location,
 * and 702 and 703 both write to external storage. hasPermission reports true for every code below
 * Android M and false for an unknown code from M on. showPermissionDenied shows a dialog whose
 * accept button opens this app's system settings page, where the user can grant the permission.
 */
package com.fensaren.kirolbet.managers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.fensaren.kirolbet.R;

/**
 * Gestiona los permisos que tiene la app
 */
public class PermissionHelper {


    public static void showPermissionDenied(final Activity activity, int code) {
        String titulo = "";
        String mensaje = "";
        // Any code other than 700 or 701, not only 702 and 703, gets the storage texts.
        if (code == 700) {
            titulo = activity.getString(R.string.titulo_permiso_camara);
            mensaje = activity.getString(R.string.permiso_camara);
        } else if (code == 701) {
            titulo = activity.getString(R.string.titulo_permiso_mapa);
            mensaje = activity.getString(R.string.permiso_mapa);
        } else {
            titulo = activity.getString(R.string.titulo_permiso_almacen);
            mensaje = activity.getString(R.string.permiso_almacen);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        // The package URI with the app's own package name points
                        // ACTION_APPLICATION_DETAILS_SETTINGS at this app's details page.
                        settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(settingsIntent);
                    }
                })
                .setNegativeButton(R.string.botonCerrarAlert, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        // show() creates and displays the dialog in one call, so the activity must still be
        // running.
        builder.show();

    }


    public static boolean hasPermission(Activity activity, int code) {
        boolean hayPermiso = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hayPermiso = true;
        } else {
            // Each case compares checkSelfPermission with PERMISSION_GRANTED; a code that matches
            // no case keeps the initial false.
            switch (code) {
                case 700:
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        hayPermiso = true;
                    } else {
                        hayPermiso = false;
                    }
                    break;
                case 701:
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        hayPermiso = true;
                    } else {
                        hayPermiso = false;
                    }
                    break;
                case 702:
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        hayPermiso = true;
                    } else {
                        hayPermiso = false;
                    }
                    break;
                // 703 checks the same storage permission as 702, so both codes give the same
                // answer.
                case 703:
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        hayPermiso = true;
                    } else {
                        hayPermiso = false;
                    }
                    break;
            }

        }

        return hayPermiso;
    }


}
