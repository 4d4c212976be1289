/*
 * Notifications screen with three swipeable tabs (events, competitions, teams) backed by
 * NotificationsPagerAdapter and a PagerSlidingTabStrip. onCreate stores the activity, pager, title
 * view and action bar in static fields so the static updateTabTitle can rewrite the heading
 * whenever the selected page changes. The menu opens the subscriptions list, and Up or Back calls
 * returnHome, which starts the main or welcome screen when MainActivity.appContext is null, then
 * finishes. onStart and onStop report the screen to AnalyticsTracker.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.welcome.Welcome;

public class ListadoNotificaciones extends AppCompatActivity
{

    // application context
    public static Context appContext;
    public SharedPreferences preferences = null;
    public static ActionBar actionBar;
    private NotificationsPagerAdapter notificationsAdapter;   // adaptador de paginas de las pestañas
    public String locale;
    private PagerSlidingTabStrip tabs;
    /**
     * Static so updateTabTitle, which is static, can reach the views without an instance.
     */
    public static ViewPager viewPager;    // vista de las pestañas
    public static TextView titleView;     // texto del titulo de la pestaña
    /**
     * Set to true in onCreate and never reset here.
     */
    public static boolean initialized;
    /**
     * Index of the selected tab, 0 to 2, updated by the page listener.
     */
    public static int currentTab;
    /**
     * Cleared by returnHome when it launches a new home screen.
     */
    public static boolean mainLaunched;
    boolean exiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListadoNotificaciones.appContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(ListadoNotificaciones.appContext);
        locale = LocaleManager.getSavedLanguage(ListadoNotificaciones.appContext);

        setContentView(R.layout.activity_listado_notificaciones);

        // Show the Up button in the action bar.
        setupActionBar();

        initialized = true;

        // Configuración de las pestañas
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Must be assigned before updateTabTitle is first called below, since that method writes
        // to it.
        titleView = (TextView) findViewById(R.id.textTituloTab);
        FontHelper.applyTypeface(titleView, appContext, appContext.getString(R.string.fuente_normal));

        notificationsAdapter = new NotificationsPagerAdapter(getSupportFragmentManager(), appContext);
        // The adapter has to be on the pager before setupTabs, because the strip builds its tabs
        // from the pager's adapter.
        viewPager.setAdapter(notificationsAdapter);
        this.tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        setupTabs();

        // Configuracion inicial de tabs
        currentTab = 0;
        updateTabTitle(currentTab);
        // The listener goes on the strip, not the pager: PagerSlidingTabStrip installs its own
        // listener on the pager and forwards page events to this one.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
                // actualiza titulo tab
                AppLog.debug("tab", "pos: " + position);
                currentTab = position;
                updateTabTitle(currentTab);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

        });
    }

    /**
     * actualiza el titulo de la pestaña según le paso un int
     *
     * @param i indice de la pestaña (0: eventos 1:competisiones 2:equipos)
     */
    public static void updateTabTitle(int i)
    {
        // Any index outside 0 to 2 leaves the text unchanged but still applies the typeface below.
        switch (i)
        {
            case 0:
                AppLog.debug("tab", "eventos");
                // The heading is the activity title and the tab title joined by " > ", both
                // lowercased with the default locale.
                titleView.setText(appContext.getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + appContext.getString(R.string.title_tab_eventos).toLowerCase());
                break;
            case 1:
                AppLog.debug("tab", "competis");
                titleView.setText(appContext.getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + appContext.getString(R.string.title_tab_competiciones).toLowerCase());
                break;
            case 2:
                AppLog.debug("tab", "equipos");
                titleView.setText(appContext.getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + appContext.getString(R.string.title_tab_equipos).toLowerCase());
                break;
            default:
                break;
        }
        // Switches to a different font than the one set in onCreate, so every title change,
        // including the first, ends with this typeface.
        FontHelper.applyTypeface(titleView, appContext, appContext.getString(R.string.fuente_textos_evento_notificaciones));
    }

    private void setupTabs()
    {
        tabs.setBackgroundResource(R.color.color_fondo_tabs_notificaciones);
        tabs.setDividerColorResource(R.color.color_separador_tabs_notificaciones);
        tabs.setIndicatorColorResource(R.color.color_indicador_notificaciones);
        // Indicator height and side padding are raw pixel values, not dp.
        tabs.setIndicatorHeight(10);
        tabs.setAllCaps(false);
        tabs.setShouldExpand(true);
        tabs.setTabPaddingLeftRight(10);
        tabs.setSmoothScrollingEnabled(true);
        // bind the viewPager with the tabs.
        tabs.setTypeface(null, 0);
        // Binding comes last so the colours and sizes above apply to the tabs the strip creates
        // here.
        tabs.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listado_notificaciones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The superclass result is ignored; only the two handled items report true.
        super.onOptionsItemSelected(item);
        boolean answer;

        switch (item.getItemId())
        {
            case android.R.id.home:
                returnHome();
                answer = true;

                break;

            case R.id.anadirEquipos:
                openSubscriptions();
                answer = true;

                break;

            default:
                answer = false;
                break;
        }

        return answer;
    }

    private void setupActionBar()
    {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Zero elevation removes the shadow between the action bar and the tab strip.
        actionBar.setElevation(0.0F);

        UiStyler.setArrowLogo(actionBar);

        actionBar.setBackgroundDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(this.getResources(), R.color.color_action_bar, null));
    }

    private void openSubscriptions()
    {
        Intent intent = new Intent(appContext, ListadoSuscripciones.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed already finishes this activity; returnHome then may start the home
        // screen and calls finish again.
        super.onBackPressed();
        returnHome();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Vuelve a la home
     */
    private void returnHome()
    {
        System.gc();

        // A null MainActivity.appContext is read as "no main screen exists", so a new one is
        // started; otherwise finishing this activity reveals the one beneath.
        if (MainActivity.appContext == null)
        {
            // abrir mainactivityboletos defecto
            mainLaunched = false;
            Intent intent;

            if ("exampleflavor".contains("lite"))
            {
                intent = new Intent(appContext, Welcome.class);
            }
            else
            {
                intent = new Intent(appContext, MainActivity.class);
                // The main screen gets the index link so it loads the start page.
                intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
            }

            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The screen name sent here is the label analytics records for this activity.
        AnalyticsTracker.trackScreen(this, "Listado notificaciones");
        AnalyticsTracker.activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticsTracker.activityStop(this);
    }
}
