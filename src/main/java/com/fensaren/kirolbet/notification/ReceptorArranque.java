/*
 * Broadcast receiver that starts ServicioSuscripciones whenever it is triggered, and also starts
 * the 24-hour bet slip cleaning service when the config_kirolpocket string resource equals "1".
 */
package com.fensaren.kirolbet.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.betslips.ServicioLimpiezaBoletos24h;

public class ReceptorArranque extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent pushIntent = new Intent(context, ServicioSuscripciones.class);
        context.startService(pushIntent);

        // The flag is a string resource compared to "1"; any other value, such as "true", skips
        // the cleaning service.
        if(context.getString(R.string.config_kirolpocket).equals("1"))
        {
            Intent cleanService = new Intent(context, ServicioLimpiezaBoletos24h.class);
            context.startService(cleanService);
        }
    }

}
