package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CommunitiesLoader;
import com.fensaren.kirolbet.managers.CommunityCache;
import com.fensaren.kirolbet.managers.CompetitionsLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.MenuLoader;
import com.fensaren.kirolbet.managers.NetworkHelper;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SessionChecker;
import com.fensaren.kirolbet.managers.TokenLoader;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento que contiene el menú lateral
 */
public class FragmentSlidingMenuList extends ListFragment {

	/**
	 * Contenedor de referencia al elemento con el icono(ImageView) y el titulo(TextView) de cada fila del menú
	 */
	public static class MenuViewHolder {
		/**
		 * Elemento con el titulo de cada una de las filas del menú lateral
		 */
		public TextView titleView;

		/**
		 * Elemento con el icono de cada una de las filas del menú lateral
		 */
		public ImageView iconView;
	}

	/**
	 * Adapter con todas las filas del menú lateral
	 */
	public class MenuAdapter extends BaseAdapter {

		/*
		 * Todos los elementos del adaptador. Cada uno tendrá como función uno de los tipos que existen
		 */
		public ArrayList<MenuItem> items = new ArrayList<MenuItem>();

		private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		/**
		 * Modifica el título y la página del primer elemento del menú (el elemento situado en la poisición 1, 
		 * y que normalmente será el botón de Login) para que muestre "Mi cuenta" en lugar de "Login"
		 * Manda la orden para que se vuelva a dibujar el menú lateral con estos cambios
		 */
		public void showAccountItem() {

			if(isAdded()){
				MenuItem item = adapter.getItemAt(Integer
						.parseInt(context
								.getString(R.string.posicionBotonLogin)));

				item.setTitle(getString(R.string.lateral_mi_cuenta));
				item.setUrl(context.getString(R.string.linkMiCuenta));
				item.setIcon(R.drawable.cuenta);

				// refreshMenu only appends rows, so the list is emptied first; without this clear
				// every row would be added a second time.
				items.clear();
				adapter.notifyDataSetChanged();
				refreshMenu();
			}

		}

		/**
		 * Modifica el título y la página del primer elemento del menú (el elemento situado en la poisición 1, 
		 * y que normalmente será el botón de Login) para que muestre "Login" en lugar de "Mi cuenta"
		 * Manda la orden para que se vuelva a dibujar el menú lateral con estos cambios
		 */
		public void showLoginItem() {
			MenuItem item = adapter.getItemAt(Integer
					.parseInt(context
							.getString(R.string.posicionBotonLogin)));

			item.setTitle(context
					.getString(R.string.lateral_login));
			item.setUrl(context
					.getString(R.string.linkLogin));
			item.setIcon(R.drawable.cuenta);

			// As in showAccountItem, the list is cleared before refreshMenu rebuilds it, or rows
			// would be duplicated.
			items.clear();
			adapter.notifyDataSetChanged();
			refreshMenu();
		}

		/**
		 * Añade un nuevo elemento al adaptador
		 * @param item Elemento con información relativa a un elemento del menú(Título,icono,tipo,URL...)
		 */
		public void addItem(MenuItem item) {
			items.add(item);
		}

		@Override
		public int getItemViewType(int position) {
			return getItemAt(position).getType();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Devulve el elemento del array que se corresponde con la posición indicada
		 * @param position La posición en el adaptador, empezando por 0
		 */
		public MenuItem getItemAt(int position) {
			return items.get(position);
		}

		/**
		 * Prepara cada fila del menú
		 */
		@SuppressLint("NewApi") @Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The row type comes straight from MenuItem.getType and must stay in 0..12 to match
			// getViewTypeCount.
			int rowType = getItemViewType(position);

			View view = convertView;

			MenuViewHolder holder = new MenuViewHolder();

			/*
			 * Depende del tipo de elemento que sea, se prepara el layout para cada fila del menú lateral
			 */

			switch (rowType) {

			case 0 :
				/*Elemento Buscador*/
				view = inflater.inflate(
						R.layout.sliding_menu_search,null);
				final EditText searchBox       = (EditText)     view.findViewById(R.id.buscador);
				searchBox.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.fuente_menu_lateral)));
				final ImageView clearButton    = (ImageView)  view.findViewById(R.id.borrar);
				holder.iconView      = (ImageView) view.findViewById(R.id.lupa);

