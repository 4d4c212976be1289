/*
 * Lists the competitions a user can subscribe to and loads each competition's teams on demand,
 * sharing data through static fields. onCreateView picks the source. When connected and the cache
 * has expired or a cleanup is due, it starts a CompetitionsLoader. When the cache is still valid,
 * it reads rows from the local database. Offline with expired data, it shows a toast and sets
 * expiredShown. loadCompetitions and loadTeams fill competitionList, which SuscripcionesAdapter
 * displays, and refreshAdapter redraws it on the UI thread. onAttach must run first because
 * onCreateView, loadTeams and refreshAdapter use the static activity.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CompetitionsLoader;
import com.fensaren.kirolbet.managers.NetworkHelper;

import java.util.ArrayList;

public class FragmentListadoSuscripciones extends ListFragment {
    
	/**
	 * Static, so the loaders and refreshAdapter can reach the current adapter and lists without a
	 * fragment reference; each onCreateView replaces them.
	 */
	static SuscripcionesAdapter listAdapter;
	public static ArrayList<EquipoSuscripcion> teamList;
	public static ArrayList<EventGroup> competitionList;
	public static boolean expiredShown;
	static Database database;
	public static Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle b) {
    	// Both lists are reset each time the view is created, so a recreated fragment starts empty
    	// before loading.
    	teamList=new ArrayList<EquipoSuscripcion>();
    	competitionList=new ArrayList<EventGroup>();
        
        NetworkInfo info = NetworkHelper.getActiveNetworkInfo(activity);
        // A null NetworkInfo means there is no active network and is handled as offline below.
        if(info!=null){
        	boolean clearResults=CacheManager.isCleaningExpired(activity);

        	// With a network present but not connected and the data expired, neither branch runs
        	// and no toast is shown.
        	if(info.isConnected() && info.isAvailable() && (CacheManager.isCompetitionExpired("Competiciones", activity) || clearResults)){
         	   AppLog.log("sus","con conexion caducados descargando");
         	   new CompetitionsLoader(activity, clearResults);
            }
            else  if(!CacheManager.isCompetitionExpired("Competiciones", activity)){
         	   AppLog.log("post","con conexion sin caducar obteniendo desde BD");
         	   loadCompetitions(activity);
            }
        }
        else{
        	//Sin conexion
            if(!CacheManager.isCompetitionExpired("Competiciones", activity)){
         	   AppLog.log("post","sin conexion y no caducados obteniendo desde BD");
         	   loadCompetitions(activity);
            }
            else{
         	   AppLog.log("post","sin conexion y caducados no se muestra nada");
         	   Toast.makeText(activity, activity.getString(R.string.sin_conexion_descarga_competiciones), Toast.LENGTH_LONG).show();
         	   expiredShown=true;
            }
        }
        
        // The adapter is built after loading because loadCompetitions assigns a new
        // competitionList, which the adapter must receive.
        SuscripcionesAdapter.estaEnCompeticiones = true;
        listAdapter = new SuscripcionesAdapter(activity,competitionList);
        setListAdapter(listAdapter);
    
        // Inflated with a null parent, so the layout params of the XML root are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.listado_custom_suscripciones, null);
        return v;
    }
    
    public static void loadCompetitions(Context context){
 	   	AppLog.log("caducidadSuscripciones", "********Obtener competiciones");
 	   	database=new Database(context);
 	   	database.open();
 	   
		Cursor competitionCursor=database.query( "valueCompeticion","competiciones",Database.competitionColumns);
		
		// Column indexes are looked up once before the loop; getColumnIndex returns -1 for a
		// missing column.
		int columnaIDCompeticion = competitionCursor.getColumnIndex("valueCompeticion");
		int columnaNombreCompeticion = competitionCursor.getColumnIndex("nombreCompeticion");
		int columnaEstadisticasCompeticion = competitionCursor.getColumnIndex("estadisticasCompeticion");
		int columnaSiguiendoCompeticion = competitionCursor.getColumnIndex("siguiendoCompeticion");
		
		
		 AppLog.log("caducidadSuscripciones", "********cursor competiciones =>" + competitionCursor.getCount());

	

		int id, siguiendo;

		String nombre=null, estadisticas;

		
		// The list is rebuilt on each load, so repeated calls don't duplicate entries; the adapter
		// is pointed at the new list so it shows what was loaded.
		if(competitionCursor.getCount()>=0){
			competitionList=new ArrayList<EventGroup>();
			SuscripcionesAdapter.competiciones=competitionList;
		}

		// The cursor starts before the first row, so the loop visits each row once and adds
		// nothing for an empty result.
		while (competitionCursor.moveToNext()) {


			id= competitionCursor.getInt(columnaIDCompeticion);
			nombre=competitionCursor.getString(columnaNombreCompeticion);
			estadisticas = competitionCursor.getString(columnaEstadisticasCompeticion);
			siguiendo = competitionCursor.getInt(columnaSiguiendoCompeticion);
		
			// Teams are passed as null here; loadTeams fills them in later for a single
			// competition.
			competitionList.add(new EventGroup(id, nombre, null,estadisticas, siguiendo)); 
			
			
			AppLog.log("caducidadSuscripciones", "---"+nombre);
			

		}

		// Closing the cursor and database after reading means each call opens its own connection.
		competitionCursor.close();
		database.close();
	}
    
    public static ArrayList<EquipoSuscripcion> loadTeams(EventGroup evento,int i){
    	//Actualización de los eventos DE UNA COMPETICION
    	
    	database=new Database(activity);
	 	database.open();
	 	
	 	int value = evento.getId();
		// This local list shadows the static teamList, which is left untouched.
		ArrayList<EquipoSuscripcion> teamList = new ArrayList<EquipoSuscripcion>();
		// If the database did not open, nothing is read: an empty list is returned and
		// competitionList stays unchanged.
		if(database.isOpen()){
			
			
			// Selects team rows whose competicionEquipo matches the competition id, which is
			// written into the selection string in quotes.
			Cursor cursor=database.queryRows(Database.teamSubscriptionColumns,"competicionEquipo='" +value + "'" ,null, null, null,null, "suscripcionesEquipo");

			int columnaIDTeamSus = cursor.getColumnIndex("valueEquipo"); 
			int columnaNombreTeamSus = cursor.getColumnIndex("nombreEquipo"); 
			int columnaSiguiendoTeamSus = cursor.getColumnIndex("siguiendo"); 

			

			int id, siguiendo;

			String nombre=null;


			while (cursor.moveToNext()) {

				id= cursor.getInt(columnaIDTeamSus);
				nombre=cursor.getString(columnaNombreTeamSus);
				siguiendo=cursor.getInt(columnaSiguiendoTeamSus);
				AppLog.log("excBD", ""+nombre);
				

				teamList.add(new EquipoSuscripcion(id, nombre, value, siguiendo));


			}
			
			// Replaces entry i with a copy that holds the loaded teams, so i must be the
			// competition's position in competitionList; an index out of range throws
			// IndexOutOfBoundsException.
			competitionList.set(i, new EventGroup(evento.getId(),evento.getName(),teamList, evento.getDescription(), evento.getState()));
			

			cursor.close();
			
			database.close();
			
		}
		return teamList;
    }
    

    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Stored statically so the static loaders and refreshAdapter can use it without an
    	// instance.
    	FragmentListadoSuscripciones.activity = activity;
    }
    
    public static void refreshAdapter(){
    	// notifyDataSetChanged must run on the UI thread, so it is posted there; this lets callers
    	// on other threads use refreshAdapter.
    	activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
		    	listAdapter.notifyDataSetChanged();    
		           AppLog.log("lista","notifyDataset");
		    }
	    });
    }


    
}
