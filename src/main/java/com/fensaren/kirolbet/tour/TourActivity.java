/*
 * Runs the first-run tutorial as a ViewPager whose page resources are found by numbered names.
 * onCreate loads the page id lists, reads the tutorialHecho flag and builds the pager and
 * indicator; the indicator's listener keeps the visible page in currentPage. The next button walks
 * the pages and, like the skip button, ends in finishTutorial. For a repeat viewer finishTutorial
 * just closes the tour; otherwise it marks the tour done and opens the corporate, notification
 * tutorial or main screen according to two config resources. Leaving the screen always finishes
 * the activity in onStop.
 */
package com.fensaren.kirolbet.tour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.PantallaCorporativa;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

public class TourActivity extends AppCompatActivity {

  /**
   * Static and assigned in onCreate; markTutorialDone and saveCommunityId write through it.
   */
  static SharedPreferences prefs;

  static Context context;

  /**
   * Read once in onCreate, so a later change to the preference isn't seen until the activity is
   * created again.
   */
  Boolean tutorialDone;

  private UnderlinePageIndicator indicator;

  private ViewPager pager;

  private TutorialPagerAdapter pagerAdapter;

  private ArrayList<Integer> imageIds;  //Array con las imagenes de las paginas

  private ArrayList<Integer> textIds;

  private ArrayList<Integer> titleIds;

  private Button nextButton, skipButton;

  /**
   * Set by loadTutorialPages to the number of configured screens and compared with currentPage to
   * choose the button label.
   */
  private int pageCount;

  private final String prefsName = "KJ_USER_PREFS";  //Nombre del Fichero de preferencias



  int startPage = 0, currentPage = 0;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    hideActionBar();

    // Must run before the adapter is created, since the adapter reads these three lists.
    loadTutorialPages();
    setContentView(R.layout.activity_tour);

    prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
    tutorialDone = prefs.getBoolean("tutorialHecho", false);

    //Si la app es lite saltamos el tutorial
    if ("sampleapp".contains("lite")) {
      finishTutorial();
    }

    nextButton = (Button) findViewById(R.id.btnSiguiente);
    // One typeface loaded from assets is shared by both buttons.
    Typeface typeface = Typeface.createFromAsset(
      context.getAssets(), getString(R.string.fuente_normal));
    nextButton.setTypeface(typeface);
    setupNextButton();

    skipButton = (Button) findViewById(R.id.btnSaltar);
    skipButton.setTypeface(typeface);
    setupSkipButton();


    pager = (ViewPager) findViewById(R.id.pager);

    pagerAdapter = new TutorialPagerAdapter(context, imageIds,
      textIds, titleIds);
    pager.setAdapter(pagerAdapter);


    indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);

    indicator.setSelectedColor(getResources().getColor(
      R.color.color_indicador_tutorial));

    indicator.setBackgroundColor(getResources().getColor(
      R.color.color_background_tutorial));

    indicator.setFades(false);

    indicator.setViewPager(pager);

    // The listener goes on the indicator rather than the pager, because after setViewPager the
    // indicator receives the pager's page events and forwards them here.
    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        currentPage = position;
      }


      @Override
      public void onPageScrolled(int position,
        float positionOffset,
        int positionOffsetPixels) {
      }


      @Override
      public void onPageScrollStateChanged(int state) {

        if (state == ViewPager.SCROLL_STATE_IDLE) {
          // Acts only when idle. The last page shows the finish label and every other page
          // shows the next label.
          if (currentPage == pageCount - 1) {
            nextButton.setText(getString(R.string.botonTerminarTutorial));
          } else {
            nextButton
              .setText(getString(R.string.botonSiguienteTutorial));
          }
        }

      }
    });

  }


  private void loadTutorialPages() {

    // The count comes from a string resource, so a non-numeric value throws NumberFormatException
    // here.
    int numScreens = Integer.parseInt(
      getString(R.string.config_num_pantallas_tutorial));
    textIds = new ArrayList<Integer>();
    titleIds = new ArrayList<Integer>();
    imageIds = new ArrayList<Integer>();
    String packageName = getPackageName();

    // For numScreens 3, this looks up tutorialTextoPantalla_1 to _3, tutorialTituloPantalla_1 to
    // _3 and tutorial_imagen_pantalla_1 to _3; getIdentifier returns 0 for a name that doesn't
    // exist, and that 0 is stored as is.
    for (int i = 1; i <= numScreens; i++) {
      int textId = getResources().getIdentifier("tutorialTextoPantalla_" + i,
        "string", packageName);
      textIds.add(textId);

      int titleId = getResources().getIdentifier("tutorialTituloPantalla_" + i,
        "string", packageName);
      titleIds.add(titleId);

      int imageId = getResources().getIdentifier("tutorial_imagen_pantalla_" + i,
        "drawable", packageName);
      imageIds.add(imageId);

    }

    // Always equals numScreens, because the loop adds one image id per screen.
    pageCount = imageIds.size();

  }


  private void setupSkipButton() {
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finishTutorial();
      }
    });
  }


  private void setupNextButton() {
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With three pages, a click on page 0 or 1 scrolls to the next page and a click on page 2
        // finishes the tutorial. The label only changes when scrolling goes idle, but the click
        // always uses currentPage.
        if (currentPage < imageIds.size() - 1) {
          pager.setCurrentItem(currentPage + 1, true);
        } else if (currentPage == imageIds.size() - 1) {
          finishTutorial();
        }
      }
    });

  }


  private void finishTutorial() {
    Intent intent = null;
    if (tutorialDone) { //Si lo has hecho otra vez, saldrás del tutorial.
      AppLog.log("tour", "Sale por finish");
      // When MainActivity.currentActivity is null, the notification list is started before this
      // activity finishes.
      if (MainActivity.currentActivity == null) {
        startActivity(new Intent(getBaseContext(), ListadoNotificaciones.class));
      }
      finish();
    } else {
      // Marca en la config que ya has hecho el tutorial por la primera vez.
      String comunidadQueUsa = context.getString(R.string.config_comunidades);
      String notificaQueUsa = context.getString(R.string.config_notificaciones);
      // The flag is written before navigating, so a later visit takes the repeat path.
      markTutorialDone();
      ListadoNotificaciones.mainLaunched = true;
      // With communities enabled, PantallaCorporativa opens flagged as coming from the tutorial.
      // Otherwise the default company id is stored, and config_notificaciones decides whether
      // DialogTutorialNotificaciones or MainActivity opens, with linkIndex as URL_EXTRA.
      if (comunidadQueUsa.equals("1")) {
        intent = new Intent(getBaseContext(),
          PantallaCorporativa.class);
        intent.putExtra("desdeTutorial", "true");
      } else {
        saveCommunityId(); //Id de la que tiene por defecto
        if (notificaQueUsa.equals("1")) {
          intent = new Intent(getBaseContext(), DialogTutorialNotificaciones.class);
          intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
        } else {
          intent = new Intent(getBaseContext(), MainActivity.class);
          intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
        }
      }
      // The tour isn't finished here; its onStop finishes it once the next screen covers it.
      startActivity(intent);
    }


  }


  public void markTutorialDone() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("tutorialHecho", true);
    // commit writes synchronously, so the flag is stored before the next activity starts.
    editor.commit();
  }


  private void saveCommunityId() {
    final SharedPreferences.Editor editor = prefs.edit();

    // Stores the cod_empresa resource under idComunidad.
    editor.putString("idComunidad", getString(R.string.cod_empresa));
    editor.commit();
  }

  private void hideActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.hide();
  }


  @Override
  public void onStart() {
    super.onStart();
    AnalyticsTracker.trackScreen(this, "Tour");
    AnalyticsTracker.activityStart(this);
  }


  @Override
  public void onStop() {
    super.onStop();
    AnalyticsTracker.activityStop(this);
    // Removing the pager views and finishing on every stop means the tour never resumes; opening
    // it again starts at page 0.
    System.gc();
    pager.removeAllViews();
    finish();
  }


  @Override
  public void onBackPressed() {
    // Pressing back on a first viewing sends the user to the home screen instead of back to
    // IntroTour; the stop that follows finishes this activity.
    if (tutorialDone) {
      finish();
    } else {
      Intent startMain = new Intent(Intent.ACTION_MAIN);
      startMain.addCategory(Intent.CATEGORY_HOME);
      startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(startMain);
    }

  }
}
