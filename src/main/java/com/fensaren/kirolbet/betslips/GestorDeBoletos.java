package com.fensaren.kirolbet.betslips;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensaren.kirolbet.database.TicketTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.SubscriptionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller shares the same database helper, column indexes and
 * channel lists; there is no per-instance state.
 */
public class GestorDeBoletos {

	// Indice columna Boletos BDA
	static int KEY_COD_BOLETO, KEY_ID_BOLETO, KEY_CUOTA_BOLETO, KEY_ELIMINADO_BOLETO, KEY_ESTADO_BOLETO, KEY_FECHA_ESCANEADO_BOLETO,KEY_FECHA_CIERRE_BOLETO, KEY_FECHA_BOLETO, KEY_FECHA_CADUCIDAD_BOLETO, KEY_HORA_BOLETO,
			KEY_IMPORTE_BOLETO, KEY_NUM_LINEAS_BOLETO, KEY_PREMIO_BOLETO,
			KEY_SIT_COB_BOLETO, KEY_TIPO_APUESTA_BOLETO, KEY_ESTADO_PAYOUT_BOLETO, KEY_PREMIO_PAYOUT_BOLETO, KEY_CUOTA_PAYOUT_BOLETO, KEY_COBRO_PERMITIDO_BOLETO;

	// Indice columna LineasBoleto BDA
	static int KEY_COD_BOLETO_LINEA, KEY_RESULTADO_LINEA, KEY_COD_EVE_LINEA, KEY_COD_NUM_LINEA, KEY_COD_MOD_LINEA, KEY_DESC_MOD_LINEA, KEY_COD_PRO_LINEA,
			KEY_COD_CAT_LINEA, KEY_CUOTA_LINEA, KEY_FECHA_EVE_LINEA,
			KEY_DESC_EVE_LINEA, KEY_DESC_PRO_LINEA, KEY_ESTADO_LINEA, KEY_TIPO_PRO_LINEA,
			KEY_PAYOUT_POSIBLE_LINEA, KEY_PAYOUT_REALIZADO_LINEA, KEY_CUOTA_PAYOUT_LINEA, KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA,
			KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA, KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA, KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA,
			KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA, KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA,
			KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA, KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA,
			KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA;

	private static ArrayList<BoletoDB> arrayBoletosAlmacenados;

	// Gestionamos la base de datos
	private static TicketTable databaseHelperBetslips;
	
	/**
	 * Public and shared like listaCanalesEliminar; this class never adds to it and only passes it
	 * to syncChannels when a deletion is not limited to one ticket.
	 */
	public static ArrayList<String> listaCanalesAnadir = new ArrayList<String>();
	/**
	 * Public and shared across calls. This class appends a ticket's event codes to it, passes the
	 * list on and empties it once the ticket is deleted.
	 */
	public static ArrayList<String> listaCanalesEliminar = new ArrayList<String>();