				/* Borra el texto del buscador :*/
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText("");
					}
				});

				/*Muestra el boton de borrar si hay texto escrito en el buscador*/
				searchBox.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The clear button shows while there is text and hides again once the box
						// is emptied.
						if (s.length() > 0 ) {
							clearButton.setVisibility(clearVisibility);
						} else {
							clearButton.setVisibility(View.GONE);
						}
					}
				});

				/*Pulsa el boton de acción del teclado y realiza la búsqueda*/
				searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override 
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							String search = searchBox.getText().toString();

							// Searches need at least 4 characters; shorter text only shows a
							// warning. The text is appended, encoded, to the localized search link.
							if (searchBox.getText().length() < 4) {
								Toast.makeText(context,getString(R.string.lateral_buscador_warning),toastDuration).show();

							} else {
								WebViewManager.loadPage(LocaleManager.replaceDefaultLanguage(getString(R.string.link_busqueda),context)+Uri.encode(search), context, false);
								MainActivity.slidingMenu.showContent();
							}
						}
						// Returning false leaves the editor action unconsumed, so the default
						// handling still runs.
						return false;
					}
				});

				break;

			case 1 :
				break;

			case 2 :
				/*Elemento Item*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);
				setRowClick(view, position);
				break;
			case 3 :
				/*Elemento Separador*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row_section,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				break;
			case 4 :
				/*Elemento Cuenta*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);

				setRowClick(view, position);
				break;
			case 5 :
				/*Elemento Idioma*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row_idiomas,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				setRowClick(view, position);
				break;
			case 6 :
				/*Elemento más*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);
				setMoreSportsClick(view, position);
				break;
			case 7 :
				/*Elemento menos*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);
				setFewerSportsClick(view, position);
				break;
			case 8 :
				/*Elemento Más idiomas*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);
				setLanguageClick(view, position);
				break;
			case 9 :
				/*Elemento Cambio de Comunidad*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row_cambio_comunidad,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);

				setRowClick(view, position);
				break;
			case 10 :
				/*Elemento Licencia de Comunidad*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row_licencia_comunidad,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.textoLicencia);

				setRowClick(view, position);
				break;
			case 11 :
				/*Elemento Tarjeta de Tipo Item*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);
				setRowClick(view, position);
				break;
			case 12 :
				/*Elemento Tarjeta de Tipo Item*/
				view = inflater.inflate(
						R.layout.sliding_menu_dark_row,
						null);
				holder.titleView = (TextView) view
				.findViewById(R.id.row_title);
				holder.iconView = (ImageView) view
				.findViewById(R.id.row_icon);
				setRowClick(view, position);
				break;
			}
			view.setTag(holder);

			MenuItem item;
			switch (rowType) {
			case 0 :
				/*Elemento Buscador*/
				item = items.get(position);
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;
			case 1 :
				break;
			case 2 :
				/*Elemento Item*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;
			case 3 :
				/*Elemento Separador*/
				holder.titleView.setText(items.get(position).getTitle());
				break;
			case 4 :
				/*Elemento Cuenta*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;
			case 5 :
				/*Elemento Idioma*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				break;
			case 6 :
				/*Elemento más deportes*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;
			case 7 :
				/*Elemento menos deportes*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon()));
				break;
			case 8 :
				/*Elemento idioma*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;
			case 9 :
				/*Elemento Cambio de comunidad*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;
			case 10 :
				/*Elemento Licencia de comunidad*/
				holder.titleView.setText(CommunityCache.getCommunityValue(PrefsHelper.getCommunityId(context),3,context));
				break;
			case 11:
				/*Elemento Tarjeta de tipo Item*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;

			case 12:
				/*Elemento Tarjeta de tipo Item*/
				item = items.get(position);
				holder.titleView.setText(item.getTitle());
				holder.iconView.setImageDrawable(getResources().getDrawable(item.getIcon())); 
				break;

			}

			return view;
		}

		private void setLanguageClick(View view, final int position) {
			/*
			 * Pulsa sobre "Más idiomas " dentro del apartado de
			 * "Idioma"
			 */
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppLog.debug("pulsa","enIdiomas");
					// Both flags are set and the rows rebuilt, so loadLanguages now adds every
					// language.
					showAllLanguages = true;
					languagesOpened = true;
					items.clear();

					refreshMenu();
					notifyDataSetChanged();
				}
			});
		}

		private void setFewerSportsClick(View view, final int position) {
			/* Pulsa sobre "Menos deportes" dentro del apartado de "Deportes" */
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					sportsExpanded = false;
					items.clear();
					refreshMenu();
					notifyDataSetChanged();
				}
			});
		}

		private void setMoreSportsClick(View view, final int position) {
			/* Pulsa sobre "más deportes" dentro del apartado de "Deportes" */
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When sportsList.size() exceeds 5, the same limit loadSports uses, the list
					// expands in place. Otherwise the linkMasDeportes page is loaded.
					if (sportsList.size() > 5) {
						AppLog.debug("masDep",">5");
						sportsExpanded = true;
						items.clear();
						refreshMenu();
						notifyDataSetChanged();
					} else {

						WebViewManager.loadPage(LocaleManager.localizeUrl(getString(R.string.linkMasDeportes),context), context, false);
						MainActivity.slidingMenu.showContent();
					}

				}
			});

		}

		private void setRowClick(View view, final int position) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					TextView titleView  = (TextView) v.findViewById(R.id.row_title);
					TextView changeView = (TextView) v.findViewById(R.id.cambiar);
					// The action below is chosen by comparing this visible title with string
					// resources. Two resources with the same text would always take the first
					// matching branch.
					final String title = titleView.getText() + "";
					languagePath = preferences.getString("idioma",
							"/esp/");
					String rowUrl = getItemAt(position).getUrl();

					currentUrl = PrefsHelper.getHost(context)
					+ rowUrl;

					AppLog.debug("array", "entraOnClickListener");
					/*Cambio de idioma*/
					if (languageMap.containsKey(title)) {
						MainActivity.slidingMenu
						.setOnClosedListener(new SlidingMenu.OnClosedListener() {
							boolean isPending = true;

							@Override
							public void onClosed() {
								if (this.isPending) {
									this.isPending = false;
									changeLanguage(title);
									languagesOpened = false;
								}
								sportsExpanded = false;
							}
						});
					}
					AppLog.debug("array", "mData =>" + items.size());
					AppLog.debug("array", "" + position);
					currentUrl = LocaleManager.localizeUrl(currentUrl, context);
					String urlActual = WebViewManager.webView
					.getUrl();
					// This is used in the last branch so that tapping the page already shown does
					// not reload it.
					boolean currentPage = currentUrl
					.equals(urlActual);
					String loginString = context
					.getString(R.string.lateral_login);
					String logoutString = context
					.getString(R.string.lateral_logout);

					String webCompletaString = context
					.getString(R.string.lateral_web_completa);
					String ayudaString = context
					.getString(R.string.lateral_ayuda);
					String notificacionesString = context
					.getString(R.string.lateral_notificaciones);
					String boletoCanjeString = context
					.getString(R.string.lateral_boleto);
					String escanearBoletosString = context
					.getString(R.string.escanearBoleto);


					String mapaString = context.getString(R.string.mapas);

					WebViewManager.isMobilePage();

					if (title.equals(loginString)) {

						Intent login_intent = new Intent(); // Define un Intent para lanzar el LoginActivity

						login_intent.setClass( // Completa el intent de lanzar al LoginActivity
								context,
								LoginActivity.class);

						// LoginActivity receives the ASP.NET_SessionId cookie of the current page
						// along with that page's URL.
						String cookie = WebViewManager.getCookieValue(urlActual, "ASP.NET_SessionId");
						login_intent.putExtra("COOKIE_SESSION", cookie);
						login_intent.putExtra("urlActual", WebViewManager.webView.getUrl());
						startActivity(login_intent);
					}
					else if (title
							.equals(mapaString)) {
						Intent map_intent = new Intent();
						map_intent.setClass(
								context,
								MapView.class);
						startActivity(map_intent);
					}
					else if (title
							.equals(escanearBoletosString)) {

						MainActivity.requestCameraScan(getActivity());

					}
					else if (title
							.equals(ayudaString)
							|| title.equals(webCompletaString)) {
						new TokenLoader(context, preferences,
								rowUrl);
						MainActivity.slidingMenu
						.showContent();

						/*Boton de notificaciones*/
					}
					else if (title
							.equals(notificacionesString)) {
						// The notifications screen opens only when config_notificaciones is "1".
						if (context
								.getString(
										R.string.config_notificaciones)
								.equals("1")) {
							Intent intent = new Intent();
							intent.setClass(
									context,
									ListadoNotificaciones.class);
							startActivity(intent);
						}
					} else if (changeView != null) {
						Intent intent = new Intent();
						intent.setClass(context,
								ElegirComunidad.class);
						intent.putExtra("desdeAjustes",
								"true");
						startActivity(intent);
					}
					else if (title
							.equals(logoutString)) {
						String lang = LocaleManager
						.getSavedLanguage(context);
						WebViewManager.webView
						.loadUrl("javascript:apiApp.logOut('" + lang + "')");
						MainActivity.slidingMenu
						.showContent();
					} else if (title
							.equals(boletoCanjeString)) {

						WebViewManager.webView
						.loadUrl("javascript:apiApp.toggleBetslip()");
						MainActivity.slidingMenu
						.showContent();
					} else {
						// Language rows end up here too. They never load a page, because
						// languageMap holds their title.
						if ((!currentPage)
								&& (!languageMap
										.containsKey(title))) {
							WebViewManager.loadPage(
									rowUrl, context, false);
						}
						MainActivity.slidingMenu
						.showContent();
					}
				}
			});

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Android requires getItemViewType to return values from 0 to this count minus 1, so
			// this must cover every row type, 0 to 12.
			return 13;
		}
	}	

	/*Contexto de la aplicación*/
	public static Context context = null;

	/** Controla si se puede mostrar la mayor parte de los deportes en el menú lateral */
	public static boolean sportsExpanded = false;

	static SharedPreferences preferences;

	/* Idiomas (json con todos los existentes).  */
	private static JsonObject languagesJson;

	/*Número de idiomas a mostrar inicialmente*/
	private static int maxLanguages;

	private static com.google.gson.JsonArray sportsList;

	private static boolean languagesOpened;
	private static boolean showAllLanguages = false;

	public static boolean menuReloadPending;

	String languagePath = "";

	private static String baseUrl;

	public static String currentUrl = "";

	/**
	 * Adaptador con todas las filas del menu lateral
	 */
	public static MenuAdapter adapter;

	/**
	 * Menú lateral con todas las filas
	 */
	public ListView menuList = null;

	int clearVisibility = View.VISIBLE;
	int defaultRowType = 1;
	int linkRowType = 2;
	int toastDuration = Toast.LENGTH_LONG;

	/**
	 * Id de la comunidad en la que no se muestra la tarjeta web salvo que se indique que está disponible
	 */
	private static String tjtWebRegion = "7";

	Intent launchIntent = null;

	/**
	 * Mapa donde almacenaremos los idiomas
	 */
	private static HashMap<String, LanguageEntry> languageMap;

	private static Iterator<Map.Entry<String, com.google.gson.JsonElement>> languageIterator;

	private static int languageLimit;

	private static int languageCount;

	/**
	 * Guarda el contexto y el intent de la actividad a la que se une el fragmento
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// context is static, so each attached fragment instance overwrites it and every static
		// method uses the latest one.
		this.context = activity;
		launchIntent = activity.getIntent();
	}

	/**
	 * Cuando se crea el menú lateral se cargan todas las opciones y se muestran
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// preferences, adapter and maxLanguages must be set before refreshMenu, which is static
		// and reads all of them.
		preferences = PrefsHelper.getPrefs(context);

		adapter = new MenuAdapter();
		menuList = getListView();

		
		maxLanguages = Integer.parseInt(getString(R.string.maxIdiomasMostrar));
		setListAdapter(adapter);

		super.onActivityCreated(savedInstanceState);

		refreshMenu();
		styleMenuList();
 

		baseUrl = PrefsHelper.getHost(context);

		// Closing the sliding menu collapses the sports list again for the next rebuild.
		MainActivity.slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				sportsExpanded = false;
			}
		});
	}

	private void styleMenuList() {
		int separatorColor = getResources().getColor(R.color.color_separador_menu_lateral);
		menuList.setDivider(new ColorDrawable(separatorColor));
		menuList.setDividerHeight(1);
		menuList.setBackgroundResource(R.drawable.color_menu_lateral);

	}

	/** 
	 * Refresca el menú lateral(Lo actualiza, ya sea por pulsar sobre algún elemento del menú o por
	 * redimensionar la ventana
	 */
	public static void refreshMenu() {
		AppLog.debug("idioma","idiomaAlRefrescar"+Locale.getDefault());
		MenuItem busqueda          	  = new MenuItem(context.getResources().getString(R.string.lateral_inicio),R.drawable.lupa, 0,"Sin enlace");//buscador
		MenuItem inicio            	  = new MenuItem(context.getResources().getString(R.string.lateral_inicio),R.drawable.home, 2,context.getString(R.string.linkIndex));
		MenuItem login                = buildAccountItem();
		MenuItem live              	  = new MenuItem(context.getResources().getString(R.string.lateral_live),R.drawable.live_lateral,2,context.getString(R.string.linkLive));
		MenuItem kirolpocket          = new MenuItem(context.getResources().getString(R.string.lateral_kirolpocket),R.drawable.lateral_mis_boletos, 2,context.getString(R.string.linkKirolPocket));
		MenuItem tarjeta_web          = new MenuItem(context.getResources().getString(R.string.lateral_tjtwebempresa),R.drawable.lateral_tjtweb,2,context.getString(R.string.linkTjtWeb));
		MenuItem estadisticas         = new MenuItem(context.getResources().getString(R.string.lateral_estadisticas),R.drawable.lateral_estadisticas,2,context.getString(R.string.linkEstadisticas));
		MenuItem mi_cuenta            = null;
		if(SessionChecker.hasStoredSession(context)){
			mi_cuenta = new MenuItem(context.getResources().getString(R.string.lateral_mi_cuenta),R.drawable.old_micuenta, 4,context.getString(R.string.linkMiCuenta));
		}
		MenuItem casino               = new MenuItem(context.getResources().getString(R.string.lateral_casino),R.drawable.lateral_casino, 2,context.getString(R.string.linkCasino));
		MenuItem sectionDeportes      = new MenuItem(context.getResources().getString(R.string.lateral_deportes),R.drawable.logo_grande, 3,"miURL");
		MenuItem microsite_mundial    = new MenuItem(context.getResources().getString(R.string.lateral_microSiteMundial),R.drawable.i18,2,context.getString(R.string.linkMicrositeMundial));
		MenuItem deportes_galgos      = new MenuItem(context.getResources().getString(R.string.lateral_galgos),R.drawable.galgos,2,context.getString(R.string.linkGalgos));
		MenuItem mas_deportes         = new MenuItem(context.getResources().getString(R.string.lateral_mas_deportes),R.drawable.mas_deportes,6,context.getString(R.string.linkMasDeportes));
		MenuItem menos_deportes       = new MenuItem(context.getResources().getString(R.string.lateral_menos_deportes),R.drawable.menos_deportes, 7,context.getString(R.string.linkMasDeportes));
		MenuItem sectionIdioma        = new MenuItem(context.getResources().getString(R.string.lateral_idioma),R.drawable.logo_grande, 3, "sinURL");
		MenuItem mas_idiomas          = new MenuItem(context.getResources().getString(R.string.lateral_mas_idiomas),R.drawable.mas_deportes, 8,PrefsHelper.getHost(context));
		MenuItem sectionOtros         = new MenuItem(context.getResources().getString(R.string.lateral_otros),R.drawable.logo_grande, 3, "sinURL");
		MenuItem notificaciones       = new MenuItem(context.getResources().getString(R.string.lateral_notificaciones),R.drawable.notificacion_old, 2,"sinURL");
		MenuItem sectionComunidad      = new MenuItem(context.getResources().getString(R.string.nombreApp).toUpperCase(), R.drawable.logo_grande, 3,"sinURL");
		MenuItem cambio_comunidad      = new MenuItem(CommunityCache.getCommunityValue(PrefsHelper.getCommunityId(context), 1, context), R.drawable.cambiar_android, 9,context.getString(R.string.linkWebCompleta));
		MenuItem licencia_comunidad    = new MenuItem(context.getResources().getString(R.string.nombreApp).toUpperCase(), R.drawable.logo_grande, 10,"sinURL");
		MenuItem ayuda                 = new MenuItem(context.getResources().getString(R.string.lateral_ayuda),R.drawable.ayuda, 2,context.getString(R.string.linkAyuda));
		MenuItem web_completa          = new MenuItem(context.getString(R.string.lateral_web_completa),R.drawable.expand, 2,context.getString(R.string.linkWebCompleta));
		MenuItem escanearBoletos       = new MenuItem(context.getResources().getString(R.string.escanearBoleto),R.drawable.lateral_escaner, 11,context.getString(R.string.linkBoleto));
		MenuItem mapa                  = new MenuItem(context.getResources().getString(R.string.mapas),R.drawable.lateral_mapa, 12,context.getString(R.string.linkBoleto));

		// The order of the addItem calls below is the row order of the menu. Nothing here removes
		// old rows, so callers must clear adapter.items first.
		addItem(busqueda);

		addItem(inicio);

		// The account row lands at index 2, after the search and home rows. showAccountItem and
		// showLoginItem fetch the row at posicionBotonLogin, so that resource must name this same
		// index, and any row inserted before it shifts the target.
		addItem(login);
		if(SessionChecker.hasStoredSession(context)){
			addItem(new MenuItem(context.getResources().getString(R.string.lateral_mi_cuenta),R.drawable.old_micuenta, 4,context.getString(R.string.linkMiCuenta)));
		}

		addItem(live); 
		if(context.getString(R.string.config_kirolpocket).equals("1")){
			addItem(kirolpocket);
		}
		if(PrefsHelper.getString("casinoAvailable", context).equals("true")){
			addItem(casino);
		}
		//Notificaciones
		if(context.getString(R.string.config_notificaciones).equals("1")) addItem(notificaciones);

		//Tarjeta Web
		if(PrefsHelper.getString("tarjetaWebAvailable", context).equals("true")){
			addItem(tarjeta_web);
		}else if(!PrefsHelper.getString("tarjetaWebAvailable", context).equals("false")){
			if(context.getString(R.string.config_tjtweb).equals("1")){
				if(!PrefsHelper.getCommunityId(context).equals(tjtWebRegion)){
					addItem(tarjeta_web);
				}
			}
		}
 
		//Estadisticas de BetRadar
		if(PrefsHelper.getString("betRadarStatsMobileActive", context).equals("true")) addItem(estadisticas);
		addItem(sectionDeportes);
		//Microsite del mundial
		if(PrefsHelper.getString("microSiteMundialAvailable", context).equals("true")){
			addItem(microsite_mundial);
		}
		// loadMenuData has to run before loadSports and loadLanguages because it sets sportsList
		// and languagesJson. A cached menu that does not parse gives way to the default one; if
		// that fails too, both keep whatever an earlier call left in them.
		loadMenuData();
		loadSports();
		if(context.getString(R.string.config_galgos).equals("1")) addItem(deportes_galgos);
		// Example: with 8 sports collapsed, loadSports adds 5 rows and this "más deportes" row
		// follows. Once expanded, all 8 are added and "menos deportes" takes its place.
		if (!sportsExpanded) addItem(mas_deportes); else addItem(menos_deportes);
 
		//Si es el apk de todas las comunidades
		if(context.getString(R.string.config_comunidades).equals("1")){
			addItem(sectionComunidad); 
			addItem(cambio_comunidad);
			addItem(licencia_comunidad);
		}

		addItem(sectionIdioma); 
    	loadLanguages();

		// Example: 7 languages with maxIdiomasMostrar at 4 gives 4 language rows plus "más
		// idiomas". After that row is tapped, showAllLanguages lets all 7 appear and this row is
		// skipped.
		if (languageCount > maxLanguages && !showAllLanguages) addItem(mas_idiomas);
		addItem(sectionOtros);
		

		if(context.getString(R.string.config_escaner_de_boletos).equals("1")) addItem(escanearBoletos);
		
		if(context.getString(R.string.config_red_terrestre).equals("1")) addItem(mapa);
		

		addItem(ayuda);
		addItem(web_completa);

		adapter.notifyDataSetChanged();
	}

	public static void loadLanguages() {


		languageMap = new HashMap<String, LanguageEntry>();
		Set<Map.Entry<String, com.google.gson.JsonElement>> set = languagesJson
				.entrySet();
		languageIterator = set.iterator();

		languageCount = set.size();

		languageLimit = languageCount;
		AppLog.debug("idioma",languageLimit+"");
		/*
		 * Si hay más idiomas de los que queremos ver, y se pulsa sobre "Más"
		 * límite= l número de idiomas
		 */
		if (languageCount > maxLanguages && showAllLanguages) {
			languageLimit = languageCount;
		} else {
			languageLimit = maxLanguages;
		}

		int count = 0;
		while (languageIterator.hasNext() && (count < languageLimit)) {
			AppLog.debug("idioma","limite: "+languageLimit+" count: "+count);

			Map.Entry<String, com.google.gson.JsonElement> entry = languageIterator
					.next();
			String key = entry.getKey();
			String idiomaTitle = entry.getValue().getAsString();


			// The row label and the languageMap key are the first two characters of the language
			// title, upper-cased in the current locale; for example "español" gives "ES". A title
			// shorter than two characters leaves both null. Two titles sharing their first two
			// letters both get rows, but the later one replaces the earlier in languageMap.
			String iniciales = null;
			Pattern pat = Pattern.compile("^(..)");
			Matcher m = pat.matcher(idiomaTitle);
				if (m.find()) {
					iniciales = (m.group(1).toUpperCase(LocaleManager.getCurrentLocale()));
				}
			MenuItem languageItem = new MenuItem(iniciales,R.drawable.logo_grande, 5,context.getString(R.string.linkIndex));
			languageMap.put(iniciales, new LanguageEntry(key,idiomaTitle));
			addItem(languageItem);
			count++;
			AppLog.debug("key",iniciales+"");
		}

	}

	
	private static void loadSports(){
		if (sportsList != null) {
			int limit;
			if (sportsExpanded == true) {
				limit = sportsList.size();
			} else {
				limit = 5;
			}

			// Every entry is visited, but only those with an index below limit become rows. The
			// collapsed limit of 5 matches the threshold checked in setMoreSportsClick.
			for (int i = 0; i < sportsList.size(); i++) {
				if (i < limit) {
					try {
						JsonObject sportEntry = (JsonObject) sportsList
								.get(i);



						String display = null;
						// A "titulo" field takes precedence over "display" for the row label.
						if (sportEntry.has("titulo")){
							display = sportEntry.get(
									"titulo").getAsString();	
						}else{
							display = sportEntry.get(
									"display").getAsString();
						}



						String	value = sportEntry.get("value").getAsString();

						JSONObject jObjSport = new JSONObject();
						jObjSport.put("display",display);
						jObjSport.put("value", value);




						// Each sport row links to linkDeporte + "/" + value and uses the icon that
						// getIconId finds for the same value.
						MenuItem item = new MenuItem(display, getIconId(value),
								2, context.getString(R.string.linkDeporte)
								+ "/" + value);

						addItem(item);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
	}
	
	private static void loadMenuData(){
		com.google.gson.Gson gson = new com.google.gson.Gson();
		/*Carga archivo json con el que se crean los menú laterales*/
		FileReader reader;
		try {
			String language = LocaleManager.getSavedLanguage(context);

			SportsConfig json = null;
			if (hasCachedMenu()) {
				AppLog.debug("infoFrag","cargar lateral existe archivo");

				// This path must stay identical to the one built in hasCachedMenu:
				// filesDir/menuData_<community id>_<saved language>.json.
				reader = new FileReader(
						context.getFilesDir()
						+ "/menuData_"
						+ PrefsHelper.getCommunityId(context) 
						+ "_"
						+ LocaleManager.getSavedLanguage(context)
						+ ".json");

				try {
					json = gson.fromJson(reader, SportsConfig.class);
				} catch (com.google.gson.JsonParseException e) {
					// A cached menu cut short or unreadable gives way to the default one below.
					e.printStackTrace();
				}
				reader.close();

			}
			if (json == null) {
				json = gson.fromJson(loadDefaultJson(language),SportsConfig.class);
			}
			sportsList = json.sports;

			// Obtenemos los idiomas(todos los existentes).
			languagesJson = json.languages;

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (com.google.gson.JsonIOException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/*Función que abre el json por defecto del idioma (o el de español si no existe)*/
	public static com.google.gson.stream.JsonReader loadDefaultJson(String language) {
		com.google.gson.stream.JsonReader reader = null;
		AssetManager am = context.getResources().getAssets();

		try {
			if (MenuDataCache.assetExists(context, language)) {
				AppLog.debug("infoFrag","existe el archivo def_"
						+ language + ".json");
				// Assets are decoded as ISO-8859-1, so def_*.json files must be stored in that
				// encoding. When no asset exists for the language, def_esp.json is read instead.
				// On IOException the method returns null.
				reader = new com.google.gson.stream.JsonReader(new InputStreamReader(am.open("def_"+ language +".json"),"ISO-8859-1"));
			} else {
				AppLog.debug("infoFrag","no existe el archivo def_"
						+ language + ".json");
				reader = new com.google.gson.stream.JsonReader(new InputStreamReader(am.open("def_esp.json"),"ISO-8859-1"));
			}



		} catch (IOException e) {
			e.printStackTrace();
		} 

		return reader;

	}

	private static int getIconId(String iconValue){
		// Example: value "futbol" looks up the drawable "ifutbol". getIdentifier returns 0 when no
		// such resource exists, and then the ayuda icon is used.
		String mDrawableName = "drawable/i" + iconValue;
		int resId = context.getResources().getIdentifier(
				mDrawableName, null, context.getPackageName());

		if(resId == 0 ) resId = context.getResources().getIdentifier("drawable/ayuda", null, context.getPackageName());

		return resId;
	}

	private static MenuItem buildAccountItem() {
		MenuItem login;
		// A non-empty stored user id gives a logout row linking to the account page; otherwise a
		// login row is built. Both are type 4, so setRowClick decides the action from the title
		// text.
		boolean hasUserId = !preferences.getString(WebViewManager.userIdKey,"").equals("");
		if (hasUserId) {
			login = new MenuItem(
					context.getResources().getString(R.string.lateral_logout),
					R.drawable.cuenta, 4, context.getString(R.string.linkMiCuenta));

		} else {
			login = new MenuItem(
					context.getResources().getString(R.string.lateral_login),
					R.drawable.cuenta, 4,context.getString(R.string.linkLogin));
		}
		return login;
	}

	/*Añade un nuevo elemento al array de items del menú*/
	private static void addItem(MenuItem item) {
		adapter.addItem(item);
	}

	/**
	 * Lanza la web de acceso limitado por sessionToken
	 * @param url url a la que se quiere ir. Si empieza por "http" o "https" se 
	 * le asigna directamente a la web. En caso contrario, se le añaden otros parámetros
	 * @param mainActivity Clase MainActivity desde la que se lanza. Necesaria para crear un nuevo Intent
	 * @param token sessionToken recibido
	 */
	public static void openLink(String url, Activity mainActivity, String token) {

		Intent loadUrl;
		String host = PrefsHelper.getHost(context);
		String language = LocaleManager.getSavedLanguage(context);
		//miramos si la pagina no tiene http
		boolean isRelativeUrl = !url.contains("http") && !url.contains("https");
		String paginaDestino;

		if (isRelativeUrl) {
			// nredirect is joined with "&" when url already has a query, else with "?", and the whole
			// url is one encoded parameter. Example: url "/a?b=1" gives ...&url=/a?b=1%26nredirect=1.
			paginaDestino = host + "/" + language + "/Application/RedirectSession?token=" + token + "&url="+Uri.encode(url+(url.contains("?")?"&nredirect=1":"?nredirect=1"), "/?=");
		}else{
			paginaDestino = url;
		}
		/*Ir a la página que se asigne en paginaDestino*/
		loadUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(paginaDestino));
		mainActivity.startActivity(loadUrl);
	}

	/**
	 * Lanza la web de acceso limitado por sessionToken
	 * @param url 							url a la que se quiere ir
	 * @param mainActivity 			clase MainActivity desde la que se lanza. Necesaria para crear un nuevo Intent
	 * @param token							sessionToken recibido
	 * @param tipoRedireccion		el tipo de redireccionamiento,para añadirlo, si la url lo requiere
	 */
	public static void openRedirectLink(final String url, Activity mainActivity, String token,String tipoRedireccion) {
		Intent loadUrl;

		String completeUrl = "";
		String host = PrefsHelper.getHost(context);
		String language = LocaleManager.getSavedLanguage(context);


		try {
			int tipoRedirect = Integer.parseInt(tipoRedireccion);

			// Only types 0, 1 and 2 build a URL. For any other number completeUrl stays empty and
			// the intent is still started with it. A non-numeric tipoRedireccion, or any exception
			// from startActivity, is caught and only logged.
			switch(tipoRedirect){

				case 0:
				case 1:
				case 2:
					// Example: host H, url "x" and token T give
					// H/Mobile/LogRedirect?redirectTo=/x&tk=T; an "&" in url is encoded.
					completeUrl = host+"/Mobile/LogRedirect?redirectTo=/"+Uri.encode(url, "/?=")+"&tk="+token;
					break;
				default:
					break;
			}

			AppLog.debug("ingresoApps",Uri.parse(completeUrl)+"");
		loadUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(completeUrl));
		mainActivity.startActivity(loadUrl);

		}catch(Exception ex){


			AppLog.debug("excingresoApps",ex+"");

		}

	}

	public static boolean hasCachedMenu(){

		// This is the same file name loadMenuData reads, so there is one cache file per community
		// and language pair.
		File f = new File(
				context.getFilesDir()
				+ "/menuData_"
				+ PrefsHelper.getCommunityId(context) 
				+ "_"
				+ LocaleManager.getSavedLanguage(context)
				+ ".json");
		AppLog.debug("alex", "archivoCache : " + f.exists());
		return f.exists();
	}

	public static JsonObject getLanguagesJson() {
		return languagesJson;
	}


	/**
	 * Cambia el idioma, recargando el menú lateral, para mostrar ese idioma en las 
	 * filas de opciones del menú
	 * @param idiomaTitle Iniciales del idioma tal y como se muestran en el menú
	 */
	public static void changeLanguage(String idiomaTitle) {

		LanguageEntry entry = languageMap.get(idiomaTitle);
		if (entry != null) {

			String ref = "/" + entry.key + "/";

			// This runs before setLanguage, so the reset key uses the community id and whatever
			// getSavedLanguage returns at this moment.
			resetCompetitionExpiry();

			LocaleManager.setLanguage(context, entry.getName(), ref);

			refreshCommunityCache();


			if (MenuDataCache.menuDataExists(context)) {
				AppLog.debug("infoFrag","el archivo existe");


				if (MenuDataCache.isMenuDataExpired(context,preferences)) {
					AppLog.debug("infoFrag","el archivo ha caducado");

					// The flag is cleared here, but fetchMenuFromServer sets it to true again, so
					// it ends up true after this branch.
					menuReloadPending = false;
					fetchMenuFromServer();

				}else{
					AppLog.debug("infoFrag","podemos usar el que hay guardado");

					// The stored menu is still valid, so the rows are rebuilt now and no reload is
					// left pending.
					menuReloadPending = false;


					adapter.items.clear();
					refreshMenu();

				}
			} else {
				AppLog.debug("infoFrag","el archivo no existe");

				// With no stored menu, the rows are not rebuilt here and menuReloadPending is left
				// true.
				fetchMenuFromServer();
			}

			updateMenuTitles();
			loadCompetitions();

			// The first argument passed to apiApp.changeLanguage is always an empty string; the
			// second is the language key from languageMap.
			WebViewManager.webView.loadUrl("javascript:apiApp.changeLanguage(" + "'" + "" + "'" + "," + "'" + entry.getKey() + "'" + ")");
		}
	}

	private static void refreshCommunityCache() {
		if (CacheManager.isKeyExpired("communities_cache", context)){
			new CommunitiesLoader(context, null, preferences);
		}
	}

	private static void resetCompetitionExpiry() {
		PrefsHelper.saveLong("caducidadCompeticiones_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context), 0L, context);
	}

	private static void loadCompetitions() {
		NetworkInfo activeNwkInfo = NetworkHelper.getActiveNetworkInfo(context);
		if (activeNwkInfo != null) {
			boolean expired = CacheManager.isCleaningExpired(context);
			// Competitions load when the network is connected, available and due for a refresh, or
			// when a reload is forced whatever the connection state. Nothing happens when there is
			// no active network info at all.
			if ((activeNwkInfo.isConnected() && activeNwkInfo.isAvailable() && CacheManager.isCompetitionExpired("Competiciones", context)) || expired){
				new CompetitionsLoader(context, expired);
			}
		}
	}

	private static void fetchMenuFromServer() {
		new MenuLoader(context, preferences, true);
		// The flag is set only after the MenuLoader has been constructed.
		menuReloadPending = true;
	}

	private static void updateMenuTitles() {
		MainActivity.optionsMenu.findItem(R.id.camera).setTitle(R.string.escanearBoleto);
		MainActivity.optionsMenu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
		MainActivity.optionsMenu.findItem(R.id.salir).setTitle(R.string.salir);
		MainActivity.optionsMenu.findItem(R.id.notification).setTitle(R.string.notificaciones_opciones);  
		MainActivity.optionsMenu.findItem(R.id.refrescar).setTitle(R.string.boton_refrescar);
		MainActivity.optionsMenu.findItem(R.id.map).setTitle(R.string.mapas);
	}

}
