/*
 * Asks the user to stay in the current community or go to another one. onCreate reads the intent
 * extras, resolves both communities' display names through CommunityCache, and fills the labels.
 * Each of the two labels is uppercased and shows the community name in black italic. Staying
 * either finishes the screen or opens LoginActivity, depending on "hacerLogin". Going finishes the
 * screen and hands every extra to CommunitySwitcher.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.CustomTypefaceSpan;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CommunityCache;
import com.fensaren.kirolbet.managers.CommunitySwitcher;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.web.AlertDialogLoading;

public class AvisoLoginUnico extends android.support.v7.app.AppCompatActivity {

    /**
     * appContext and activity both hold this activity, so the anonymous click listeners can reach
     * it.
     */
    private Context appContext;
    private boolean fromRegistration;
    private boolean loginRequested;
    private boolean fromSettings;
    private Activity activity;
    /**
     * user and password only pass through to CommunitySwitcher. They are empty when this screen is
     * opened from ElegirComunidad.
     */
    private String user;
    private String password;
    private String companyCode;
    private String cancelUrl;
    private String redirectUrl;
    private String targetCommunityName;
    private String currentCommunityName;
    private android.support.v7.app.ActionBar actionBar;

    /**
     * These two asset paths are fixed, while the other labels take their font paths from string
     * resources.
     */
    String blackItalicFontPath = "fonts/Gotham-BlackIta.ttf";
    String mediumItalicFontPath = "fonts/Gotham-MediumIta.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aviso_login_unico);

        appContext = this;
        activity = this;

        // The order matters: companyCode must be read before loadDisplayNames, and both names must
        // be set before the texts and the gray bar use them.
        readIntentExtras();
        setupActionBar();
        loadDisplayNames();
        showGoToText();
        showStayText();

        setupStayButton();
        setupGoToButton();
        styleSelectionHint();
        styleTopBar();
        styleGrayBar();
    }

    private void showStayText() {
        AutoResizeTextView textoPermanecer = (AutoResizeTextView) findViewById(R.id.textoPermanecer);
        FontHelper.applyTypeface(textoPermanecer, this, mediumItalicFontPath);

        String appName = getString(R.string.nombreApp);
        String textoPermanecerCompleto = getString(R.string.textoPermanecerEn);
        // The whole formatted string is uppercased with the default locale, so the name is
        // searched for in uppercase as well.
        String textoPermanecerMostrar =
                String.format(textoPermanecerCompleto, appName + "\n" + currentCommunityName).toUpperCase();
        Spannable spannablePermanecer = new SpannableString(textoPermanecerMostrar);
        FontHelper.applyTypeface(textoPermanecer, this, mediumItalicFontPath);

        Typeface typefaceGothamBlackItalic =
                Typeface.createFromAsset(getAssets(), blackItalicFontPath);
        // The current name must appear in the formatted text, or indexOf returns -1 and setSpan
        // throws. For example, with format "%s", app "APP" and name "Norte", the text is
        // "APP\nNORTE", so start=4 and end=9. end uses the name's original length, which matches
        // as long as uppercasing keeps the length.
        int start = textoPermanecerMostrar.indexOf(currentCommunityName.toUpperCase());
        int end = start + currentCommunityName.length();
        spannablePermanecer.setSpan(new CustomTypefaceSpan("", typefaceGothamBlackItalic),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textoPermanecer.setText(spannablePermanecer);
    }

    private void showGoToText() {
        AutoResizeTextView textoIrA = (AutoResizeTextView) findViewById(R.id.textoIrA);
        FontHelper.applyTypeface(textoIrA, this, mediumItalicFontPath);

        String textoIrAKirolbet = getString(R.string.textoIrAKirolbet);
        String textoIrAMostrar =
                String.format(textoIrAKirolbet, getString(R.string.nombreApp) + "\n" + targetCommunityName).toUpperCase();
        Spannable spannableIrA = new SpannableString(textoIrAMostrar);
        FontHelper.applyTypeface(textoIrA, this, mediumItalicFontPath);

        Typeface typefaceGothamBlackItalic = Typeface.createFromAsset(getAssets(), blackItalicFontPath);
        // Same rule as the stay text: the target name must appear in the formatted string.
        int start = textoIrAMostrar.indexOf(targetCommunityName.toUpperCase());
        int end = start + targetCommunityName.length();
        spannableIrA.setSpan(new CustomTypefaceSpan("", typefaceGothamBlackItalic),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textoIrA.setText(spannableIrA);

    }

    private void loadDisplayNames() {
        // The target name comes from the community code in the extras, and the current name from
        // the id stored in preferences.
        targetCommunityName = CommunityCache.getCommunityValue(companyCode, 1, this);
        currentCommunityName = CommunityCache.getCommunityValue(PrefsHelper.getCommunityId(this), 1, this);
    }

    private void styleSelectionHint() {
        TextView textSelectionHint = ((TextView) findViewById(R.id.hazloGrandeAvisoSeleccion));
        FontHelper.applyTypeface(textSelectionHint, this, getString(R.string.fuente_negrita_italica));
    }

    private void styleTopBar() {
        TextView textoBarraAzul = (TextView) findViewById(R.id.textoBarraAzul);
        // The blue bar's wording depends on whether the screen was opened to request a login.
        if (!loginRequested) {
            textoBarraAzul.setText(getString(R.string.textoPantallaAvisoSeleccion).toUpperCase());
        } else {
            textoBarraAzul.setText(getString(R.string.textoTuUsuarioPertenece).toUpperCase());
        }
        FontHelper.applyTypeface(textoBarraAzul, this, getString(R.string.fuente_intermedia_italica));
    }

    private void styleGrayBar() {
        AutoResizeTextView textoBarraGris = (AutoResizeTextView) findViewById(R.id.textoBarraGris);
        // The gray bar shows the app name and the target community, for example "APP NORTE".
        textoBarraGris.setText((getString(R.string.nombreApp) + " " + targetCommunityName).toUpperCase());
        FontHelper.applyTypeface(textoBarraGris, this, getString(R.string.fuente_intermedia_italica));
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.custom_actionbar_corporativa);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    private void setupStayButton() {
        RelativeLayout botonPermanecer = ((RelativeLayout) findViewById(R.id.botonPermanecer));

        botonPermanecer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stay button's action depends on the "hacerLogin" extra: true continues to
                // the login screen, false just closes this screen.
                if (loginRequested) {
                    continueToLogin();
                } else {
                    cancelLogin();
                }
            }
        });
    }

    protected void cancelLogin() {
        finish();
    }

    protected void continueToLogin() {
        // Any open loading dialog is closed first, through its static instance, and then this
        // screen is replaced by LoginActivity.
        if (AlertDialogLoading.instance != null) {
            AlertDialogLoading.instance.finish();
        }

        finish();
        startActivity(new Intent(appContext, LoginActivity.class));
    }

    private void setupGoToButton() {

        RelativeLayout botonIrA = ((RelativeLayout) findViewById(R.id.botonIrA));
        botonIrA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes before the switch starts, yet CommunitySwitcher still
                // receives this activity and every value read from the extras.
                finish();
                new CommunitySwitcher(companyCode, user, password, appContext, activity,
                        loginRequested, fromRegistration, redirectUrl, fromSettings)
                        .switchCommunity();
            }
        });
    }

    private void readIntentExtras() {
        // The screen must be started with extras, because the bundle is used without a null check.
        // Booleans that are missing read as false.
        Bundle bundle = getIntent().getExtras();
        companyCode = bundle.getString("codEmpresa");
        user = bundle.getString("user");
        password = bundle.getString("password");
        loginRequested = bundle.getBoolean("hacerLogin");

        fromRegistration = bundle.getBoolean("desdeRegistro");
        // The cancel and redirect URLs are read only for the registration flow. Otherwise
        // redirectUrl stays null when it is passed to CommunitySwitcher.
        if (fromRegistration) {
            cancelUrl = bundle.getString("cancelacionURL");
            redirectUrl = bundle.getString("redireccionURL");
        }
        fromSettings = bundle.getBoolean("desdeAjustes");
    }
}
