/*
 * Fills the home screen slider in the given activity as soon as it is constructed. With useLocal,
 * or when no remote item passes the filter, a single bundled image for the saved language is
 * shown. Otherwise each remote item whose image file is already in app storage and whose date
 * window covers now becomes a slide, and the files of expired items are deleted. Taps open a URL
 * in MainActivity, the notification list or the map, depending on each slide's action code and two
 * config strings. Auto-cycling is stopped during setup and started three seconds later.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.welcome.WelcomeBanner;

import java.io.File;
import java.util.HashMap;

public class HomeSlider {

    private Context context;
    private Activity activity;

    private JsonArray remoteItems;
    private boolean useLocal;
    private boolean hideDefault;

    private SliderLayout slider;

    /**
     * Must be called after the activity's layout is set, because setupSlider looks up
     * R.id.imageViewDinamico and R.id.imageViewDefault on it right away.
     */
    public HomeSlider(Context context, Activity activity, boolean useLocal, JsonArray remoteItems, boolean hideDefault) {
        this.context = context;
        this.activity = activity;
        this.useLocal = useLocal;
        this.remoteItems = remoteItems;
        this.hideDefault = hideDefault;
        this.setupSlider();
    }

    private void setupSlider() {
        slider = (SliderLayout) activity.findViewById(R.id.imageViewDinamico);

        final HashMap<String, WelcomeBanner> remoteMap = new HashMap<>();
        final HashMap<String, Integer> localMap = new HashMap<>();

        if (this.useLocal) this.showLocalSlides(localMap);
        else {
            boolean showedDefault = false;
            // Remote slides are keyed by image file name, so two items with the same file name
            // leave only the later one.
            this.loadRemoteSlides(remoteMap, remoteItems);

            if (remoteMap.size() < 1) this.showLocalSlides(localMap);
            else {
                for (final String name : remoteMap.keySet()) {

                    // The image of the first key visited also goes into the separate default
                    // ImageView. HashMap visits keys in no fixed order, so the JSON order does not
                    // decide which slide that is. hideDefault skips this step.
                    if (!showedDefault && !this.hideDefault) {
                        // decodeFile returns null when the file cannot be decoded, which leaves
                        // the view without an image.
                        Bitmap defaultBitmap = BitmapFactory.decodeFile(context.getFileStreamPath(name).getAbsolutePath());

                        ImageView defaultImageView = (ImageView) activity.findViewById(R.id.imageViewDefault);
                        linkToIndex(defaultImageView);

                        defaultImageView.setImageBitmap(defaultBitmap);
                        showedDefault = true;
                    }

                    // one slide per stored image
                    com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(context);

                    this.bindRemoteSlide(textSliderView, remoteMap, name);
                    slider.addSlider(textSliderView);
                }

                // With a single remote slide, slider.stopAutoCycle() is called here as well as below.
                if(remoteMap.size() == 1) slider.stopAutoCycle();
            }
        }

        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        slider.setVisibility(View.VISIBLE);
        // Every path, local or remote, ends here: cycling is stopped now, and the runnable below
        // restarts it 3000 ms later whatever the slide count.
        slider.stopAutoCycle();
        // The Handler is bound to the looper of the constructing thread, so slider.startAutoCycle() runs there
        // 3000 ms later.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slider.startAutoCycle();
            }
        }, 3000);
    }

    private void linkToIndex(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(context.getString(R.string.linkIndex));
            }
        });
    }

    private void loadRemoteSlides(HashMap<String, WelcomeBanner> slidesMap, JsonArray slides) {
        AppLog.log("setImage", "=>=>=>" + slides);

        for (int i = 0; i < slides.size(); i++) {
            try {
                // Each item needs UrlImagen, UrlDestino, Destino and FechaCaducidad as strings,
                // with Destino an int and the dates in epoch milliseconds. An item that lacks one
                // or fails to parse is logged and skipped without affecting the others.
                JsonObject slide = (JsonObject) slides.get(i);

                String urlImage = slide.get("UrlImagen").getAsString();
                String url = slide.get("UrlDestino").getAsString();
                int action = Integer.parseInt( slide.get("Destino").getAsString() );
                Long expirationDate = Long.valueOf(slide.get("FechaCaducidad").getAsString());

                // Without FechaInicio the start is 0, so only the expiry date limits the slide.
                Long dateStart = 0L;
                if(slide.has("FechaInicio"))
                    dateStart = Long.valueOf(slide.get("FechaInicio").getAsString());

                String fileName = urlImage.substring(urlImage.lastIndexOf('/') + 1);
                File slideImage = context.getFileStreamPath(fileName);

                // A slide is shown when now lies strictly between start and expiry and its file
                // exists. Once expired, its file is deleted. A file that exists but whose start is
                // still ahead is kept for later.
                if (expirationDate > System.currentTimeMillis() && slideImage.exists() && dateStart < System.currentTimeMillis())
                    slidesMap.put(fileName, new WelcomeBanner(slideImage, url, action));
                else if (expirationDate < System.currentTimeMillis() && slideImage.exists())
                    slideImage.delete();
            } catch (Exception e) {
                AppLog.log("SetImageException", "" + e);
            }
        }
    }

    private void bindRemoteSlide(com.daimajia.slider.library.SliderTypes.TextSliderView view, final HashMap<String, WelcomeBanner> map, final String key) {
        view.image(map.get(key).getFile()).setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
            @Override
            public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView view) {
                // Action 0 opens the slide URL. Actions 1 and 2 open the notification list and the
                // map when their config string is "1", and the URL otherwise. Any other code opens
                // the index link.
                switch (map.get(key).getAction()) {
                    case 0: openUrl(map.get(key).getUrl()); break;
                    case 1:
                        if (context.getString(R.string.config_notificaciones).equals("1")) openNotifications();
                        else openUrl(map.get(key).getUrl());
                        break;
                    case 2:
                        if (context.getString(R.string.config_red_terrestre).equals("1")) openMap();
                        else openUrl(map.get(key).getUrl());

                        break;
                    default: openUrl(context.getString(R.string.linkIndex));
                }
            }
        });
    }

    private void openUrl(String url) {
        // The target page is handed to MainActivity as the URL_EXTRA extra.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("URL_EXTRA", url);
        context.startActivity(intent);
    }

    private void openNotifications() {
        Intent notificationIntent = new Intent(context, ListadoNotificaciones.class);
        context.startActivity(notificationIntent);
    }

    private void openMap() {
        Intent mapViewIntent = new Intent(context, MapView.class);
        context.startActivity(mapViewIntent);
    }

    private void showLocalSlides(HashMap<String, Integer> localMap) {
        addDefaultImage(localMap);
        for (final String key : localMap.keySet()) {
            com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(context);

            this.bindLocalSlide(textSliderView, localMap, key);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            slider.addSlider(textSliderView);
        }
        slider.stopAutoCycle();
    }

    private void addDefaultImage(HashMap<String, Integer> localMap) {
        // The resource name ends in the saved language code, so a saved "es" looks up the drawable
        // landing_superior_es; getIdentifier returns 0 when no such drawable exists.
        String imageName = "drawable/landing_superior_" + LocaleManager.getSavedLanguage(context);
        int imageId = activity.getResources().getIdentifier(imageName, null, activity.getPackageName());
        // The key is fixed, so the local map holds exactly one slide.
        localMap.put("Hazlo grande", imageId);
    }

    private void bindLocalSlide(com.daimajia.slider.library.SliderTypes.TextSliderView view, HashMap<String, Integer> map, String key) {
        view.image(map.get(key).intValue()).setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
            @Override
            public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView view) {
                openUrl(activity.getString(R.string.linkIndex));
            }
        });
    }
}
