/*
 * Fills in missing payout fields on a batch of betslip JSON objects before they are saved or
 * updated. The single static method walks the array once, changes the objects in place and returns
 * nothing.
 */
package com.fensaren.kirolbet.betslips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Betslip answers from servers without payout support lack the payout fields that the save and
 * update code reads with getInt/getDouble/getString. They are filled in with zeros, as
 * BetslipScanTask does for a scanned betslip without "EstadoPayout".
 */
public class InfoPayout {

	/**
	 * For each betslip of the array that has "datos" without "EstadoPayout", puts EstadoPayout,
	 * PremioPayout and CuotaPayout 0 in "datos", and PayoutPosible, PayoutRealizado, CuotaPayout
	 * and ModalidadRelacionadaPayout 0 in each of its "lineas". Betslips that carry the payout
	 * fields, and lottery-format betslips (no "datos"), are left as they are. The array is changed
	 * in place.
	 */
	public static void comprobarSiTieneInfoPayoutYRellenar(JSONArray boletos) {
		for (int i = 0; i < boletos.length(); i++) {
			// Items that are not objects, and objects without "datos", yield null here and are
			// skipped.
			JSONObject datos = boletos.optJSONObject(i) != null ? boletos.optJSONObject(i).optJSONObject("datos") : null;

			// Only "EstadoPayout" decides: when it is present, neither the other payout fields nor
			// the lines are checked, so running this twice changes nothing.
			if (datos != null && !datos.has("EstadoPayout")) {
				try {
					datos.put("EstadoPayout", 0);
					datos.put("PremioPayout", 0);
					datos.put("CuotaPayout", 0);

					JSONArray lineas = datos.optJSONArray("lineas");
					if (lineas != null) {
						for (int j = 0; j < lineas.length(); j++) {
							JSONObject linea = lineas.getJSONObject(j);
							linea.put("PayoutPosible", 0);
							linea.put("PayoutRealizado", 0);
							linea.put("CuotaPayout", 0);
							linea.put("ModalidadRelacionadaPayout", 0);
						}
					}
				} catch (JSONException e) {
					// A line that is not a JSON object throws from getJSONObject. The betslip then
					// keeps EstadoPayout and the lines filled before it, and the outer loop goes
					// on with the next betslip.
					e.printStackTrace();
				}
			}
		}
	}
}
