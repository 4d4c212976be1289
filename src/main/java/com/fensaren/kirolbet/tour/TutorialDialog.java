/*
 * Runs the update tutorial in a dialog view owned by the caller, with pages from the numbered
 * tutorialActu resources. show stores the context, view and dialog in static fields, then wires
 * everything in a fixed order. The page lists load before the pager adapter is built and the
 * typeface before the buttons. The next button is set up before the indicator listener that
 * relabels it, and the pager before the indicator attaches to it. Every way out (finishing the
 * last page, skipping or pressing back) calls Welcome.saveVersion and then cancels the dialog.
 */
package com.fensaren.kirolbet.tour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.welcome.Welcome;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the update tutorial inside an AlertDialog supplied by the caller. All state is static, so
 * each show call replaces the previous dialog, views and page lists, and starts on the first page.
 */
public class TutorialDialog {

  static List<Integer> titleIds;

  static List<Integer> textIds;

  static List<Integer> imageIds;

  /**
   * Reset to 0 by show, then kept in step with the visible page by the indicator's listener.
   */
  static int currentPage;

  private static Button nextButton, skipButton;

  private static UnderlinePageIndicator indicator;

  private static ViewPager pager;

  private static TutorialPagerAdapter pagerAdapter;

  private static AlertDialog dialog;

  private static View rootView;

  private static Context context;

  static Typeface typeface;


  public static void show(Context context, View rootView, AlertDialog dialog) {
    TutorialDialog.dialog = dialog;
    TutorialDialog.rootView = rootView;
    TutorialDialog.context = context;
    currentPage = 0;
    // Loaded once per show and shared by both buttons.
    typeface = Typeface.createFromAsset(
            TutorialDialog.context.getAssets(), context.getString(R.string.fuente_normal));
    loadPages();
    setupNextButton();
    setupSkipButton();
    setupPager();
    setupIndicator();
    setupBackKeyListener();
  }


  private static void loadPages() {
    // The page count comes from config_num_pantallas_tutorial_actu; a non-numeric value throws
    // NumberFormatException.
    int numScreens = Integer.parseInt(context.getString(
            R.string.config_num_pantallas_tutorial_actu));

    textIds = new ArrayList<Integer>();
    titleIds = new ArrayList<Integer>();
    imageIds = new ArrayList<Integer>();

    String packageName = context.getPackageName();

    // For numScreens 2, the names end in _1 and _2 for text, title and image; a missing name gives
    // id 0.
    for (int i = 1; i <= numScreens; i++) {
      int textId = context.getResources()
              .getIdentifier("tutorialActuTextoPantalla_" + i,
                      "string", packageName);
      textIds.add(textId);

      int titleId = context.getResources()
              .getIdentifier("tutorialActuTituloPantalla_" + i,
                      "string", packageName);
      titleIds.add(titleId);

      int imageId = context.getResources()
              .getIdentifier("tutorial_actu_imagen_pantalla_" + i,
                      "drawable", packageName);
      imageIds.add(imageId);

    }
  }


  private static void setupNextButton() {
    nextButton = (Button) rootView.findViewById(R.id.btnSiguiente);
    nextButton.setTypeface(typeface);
    setupNextClick();
  }


  private static void setupSkipButton() {
    skipButton = (Button) rootView.findViewById(R.id.btnSaltar);
    skipButton.setTypeface(typeface);
    setupSkipClick();
  }


  private static void setupPager() {
    // Views are looked up in the rootView passed to show, so that layout must contain the pager,
    // the indicator and both buttons.
    pager = (ViewPager) rootView.findViewById(R.id.pager);
    pagerAdapter =
            new TutorialPagerAdapter(context, imageIds, textIds, titleIds);
    pager.setAdapter(pagerAdapter);
  }


  private static void setupIndicator() {
    indicator = (UnderlinePageIndicator) rootView.findViewById(R.id.indicator);
    indicator.setSelectedColor(context.getResources().getColor(
            R.color.color_corporativo));
    indicator.setBackgroundColor(context.getResources()
            .getColor(R.color.color1_pijama_listado_cercanos));
    indicator.setFades(false);
    // The listener is set on the indicator after setViewPager, because the indicator then receives
    // the pager's page events and forwards them.
    indicator.setViewPager(pager);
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
          // Only when idle. The last page shows the finish label, every other page shows next.
          if (currentPage == imageIds.size() - 1) {
            nextButton.setText(context
                    .getString(R.string.botonTerminarTutorial));
          } else {
            nextButton
                    .setText(context
                            .getString(R.string.botonSiguienteTutorial));
          }
        }

      }
    });
  }


  private static void setupSkipClick() {
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Welcome.saveVersion();
        dismissDialog();
      }
    });
  }


  private static void setupNextClick() {
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With two pages, a click on page 0 moves to page 1, and a click on page 1 saves the
        // version and closes the dialog.
        if (currentPage < imageIds.size() - 1) {
          pager.setCurrentItem(currentPage + 1, true);
        } else if (currentPage == imageIds.size() - 1) {
          Welcome.saveVersion();
          dismissDialog();
        }
      }
    });

  }


  private static void dismissDialog() {
    // cancel rather than dismiss, so any cancel listener the caller set on the dialog also runs
    // before it closes.
    dialog.cancel();
  }


  private static void setupBackKeyListener() {
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode,
                           KeyEvent event) {
        // Only a completed back press (key up and not canceled) closes the dialog. Returning true
        // then stops the dialog's own back handling; key down and other keys return false and keep
        // their default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

          final int action = event.getAction();
          if (action == KeyEvent.ACTION_UP &&
                  !event.isCanceled()) {
            Welcome.saveVersion();
            dismissDialog();
            return true;
          }

        }
        return false;
      }
    });
  }
}
