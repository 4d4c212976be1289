/*
 * Shows the welcome screen that leads into the tutorial. onCreate hides the action bar, inflates
 * the layout and applies fonts to both texts. It starts the community loader only when the
 * config_comunidades resource is "1", stores the national host as the community host, and wires
 * the enter button to open TourActivity.
 */
package com.fensaren.kirolbet.tour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.AutoResizeTextViewThinItalic;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CommunitiesLoader;
import com.fensaren.kirolbet.managers.PrefsHelper;

public class IntroTour extends AppCompatActivity {

  private View enterText, enterButton;

  private AutoResizeTextViewThinItalic welcomeText;

  private SharedPreferences prefs;

  /**
   * Static, so it holds the latest IntroTour instance after each onCreate.
   */
  static Context context;

  private ActionBar actionBar;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    actionBar = getSupportActionBar();
    // Hidden before setContentView; getSupportActionBar is used without a null check, so the
    // activity theme must provide an action bar.
    actionBar.hide();
    setContentView(R.layout.activity_intro_tour);


    enterText = findViewById(R.id.textoEntrar);
    welcomeText = (AutoResizeTextViewThinItalic)
    findViewById(R.id.textBienvenido);
    FontHelper.applyTypeface(enterText, this,
      getString(R.string.fuente_normal));
    FontHelper.applyTypeface(welcomeText, this,
      getString(R.string.fuente_normal_italica));

    if (getString(R.string.config_comunidades).equals("1")) {
      initCommunity();        //Carga la comunidad

    }
    // Runs on every creation, so each time this screen opens, hostNacional replaces any stored
    // hostComunidad.
    saveHostPreference();
    setupEnterButton();
  }


  private void setupEnterButton() {
    enterButton = findViewById(R.id.botonEntrar);
    enterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // IntroTour is not finished here, so it stays under TourActivity in the back stack.
        Intent intent = new Intent(getBaseContext(),
          TourActivity.class);
        startActivity(intent);
      }
    });
  }


  private void initCommunity() {
    new CommunitiesLoader(this,
      null, PrefsHelper.getPrefs(this));
  }


  /***
   * Guarda como host de la comunidad el host nacional definido en los recursos.
   */
  private void saveHostPreference() {
    prefs = PrefsHelper.getPrefs(this);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putString("hostComunidad",
      getString(R.string.hostNacional));
    // commit writes synchronously, before setupEnterButton runs.
    editor.commit();
  }

}