	// Funcion que devuelve todos los boletos con sus lineas almacenados en la
	// base de datos
	public static ArrayList<BoletoModeloKirolPocket> obtenerBoletosModeloKirolPocket(Context context) {
		// Builds one BoletoModeloKirolPocket per row returned by getAllTicketCodes, each carrying
		// the list of its own lines; an empty table gives an empty list, never null.
		ArrayList<BoletoModeloKirolPocket> listaBoletos = new ArrayList<BoletoModeloKirolPocket>();
		
		// Guarantees databaseHelperBetslips is non-null before the calls below use it.
		prepararDB(context);

		Cursor cursorBoletos, cursorBoletoLineas;
		databaseHelperBetslips.openDatabase(context);
		// *********************************************************************************

		// Inicializamos el arrayList
		arrayBoletosAlmacenados = new ArrayList<BoletoDB>();
		cursorBoletos = databaseHelperBetslips.getAllTicketCodes();
		// Column indexes must come from this cursor before any getter runs; getColumnIndex gives
		// -1 for a column the query did not return.
		inicializarIndicesBoleto(cursorBoletos);
		
		
		// The cursor starts before the first row, so moveToNext both advances and stops the loop
		// when no rows remain.
		while (cursorBoletos.moveToNext()) {    
			// Almacenamos los datos del boleto
			AppLog.debug("Boleto", "///////////////////////////////   BOLETO   ////////////////////////////");
			// These debug calls only read columns and do not move the cursor, so removing them
			// changes no data.
			AppLog.debug("Boleto", "KEY_COD_BOLETO => " + cursorBoletos.getString(KEY_COD_BOLETO));
			AppLog.debug("Boleto", "KEY_ID_BOLETO => " + cursorBoletos.getString(KEY_ID_BOLETO));
			AppLog.debug("Boleto", "KEY_CUOTA_BOLETO => " + cursorBoletos.getString(KEY_CUOTA_BOLETO));
			AppLog.debug("Boleto", "KEY_ELIMINADO_BOLETO => " + cursorBoletos.getString(KEY_ELIMINADO_BOLETO));
			AppLog.debug("Boleto", "KEY_ESTADO_BOLETO => " + cursorBoletos.getString(KEY_ESTADO_BOLETO));
			AppLog.debug("Boleto", "KEY_FECHA_ESCANEADO_BOLETO => " + cursorBoletos.getString(KEY_FECHA_ESCANEADO_BOLETO));
			AppLog.debug("Boleto", "KEY_FECHA_CIERRE => "+ cursorBoletos.getString(KEY_FECHA_CIERRE_BOLETO));
			AppLog.debug("Boleto", "KEY_FECHA_BOLETO => "+ cursorBoletos.getString(KEY_FECHA_BOLETO));
			AppLog.debug("Boleto", "KEY_IMPORTE_BOLETO => "+ cursorBoletos.getString(KEY_IMPORTE_BOLETO));
			AppLog.debug("Boleto", "KEY_NUM_LINEAS_BOLETO => "+ cursorBoletos.getString(KEY_NUM_LINEAS_BOLETO));
			AppLog.debug("Boleto", "KEY_PREMIO_BOLETO => "+ cursorBoletos.getString(KEY_PREMIO_BOLETO));
			AppLog.debug("Boleto", "KEY_SIT_COB_BOLETO => "+ cursorBoletos.getString(KEY_SIT_COB_BOLETO));
			AppLog.debug("Boleto", "KEY_TIPO_APUESTA_BOLETO => "+ cursorBoletos.getString(KEY_TIPO_APUESTA_BOLETO));
			AppLog.debug("Boleto", "KEY_ESTADO_PAYOUT_BOLETO => "+ cursorBoletos.getString(KEY_ESTADO_PAYOUT_BOLETO));
			AppLog.debug("Boleto", "KEY_PREMIO_PAYOUT_BOLETO => "+ cursorBoletos.getString(KEY_PREMIO_PAYOUT_BOLETO));
			AppLog.debug("Boleto", "KEY_CUOTA_PAYOUT_BOLETO => "+ cursorBoletos.getString(KEY_CUOTA_PAYOUT_BOLETO));
			AppLog.debug("Boleto", "KEY_COBRO_PERMITIDO_BOLETO => "+ cursorBoletos.getString(KEY_COBRO_PERMITIDO_BOLETO));
			AppLog.debug("Boleto", "KEY_CADUCIDAD_BOLETOO => "+ cursorBoletos.getString(KEY_FECHA_CADUCIDAD_BOLETO));
			
			// {{{{{{{{{{{{{{{{{{ LINEAS BOLETO }}}}}}}}}}}}}}}}}}}}}}}}		
			cursorBoletoLineas = databaseHelperBetslips.getLineByCode(cursorBoletos.getString(KEY_ID_BOLETO));
			// Recomputed for every ticket, since each ticket opens a fresh line cursor looked up
			// by that ticket's idBoleto value.
			inicializarIndicesLineaBoleto(cursorBoletoLineas);

			// Recibimos los datos de la base de datos y los almacenamos
			ArrayList<LineaBoletoModeloKirolPocket> listaLineasBoleto = new ArrayList<LineaBoletoModeloKirolPocket>();
			// A ticket with no stored lines still produces a ticket object, with an empty line
			// list.
			while (cursorBoletoLineas.moveToNext()) {
				// Almacenamos los datos de la linea
				AppLog.debug("Boleto", "///////////////////////////////   LINEA " + cursorBoletoLineas.getString(KEY_COD_NUM_LINEA) + "   ////////////////////////////");
				AppLog.debug("BoletoLinea", "KEY_COD_BOLETO_LINEA => "+ cursorBoletoLineas.getString(KEY_COD_BOLETO_LINEA));
				AppLog.debug("BoletoLinea", "KEY_RESULTADO_LINEA => "+ cursorBoletoLineas.getString(KEY_RESULTADO_LINEA));
				AppLog.debug("BoletoLinea", "KEY_COD_EVE_LINEA => "+ cursorBoletoLineas.getString(KEY_COD_EVE_LINEA));
				AppLog.debug("BoletoLinea", "KEY_COD_NUM_LINEA => "+ cursorBoletoLineas.getString(KEY_COD_NUM_LINEA));
				AppLog.debug("BoletoLinea", "KEY_DESC_MOD_LINEA => "+ cursorBoletoLineas.getString(KEY_COD_MOD_LINEA));
				AppLog.debug("BoletoLinea", "KEY_DESC_MOD_LINEA => "+ cursorBoletoLineas.getString(KEY_DESC_MOD_LINEA));
				AppLog.debug("BoletoLinea", "KEY_COD_PRO_LINEA => "+ cursorBoletoLineas.getString(KEY_COD_PRO_LINEA));
				AppLog.debug("BoletoLinea", "KEY_COD_CAT_LINEA => "+ cursorBoletoLineas.getString(KEY_COD_CAT_LINEA));
				AppLog.debug("BoletoLinea", "KEY_CUOTA_LINEA => "+ cursorBoletoLineas.getString(KEY_CUOTA_LINEA));
				AppLog.debug("BoletoLinea", "KEY_FECHA_EVE_LINEA => "+ cursorBoletoLineas.getString(KEY_FECHA_EVE_LINEA));
				AppLog.debug("BoletoLinea", "KEY_DESC_EVE_LINEA => "+ cursorBoletoLineas.getString(KEY_DESC_EVE_LINEA));
				AppLog.debug("BoletoLinea", "KEY_DESC_PRO_LINEA => "+ cursorBoletoLineas.getString(KEY_DESC_PRO_LINEA));
				AppLog.debug("BoletoLinea", "KEY_ESTADO_LINEA => "+ cursorBoletoLineas.getString(KEY_ESTADO_LINEA));
				AppLog.debug("BoletoLinea", "KEY_PAYOUT_POSIBLE_LINEA => "+ cursorBoletoLineas.getString(KEY_PAYOUT_POSIBLE_LINEA));
				AppLog.debug("BoletoLinea", "KEY_PAYOUT_REALIZADO_LINEA => "+ cursorBoletoLineas.getString(KEY_PAYOUT_REALIZADO_LINEA));
				AppLog.debug("BoletoLinea", "KEY_CUOTA_PAYOUT_LINEA => "+ cursorBoletoLineas.getString(KEY_CUOTA_PAYOUT_LINEA));
				AppLog.debug("BoletoLinea", "KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA => "+ cursorBoletoLineas.getString(KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA));
				// Flags are stored as integers, and any value above zero reads as true, so 1 gives
				// true and 0 gives false.
				AppLog.debug("BoletoLinea", "KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA => "+ (cursorBoletoLineas.getInt(KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA) > 0));
				AppLog.debug("BoletoLinea", "KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA => "+ (cursorBoletoLineas.getInt(KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA) > 0));
				AppLog.debug("BoletoLinea", "KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA => "+ (cursorBoletoLineas.getInt(KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA) ));
				AppLog.debug("BoletoLinea", "KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA => "+ cursorBoletoLineas.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA));
				AppLog.debug("BoletoLinea", "KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA => "+ cursorBoletoLineas.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA));
				AppLog.debug("BoletoLinea", "KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA => "+ cursorBoletoLineas.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA));
				AppLog.debug("BoletoLinea", "KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA => "+ cursorBoletoLineas.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA));
				AppLog.debug("BoletoLinea", "KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA => "+ cursorBoletoLineas.getInt(KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA));

				ActionPayout actionPayout;
	
				// Rebuilds the ActionPayout from the same columns actualizarEstadoLineasBoleto
				// writes: two integer flags turned into booleans, the payout type, four float
				// forecast values and the line cap.
				actionPayout = new ActionPayout(
								cursorBoletoLineas.getInt(KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA) > 0, 
								cursorBoletoLineas.getInt(KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA) > 0, 
								cursorBoletoLineas.getInt(KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA),
								cursorBoletoLineas.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA),
								cursorBoletoLineas.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA),
								cursorBoletoLineas.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA), 
								cursorBoletoLineas.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA), 
								cursorBoletoLineas.getInt(KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA)
				);
						

				// Arguments are positional and mix int, double and String getters, so their order
				// and types must match the LineaBoletoModeloKirolPocket constructor exactly.
				LineaBoletoModeloKirolPocket linea = new LineaBoletoModeloKirolPocket(
						
						cursorBoletoLineas.getString(KEY_RESULTADO_LINEA),cursorBoletoLineas.getInt(KEY_COD_EVE_LINEA), cursorBoletoLineas.getInt(KEY_COD_NUM_LINEA), 
						cursorBoletoLineas.getInt(KEY_COD_MOD_LINEA),cursorBoletoLineas.getString(KEY_DESC_MOD_LINEA),
						cursorBoletoLineas.getInt(KEY_COD_PRO_LINEA), cursorBoletoLineas.getInt(KEY_COD_CAT_LINEA),cursorBoletoLineas.getDouble(KEY_CUOTA_LINEA), 
						cursorBoletoLineas.getString(KEY_FECHA_EVE_LINEA), cursorBoletoLineas.getString(KEY_DESC_EVE_LINEA),cursorBoletoLineas.getString(KEY_DESC_PRO_LINEA), 
						cursorBoletoLineas.getInt(KEY_ESTADO_LINEA),cursorBoletoLineas.getString(KEY_TIPO_PRO_LINEA),
						cursorBoletoLineas.getString(KEY_PAYOUT_POSIBLE_LINEA),
						cursorBoletoLineas.getString(KEY_PAYOUT_REALIZADO_LINEA),
						cursorBoletoLineas.getDouble(KEY_CUOTA_PAYOUT_LINEA), 
						cursorBoletoLineas.getInt(KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA),
						actionPayout
						);

				listaLineasBoleto.add(linea);

			}
			// Closed per ticket, before the next ticket opens its own line cursor.
			cursorBoletoLineas.close();

			// Ticket fields are read from the outer cursor after the inner loop, which leaves that
			// cursor on the same row; dates go in as strings here, whereas BoletoDB receives them
			// as longs.
			BoletoModeloKirolPocket boleto = new BoletoModeloKirolPocket(cursorBoletos.getString(KEY_COD_BOLETO),
					cursorBoletos.getString(KEY_ID_BOLETO), cursorBoletos.getDouble(KEY_CUOTA_BOLETO),
					cursorBoletos.getString(KEY_ELIMINADO_BOLETO), cursorBoletos.getString(KEY_ESTADO_BOLETO), cursorBoletos.getString(KEY_FECHA_ESCANEADO_BOLETO),
					cursorBoletos.getString(KEY_FECHA_BOLETO),
					cursorBoletos.getString(KEY_FECHA_CIERRE_BOLETO),
					cursorBoletos.getString(KEY_FECHA_CADUCIDAD_BOLETO),
					cursorBoletos.getInt(KEY_HORA_BOLETO), cursorBoletos.getDouble(KEY_IMPORTE_BOLETO),
					listaLineasBoleto, cursorBoletos.getInt(KEY_NUM_LINEAS_BOLETO),
					cursorBoletos.getDouble(KEY_PREMIO_BOLETO), cursorBoletos.getInt(KEY_SIT_COB_BOLETO),
					cursorBoletos.getInt(KEY_TIPO_APUESTA_BOLETO), cursorBoletos.getInt(KEY_ESTADO_PAYOUT_BOLETO), cursorBoletos.getDouble(KEY_PREMIO_PAYOUT_BOLETO),
					cursorBoletos.getDouble(KEY_CUOTA_PAYOUT_BOLETO),cursorBoletos.getString(KEY_COBRO_PERMITIDO_BOLETO));

			// Tickets keep the row order of getAllTicketCodes.
			listaBoletos.add(boleto);
		}
		// Line cursors are per ticket and closed after each ticket's lines; this outer cursor is
		// closed here before the database is released.
		cursorBoletos.close();

		// Matches the open done in prepararDB and the explicit open above.
		databaseHelperBetslips.closeDatabase(context);

		return listaBoletos;
	}

	/**
	 * Wraps every stored ticket in an envelope object: the ticket model serialised by Gson under
	 * datos, plus fixed result codes, the id and a boolean payment flag; the envelope keys are
	 * those that actualizarEstadoYSitCobroBoleto later reads.
	 */
	public static JsonArray obtenerTodosLosBoletosJson(Context context) {
		ArrayList<BoletoModeloKirolPocket> listaBoletos = obtenerBoletosModeloKirolPocket(context);

		// A default GsonBuilder leaves out fields whose value is null, so datos can lack keys for
		// unset fields.
		Gson gson = new com.google.gson.GsonBuilder().create();

		JsonArray jsonArray = new JsonArray();

		for (int i = 0; i < listaBoletos.size(); i++) {
			BoletoModeloKirolPocket boleto = listaBoletos.get(i);


			JsonObject object = new JsonObject();

			object.add("datos", gson.toJsonTree(boleto).getAsJsonObject());
			// resultado is always 1 and resultadoIntegrity always 0 for every entry built here,
			// whatever the ticket holds.
			object.addProperty("resultado", 1);
			object.addProperty("resultadoIntegrity", 0);
			object.addProperty("id", boleto.getId());
			// parseBoolean gives true only for the text true in any letter case; any other text,
			// or null, gives false.
			object.addProperty("CobroBoletoPermitido",Boolean.parseBoolean(boleto.getCobroBoletoPermitido()));

			jsonArray.add(object);
		}

		// Empty when no tickets are stored.
		return jsonArray;
	}

	/**
	 * Same query as obtenerBoletosModeloKirolPocket but builds BoletoDB objects without lines,
	 * reading the date columns as longs and the state as an int.
	 */
	public static ArrayList<BoletoDB> obtenerTodosLosBoletosDB(Context context) {

		ArrayList<BoletoDB> listaBoletos = new ArrayList<BoletoDB>();

		prepararDB(context);

		databaseHelperBetslips.openDatabase(context);
		// *********************************************************************************

		// Inicializamos el arrayList
		arrayBoletosAlmacenados = new ArrayList<BoletoDB>();
		Cursor cursorBoletos;
		cursorBoletos = databaseHelperBetslips.getAllTicketCodes();
		inicializarIndicesBoleto(cursorBoletos);

		// One BoletoDB per row; no line cursor is opened here, so this is lighter than the full
		// model reader.
		while (cursorBoletos.moveToNext()) {
			// Almacenamos los datos del boleto

			BoletoDB boleto = new BoletoDB(cursorBoletos.getString(KEY_COD_BOLETO), cursorBoletos.getString(KEY_ID_BOLETO), cursorBoletos.getDouble(KEY_CUOTA_BOLETO),
					cursorBoletos.getString(KEY_ELIMINADO_BOLETO), cursorBoletos.getInt(KEY_ESTADO_BOLETO), cursorBoletos.getLong(KEY_FECHA_ESCANEADO_BOLETO), cursorBoletos.getLong(KEY_FECHA_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CIERRE_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CADUCIDAD_BOLETO),
					cursorBoletos.getInt(KEY_HORA_BOLETO), cursorBoletos.getDouble(KEY_IMPORTE_BOLETO),
					cursorBoletos.getInt(KEY_NUM_LINEAS_BOLETO), cursorBoletos.getDouble(KEY_PREMIO_BOLETO), 
					cursorBoletos.getInt(KEY_SIT_COB_BOLETO), cursorBoletos.getInt(KEY_TIPO_APUESTA_BOLETO),
					cursorBoletos.getInt(KEY_ESTADO_PAYOUT_BOLETO), cursorBoletos.getDouble(KEY_PREMIO_PAYOUT_BOLETO), cursorBoletos.getDouble(KEY_CUOTA_PAYOUT_BOLETO),
					cursorBoletos.getString(KEY_COBRO_PERMITIDO_BOLETO));

			listaBoletos.add(boleto);

		}

		cursorBoletos.close();

		databaseHelperBetslips.closeDatabase(context);

		return listaBoletos;
	}

	/**
	 * Picks one of four TicketTable queries from the two string codes and maps every row to a
	 * BoletoDB the same way obtenerTodosLosBoletosDB does.
	 */
	public static ArrayList<BoletoDB> obtenerTodosLosBoletosDeUnEstadoDB(Context context, String estado,
			String eliminado) {

		ArrayList<BoletoDB> listaBoletos = new ArrayList<BoletoDB>();

		prepararDB(context);

		databaseHelperBetslips.openDatabase(context);
		
		Cursor cursorBoletos;
		// eliminado is checked first, so with eliminado "1" the estado value is ignored; both
		// arguments are compared with equals, so neither may be null.
		if (eliminado.equals("1")) {
			cursorBoletos = databaseHelperBetslips.getUnpaidTickets();
		} else {
			// Estados "1", "3" and "5" share the payable query.
			if (estado.equals("1") || estado.equals("3") || estado.equals("5")) {
				cursorBoletos = databaseHelperBetslips.getPayableTickets();
			} else {
				// Estados "2" and "4" share the active query.
				if (estado.equals("2") || estado.equals("4")) {
					cursorBoletos = databaseHelperBetslips.getActiveTickets();
				} else {
					if (estado.equals("0")) {
						// Estado "0" selects the scanned tickets.
						cursorBoletos = databaseHelperBetslips.getScannedTickets();
					}else{
						// Any estado other than "0" to "5" leaves the cursor null.
						cursorBoletos = null;										
					}
				}
			}

		}

		// Indexes are taken from whichever query was chosen, which all must expose the same ticket
		// column names.
		inicializarIndicesBoleto(cursorBoletos);

		while (cursorBoletos.moveToNext()) {

			BoletoDB boleto = new BoletoDB(cursorBoletos.getString(KEY_COD_BOLETO), cursorBoletos.getString(KEY_ID_BOLETO), cursorBoletos.getDouble(KEY_CUOTA_BOLETO),
					cursorBoletos.getString(KEY_ELIMINADO_BOLETO), cursorBoletos.getInt(KEY_ESTADO_BOLETO), cursorBoletos.getLong(KEY_FECHA_ESCANEADO_BOLETO),cursorBoletos.getLong(KEY_FECHA_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CIERRE_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CADUCIDAD_BOLETO),
					cursorBoletos.getInt(KEY_HORA_BOLETO), cursorBoletos.getDouble(KEY_IMPORTE_BOLETO),
					cursorBoletos.getInt(KEY_NUM_LINEAS_BOLETO), cursorBoletos.getDouble(KEY_PREMIO_BOLETO),
					cursorBoletos.getInt(KEY_SIT_COB_BOLETO),
					cursorBoletos.getInt(KEY_TIPO_APUESTA_BOLETO), cursorBoletos.getInt(KEY_ESTADO_PAYOUT_BOLETO), 
					cursorBoletos.getDouble(KEY_PREMIO_PAYOUT_BOLETO), cursorBoletos.getDouble(KEY_CUOTA_PAYOUT_BOLETO),
					cursorBoletos.getString(KEY_COBRO_PERMITIDO_BOLETO));

			listaBoletos.add(boleto);

		}

		cursorBoletos.close();
		databaseHelperBetslips.closeDatabase(context);

		return listaBoletos;
	}

	/**
	 * Returns true when getTicketById returns at least one row for the given id, and false when it
	 * returns none.
	 */
	public static boolean comprobarSiExisteBoleto(Context context, String idBoleto) {

		prepararDB(context);

		// Abrimos la base de datos
		databaseHelperBetslips.openDatabase(context);
		
		Cursor cursorBoletos;

		cursorBoletos = databaseHelperBetslips.getTicketById(idBoleto);

		databaseHelperBetslips.closeDatabase(context);

		// Only the row count is used; no column is read.
		if (cursorBoletos.getCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collects the event codes of the ticket's lines into listaCanalesEliminar, syncs
	 * subscriptions when more than one ticket is being removed, deactivates those channels,
	 * deletes the ticket and then empties the shared list.
	 */
	public static void eliminarBoletosYSusSucripciones(Context context, String idBoleto, Boolean unSoloBoleto) {

		Cursor cursorLineasBoleto;
		// The returned list is not used; the call runs prepararDB so that databaseHelperBetslips
		// is set before getLinesByTicket below.
		obtenerBoletosModeloKirolPocket(context);

		// Obtenemos las lineas de ese boleto
		cursorLineasBoleto = databaseHelperBetslips.getLinesByTicket(idBoleto);
		// The line indexes must be reset from this cursor, since the earlier reader left them set
		// from another cursor.
		inicializarIndicesLineaBoleto(cursorLineasBoleto);

		// Recorremos todas las lineas para obtener el ode de evento y añadirlo
		// a una lista de cananles
		AppLog.debug("LIMPIEZA", "Antes del while");
		while (cursorLineasBoleto.moveToNext()) {
			// Obtenemos el COD de evento
			AppLog.debug("LIMPIEZA", "Eliminar evento=>" + cursorLineasBoleto.getInt(KEY_COD_EVE_LINEA));
			// Codes are appended as decimal text; two lines on the same event add the same code
			// twice.
			listaCanalesEliminar.add(cursorLineasBoleto.getInt(KEY_COD_EVE_LINEA) + "");
		}
		cursorLineasBoleto.close();
		AppLog.debug("LIMPIEZA", "Después del while");

		SubscriptionManager subcriptionMgr = new SubscriptionManager(context);

		// unSoloBoleto is a Boolean that is unboxed here, so null throws NullPointerException;
		// when it is false both shared lists are synced before the channels are deactivated.
		if (!unSoloBoleto) {
			subcriptionMgr.syncChannels(listaCanalesAnadir, listaCanalesEliminar, false, false);
		}

		// Codes are joined with comma and space, e.g. ["12", "34"] gives "12, 34".
		subcriptionMgr.deactivateChannel(TextUtils.join(", ", listaCanalesEliminar));

		// Eliminamos de la base de datos el boleto con ese id
		databaseHelperBetslips.deleteTicket(idBoleto);
		// Emptied only after the ticket is deleted; an exception before this point leaves the
		// collected codes in the shared list for the next call.
		listaCanalesEliminar.clear();

		AppLog.debug("LIMPIEZA", "Boleto eliminado en el gestor");
	}

	/**
	 * Fetches the TicketTable helper only while the field is null, so later calls reuse the first
	 * helper; it then opens the database on every call, even when the helper already existed.
	 */
	private static void prepararDB(Context context) {
		if (databaseHelperBetslips == null) {
			// The helper receives the context wrapped in an Object array.
			databaseHelperBetslips = TicketTable.getInstance(new Object[] { context });
		}
		databaseHelperBetslips.openDatabase(context);
	}

	/**
	 * Opens the database around eliminarBoletosYSusSucripciones and closes it afterwards; callers
	 * outside this class delete tickets through here.
	 */
	public static void eliminarBoletosDB(Context context, String idBoleto, Boolean unSoloBoleto) {

		prepararDB(context);

		// Abrimos la base de datos
		databaseHelperBetslips.openDatabase(context);

		eliminarBoletosYSusSucripciones(context, idBoleto, unSoloBoleto);

		databaseHelperBetslips.closeDatabase(context);
	}

	/**
	 * Stores into the shared static fields the index of each ticket column by name; the names must
	 * match those used in the UPDATE statements of actualizarEstadoYSitCobroBoleto.
	 */
	private static void inicializarIndicesBoleto(Cursor cursorBoletos) {
		// Inicializamos los indices de Boletos BDA
		KEY_COD_BOLETO = cursorBoletos.getColumnIndex("codBoleto");
		KEY_ID_BOLETO = cursorBoletos.getColumnIndex("idBoleto");
		KEY_CUOTA_BOLETO = cursorBoletos.getColumnIndex("cuotaBoleto");
		KEY_ELIMINADO_BOLETO = cursorBoletos.getColumnIndex("eliminadoBoleto");
		KEY_ESTADO_BOLETO = cursorBoletos.getColumnIndex("estadoBoleto");
		KEY_FECHA_ESCANEADO_BOLETO = cursorBoletos.getColumnIndex("fechaEscaneadoBoleto");
		KEY_FECHA_BOLETO = cursorBoletos.getColumnIndex("fechaBoleto");
		KEY_FECHA_CIERRE_BOLETO = cursorBoletos.getColumnIndex("fechaCierreBoleto");
		KEY_FECHA_CADUCIDAD_BOLETO = cursorBoletos.getColumnIndex("fechaCaducidadBoleto");
		KEY_HORA_BOLETO = cursorBoletos.getColumnIndex("horaBoleto");
		KEY_IMPORTE_BOLETO = cursorBoletos.getColumnIndex("importeBoleto");
		KEY_NUM_LINEAS_BOLETO = cursorBoletos.getColumnIndex("numLineasBoleto");
		KEY_PREMIO_BOLETO = cursorBoletos.getColumnIndex("premioBoleto");
		KEY_SIT_COB_BOLETO = cursorBoletos.getColumnIndex("sitCobroBoleto");
		KEY_TIPO_APUESTA_BOLETO = cursorBoletos.getColumnIndex("tipoApuestaBoleto");
		KEY_ESTADO_PAYOUT_BOLETO = cursorBoletos.getColumnIndex("estadoPayoutBoleto");
		KEY_PREMIO_PAYOUT_BOLETO = cursorBoletos.getColumnIndex("premioPayoutBoleto");
		KEY_CUOTA_PAYOUT_BOLETO = cursorBoletos.getColumnIndex("cuotaPayoutBoleto");
		KEY_COBRO_PERMITIDO_BOLETO = cursorBoletos.getColumnIndex("cobroPermitidoBoleto");
	}

	/**
	 * Stores the index of each line column by name; each name must match the column written by the
	 * UPDATE in actualizarEstadoLineasBoleto letter for letter, including
	 * mayorQueAnteriorActionPaoyutLinea and fechaEve.
	 */
	private static void inicializarIndicesLineaBoleto(Cursor cursorLineasBoleto) {

		// Inicializamos los indices de Lineas BDA
		KEY_COD_BOLETO_LINEA = cursorLineasBoleto.getColumnIndex("codBoletoLinea");
		KEY_RESULTADO_LINEA = cursorLineasBoleto.getColumnIndex("resultadoLinea");
		KEY_COD_EVE_LINEA = cursorLineasBoleto.getColumnIndex("codEveLinea");
		KEY_COD_NUM_LINEA = cursorLineasBoleto.getColumnIndex("codNumLinea");
		KEY_COD_MOD_LINEA = cursorLineasBoleto.getColumnIndex("codModLinea");
		KEY_DESC_MOD_LINEA = cursorLineasBoleto.getColumnIndex("descModLinea");
		KEY_COD_PRO_LINEA = cursorLineasBoleto.getColumnIndex("codProLinea");
		KEY_COD_CAT_LINEA = cursorLineasBoleto.getColumnIndex("codCatLinea");
		KEY_CUOTA_LINEA = cursorLineasBoleto.getColumnIndex("cuotaLinea");
		KEY_FECHA_EVE_LINEA = cursorLineasBoleto.getColumnIndex("fechaEve");
		KEY_DESC_EVE_LINEA = cursorLineasBoleto.getColumnIndex("descEveLinea");
		KEY_DESC_PRO_LINEA = cursorLineasBoleto.getColumnIndex("descProLinea");
		KEY_ESTADO_LINEA = cursorLineasBoleto.getColumnIndex("estadoLinea");
		KEY_TIPO_PRO_LINEA = cursorLineasBoleto.getColumnIndex("tipoProLinea");
		KEY_PAYOUT_POSIBLE_LINEA = cursorLineasBoleto.getColumnIndex("payoutPosibleLinea");
		KEY_PAYOUT_REALIZADO_LINEA = cursorLineasBoleto.getColumnIndex("payoutRealizadoLinea");
		KEY_CUOTA_PAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("payoutCuotaLinea");		
		KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("payoutModalidadRelacionadaLinea");
		KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("isModLiveActionPayoutLinea");
		KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("mayorQueAnteriorActionPaoyutLinea");
		KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("payoutTypeActionPayoutLinea");
		KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("pronostMasPtosPublicMayorCerrarActionPayoutLinea");
		KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("pronostMasPtosPublicMenorCerrarActionPayoutLinea");
		KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("pronostMenosPtosPublicMayorCerrarActionPayoutLinea");
		KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("pronostMenosPtosPublicMenorCerrarActionPayoutLinea");
		// The column is named topeLineasPayoutLineas here and in the UPDATE alike.
		KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA = cursorLineasBoleto.getColumnIndex("topeLineasPayoutLineas");
	}

	// Actualizamos las lineas de un Boleto
	public static void actualizarEstadoLineasBoleto(Context context, TicketTable bdAPuestas, JSONObject partido) {

		// Writes the server's state for every line of one ticket: reads datos.lineas and id from
		// the response and runs one UPDATE per line, matched on ticket id and line number.
		SQLiteStatement statement;
		try {
			// Any missing key throws JSONException, which skips every line not yet written.
			JSONArray arrayLineasBoleto = partido.getJSONObject("datos").getJSONArray("lineas");

			int numLineas = arrayLineasBoleto.length();
			// This id fills the first WHERE placeholder of every line's update.
			String idBoleto = partido.getString("id");

			// An empty lineas array writes nothing.
			for (int j = 0; j < numLineas; j++) {
				JSONObject linea = arrayLineasBoleto.getJSONObject(j);
				ActionPayout actionPayout;

				// isNull is true both when the key is absent and when it holds JSON null, and
				// either case uses a default ActionPayout.
				if (!linea.isNull("ActionPayout")) {
					JSONObject dto = linea.getJSONObject("ActionPayout");
					// The four forecast values arrive as doubles and are narrowed to float to
					// match the stored columns.
					actionPayout = new ActionPayout(dto.getBoolean("IsModLive"), dto.getBoolean("MayorQueAnterior"),
							dto.getInt("PayoutType"), (float) dto.getDouble("PronostMasPtosPublicMayorCerrar"),
							(float) dto.getDouble("PronostMasPtosPublicMenorCerrar"),
							(float) dto.getDouble("PronostMenosPtosPublicMayorCerrar"),
							(float) dto.getDouble("PronostMenosPtosPublicMenorCerrar"), dto.getInt("TopeLineas")
							

					);
				} else {
					actionPayout = new ActionPayout();
				}

				// Has 17 placeholders, 15 in SET and 2 in WHERE; each IN (?) gets one bound value,
				// so it behaves like an equality test.
				String queryString = "UPDATE lineasBoleto SET estadoLinea = ?,fechaEve = ?,cuotaLinea = ?,payoutPosibleLinea = ?,payoutRealizadoLinea = ?,payoutCuotaLinea = ?,payoutModalidadRelacionadaLinea =  ?,isModLiveActionPayoutLinea = ?,mayorQueAnteriorActionPaoyutLinea = ?,payoutTypeActionPayoutLinea = ?,pronostMasPtosPublicMayorCerrarActionPayoutLinea = ?,pronostMasPtosPublicMenorCerrarActionPayoutLinea = ?,pronostMenosPtosPublicMayorCerrarActionPayoutLinea = ?,pronostMenosPtosPublicMenorCerrarActionPayoutLinea = ?,topeLineasPayoutLineas = ? WHERE codBoletoLinea IN (?) AND + codNumLinea IN (?) ";

				// Obtenemos la sentencia a compilar
				statement = bdAPuestas.compileStatement(queryString, context);
				// Each line is compiled, bound and committed in its own transaction, begun only once
				// every field is bound, so a line lacking one leaves no transaction open. posicion
				// must advance once per bind, in the SET column order.
				int posicion = 1;
				// Clears values left from an earlier use, so no placeholder keeps a stale value.
				statement.clearBindings();
				// Estado Linea
				statement.bindDouble(posicion, linea.getInt("estadoLinea"));
				posicion = posicion + 1;
				// Fecha evento
				statement.bindDouble(posicion, convertirHoraALong(linea.getString("inicioEvento")));
				// The event start text goes through convertirHoraALong, so an empty string is
				// stored as 0.
				posicion = posicion + 1;
				// Cuota de la linea
				statement.bindDouble(posicion, linea.getDouble("cuota"));
				posicion = posicion + 1;
				// Payout Posible Linea
				statement.bindString(posicion, linea.getString("PayoutPosible"));
				posicion = posicion + 1;
				// Payout Realizado Línea
				statement.bindString(posicion, linea.getString("PayoutRealizado"));
				posicion = posicion + 1;
				// Payout Cuota Linea
				statement.bindDouble(posicion, linea.getDouble("CuotaPayout"));
				posicion = posicion + 1;
				// Modalidad relacionada linea
				statement.bindDouble(posicion, linea.getDouble("ModalidadRelacionadaPayout"));
				posicion = posicion + 1;
				// isLive Action Payout linea
				statement.bindDouble(posicion, (actionPayout.isModLive() ? 1 : 0));
				// Booleans are stored as 1 and 0, which the reader turns back with a
				// greater-than-zero test.
				posicion = posicion + 1;
				// Mayor Que Anterior Action Payout linea
				statement.bindDouble(posicion, (actionPayout.getMayorQueAnterior() ? 1 : 0));
				posicion = posicion + 1;
				// Payout Type Action Payout linea
				statement.bindDouble(posicion, actionPayout.getPayoutType());
				posicion = posicion + 1;
				// Pronost Mas Ptos Public Mayor Cerrar Action Payout
				statement.bindDouble(posicion, actionPayout.getPronostMasPtosPublicMayorCerrar());
				posicion = posicion + 1;
				// Pronost Mas Ptos Public Menor Cerrar Action Payout
				statement.bindDouble(posicion, actionPayout.getPronostMasPtosPublicMenorCerrar());
				posicion = posicion + 1;
				// Pronost Menos Ptos Public Mayor Cerrar Action Payout
				statement.bindDouble(posicion, actionPayout.getPronostMenosPtosPublicMayorCerrar());
				posicion = posicion + 1;
				// Pronost Menos Ptos Public Menor Cerrar Action Payout
				statement.bindDouble(posicion, actionPayout.getPronostMenosPtosPublicMenorCerrar());
				posicion = posicion + 1;
				// Tope Lineas Action Payout
				statement.bindDouble(posicion, actionPayout.getTopeLineas());
				posicion = posicion + 1;
				// Where Id boleto
				statement.bindString(posicion, idBoleto);
				// After this step posicion is 17, the second WHERE placeholder, for the line
				// number.
				posicion = posicion + 1;
				// Where codLInea
				statement.bindDouble(posicion, linea.getInt("codLinea"));
				// comenzamos una transaccion
				bdAPuestas.beginTransaction();
				// Ejecutamos la sentencia
				statement.execute();
				// Realizamos el commit
				bdAPuestas.setTransactionSuccessful();
				// finalizamos la transaccion
				bdAPuestas.endTransaction();

			}

		} catch (JSONException e) {
			// Lines committed before the failing one keep their new values; the rest stay as they
			// were.
			e.printStackTrace();
		}

	}

	/**
	 * Updates one ticket row from a server response; on the first check it also stamps the scan
	 * time and sets the expiry, while later checks leave those two columns untouched.
	 */
	public static void actualizarEstadoYSitCobroBoleto(Context context, TicketTable bdAPuestas, JSONObject jObjectRespuesta, boolean primeraComprobacion) {

						try {
							
							// Logs the whole response before any field is read.
							AppLog.debug("ACTUALIZAR => ", jObjectRespuesta.toString());
							
							// Actualizamos los boletos
							JSONObject boleto = jObjectRespuesta.getJSONObject("datos");

					
						
							SQLiteStatement statement;

							String queryString;
							
							
							int posicion;
							//Si es la primera comprobación actualizamos también la fecha de escaneo y recalculamos la caducidad del boleto
							long fechaCierre, ahora, fechaCaducidad;
							
							
							// The two branches differ only in fechaEscaneadoBoleto and
							// fechaCaducidadBoleto; the remaining placeholders are bound in the
							// same order.
							if (primeraComprobacion){
								
								// Has 11 placeholders: 10 in SET and the id in WHERE.
								queryString = "UPDATE boletos SET estadoBoleto = ?,fechaCierreBoleto = ?,fechaEscaneadoBoleto = ?,fechaCaducidadBoleto = ?,sitCobroBoleto = ?,premioBoleto = ?,estadoPayoutBoleto = ?,premioPayoutBoleto = ?,cuotaPayoutBoleto = ?,cobroPermitidoBoleto = ?  WHERE idBoleto IN (?)";
								// Obtenemos la sentencia a compilar
								statement = bdAPuestas.compileStatement(queryString, context);
								
								
								statement.clearBindings();
								posicion = 1;							
								//Estado Boleto
								statement.bindDouble(posicion, boleto.getInt("estado"));
								posicion = posicion + 1;
								//Fecha Cierre
								fechaCierre = convertirHoraALong(boleto.getString("fechaCierre"));
								statement.bindDouble(posicion, fechaCierre);
								// fechaCierre is kept in a local variable so it can be compared
								// with the current time: with a close time of 5000 and a current
								// time of 7000 the expiry becomes 7000, and with a current time of
								// 3000 it stays 5000.
								posicion = posicion + 1;
								
								//Momento actual
								ahora = System.currentTimeMillis();
								
								//Si por lo que sea, la fecha actual (System.currentTimeMills()) es mayor a la  fecha del cierre se le asigna esa
								if  (ahora > fechaCierre) 
									fechaCaducidad = ahora;
								else
									fechaCaducidad=fechaCierre;
								
								//Fecha Escaneo, la fecha escaneo será la fecha actual
								statement.bindDouble(posicion, ahora);
								// Timestamps are bound through bindDouble; millisecond values
								// below 2^53 convert to double exactly.
								posicion = posicion + 1;
								//Fecha Caducidad: la mayor entre la fecha actual y la fecha cierre
								statement.bindDouble(posicion, fechaCaducidad);
								posicion = posicion + 1;
								//Sit cobro
								statement.bindDouble(posicion, boleto.getInt("sitCob"));
								posicion = posicion + 1;
								//Premio Devuelto
								statement.bindString(posicion, boleto.getString("premio"));
								posicion = posicion + 1;
								//PayoutEstado
								statement.bindDouble(posicion, boleto.getInt("EstadoPayout"));
								posicion = posicion + 1;
								//Payout Premio
								statement.bindDouble(posicion, boleto.getDouble("PremioPayout"));
								posicion = posicion + 1;
								//Payout cuota
								statement.bindDouble(posicion, boleto.getDouble("CuotaPayout"));
								posicion = posicion + 1;
								//Cobro permitido
								statement.bindString(posicion, jObjectRespuesta.getString("CobroBoletoPermitido"));
								// CobroBoletoPermitido and id come from the top-level response
								// object, not from datos, matching the envelope that
								// obtenerTodosLosBoletosJson builds; a boolean value is bound as
								// its text.
								posicion = posicion + 1;
								//ID
								statement.bindString(posicion, jObjectRespuesta.getString("id"));
								
							} else {
								
								// Has 9 placeholders: 8 in SET and the id in WHERE; the scan date
								// and expiry are not touched.
								queryString = "UPDATE boletos SET estadoBoleto = ?,fechaCierreBoleto = ?,sitCobroBoleto = ?,premioBoleto = ?,estadoPayoutBoleto = ?,premioPayoutBoleto = ?,cuotaPayoutBoleto = ?,cobroPermitidoBoleto = ?  WHERE idBoleto IN (?)";
								// Obtenemos la sentencia a compilar
								statement = bdAPuestas.compileStatement(queryString, context);
								
								// Clears values from an earlier use before this branch binds its
								// own.
								statement.clearBindings();
								posicion = 1;							
								//Estado Boleto
								statement.bindDouble(posicion, boleto.getInt("estado"));
								posicion = posicion + 1;
								//Fecha Cierre
								statement.bindDouble(posicion, convertirHoraALong(boleto.getString("fechaCierre")));
								posicion = posicion + 1;
								//Sit cobro
								statement.bindDouble(posicion, boleto.getInt("sitCob"));
								posicion = posicion + 1;
								//Premio Devuelto
								statement.bindString(posicion, boleto.getString("premio"));
								posicion = posicion + 1;
								//PayoutEstado
								statement.bindDouble(posicion, boleto.getInt("EstadoPayout"));
								posicion = posicion + 1;
								//Payout Premio
								statement.bindDouble(posicion, boleto.getDouble("PremioPayout"));
								posicion = posicion + 1;
								//Payout cuota
								statement.bindDouble(posicion, boleto.getDouble("CuotaPayout"));
								posicion = posicion + 1;
								//Cobro permitido
								statement.bindString(posicion, jObjectRespuesta.getString("CobroBoletoPermitido"));
								posicion = posicion + 1;
								//ID
								statement.bindString(posicion, jObjectRespuesta.getString("id"));
								
							}
							
							

							// Comenzamos una transaccion
							bdAPuestas.beginTransaction();
							// Ejecutamos la sentencia
							statement.execute();
							// Realizamos el commit
							bdAPuestas.setTransactionSuccessful();
							// finalizamos la transaccion
							bdAPuestas.endTransaction();
					
						} catch (JSONException e) {

							// Every JSON read happens before beginTransaction, so a JSONException
							// leaves the ticket row unchanged and no transaction open.
							e.printStackTrace();
						}

				
	}

	/**
	 * Turns a date text into a number by dropping each plus sign followed by digits, then every
	 * non-digit; for example "/Date(1234+0100)/" becomes "/Date(1234)/" and then 1234.
	 */
	private static Long convertirHoraALong(String fecha) {

		Long tiempoLong;

		// An empty string returns 0; a null argument throws NullPointerException at equals.
		if (!fecha.equals("")) {
			// The plus-sign offset is removed first so its digits are not joined onto the main
			// number; non-empty text that holds no digits leaves an empty string, which makes
			// parseLong throw NumberFormatException.
			tiempoLong = Long
					.parseLong(fecha.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", ""));
		} else {
			// Callers store this 0 in place of a missing date.
			tiempoLong = 0l;
		}

		return tiempoLong;
	}

}
