/*
 * Fills a name view and a balance view from the app's shared preferences and the current bet
 * totals.
 */
package com.fensaren.kirolbet.main;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;

/**
 * Pinta en el actionbar el nombre del usuario guardado y su saldo, como
 * MainActivity.updateUserBalance: el nombre en mayúsculas y el saldo con dos decimales,
 * o el texto "saldo" si el usuario ha elegido ocultarlo.
 */
public class BalanceUpdater {

	/**
	 * Reads the preferences through the name view's context, so both views must be non-null and
	 * attached to a context.
	 */
	public static void update(TextView name, TextView balance) {
		SharedPreferences prefs = PrefsHelper.getPrefs(name.getContext());

		String nombre = prefs.getString("usr", null);
		// With no saved user, the name view keeps whatever text it already had.
		if (nombre != null) {
			name.setText(nombre.toUpperCase());
		}

		// The default is true, so the balance is shown unless the flag has been stored as false.
		if (prefs.getBoolean("mostrarSaldo", true)) {
			// Uses the app's current locale for the decimal separator, e.g. 12.5 gives "12.50", or
			// "12,50" in a locale that uses a comma.
			balance.setText(String.format(LocaleManager.getCurrentLocale(),
					"%.2f",
					BetTotals.getTotalForBalanceType()));
		} else {
			balance.setText(R.string.texto_saldo);
		}
	}
}
