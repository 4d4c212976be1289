/*
 * Builds the home carousel from an image list fetched from the server. The constructor sends a GET
 * for the list right away. On success, the JSON array is converted to a Gson array, written to a
 * per-community, per-language file, and one file download is started per entry. Each downloaded
 * file is decoded and re-encoded as PNG into app-private storage on its own thread. A shared
 * atomic counter detects the last completed write, and that write builds HomeSlider on the UI
 * thread. Any failure builds HomeSlider in error mode instead, but only while Welcome.isVisible is
 * set.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.welcome.Welcome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the carousel image list for the current community and language. It caches the list as a
 * JSON file and each image in app-private storage, then shows HomeSlider once every image is
 * written.
 */
public class DynamicImageManager {

    private Context context;
    private SharedPreferences preferences;
    private Activity activity;
    private com.google.gson.JsonArray imageList;
    /**
     * Counts images written to storage across all save threads. It is atomic because each save
     * runs on its own Thread, so exactly one thread sees the count reach the list size. Nothing
     * shown resets it, so one instance serves one list.
     */
    private final java.util.concurrent.atomic.AtomicInteger savedImages = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Constructing the object is enough to start the whole fetch. The request is issued only after
     * context and activity are assigned, because the callbacks read both.
     */
    public DynamicImageManager(Context context, SharedPreferences preferences, Activity activity) {
        this.context = context;
        this.preferences = preferences;
        this.activity = activity;
        requestImages();
    }

    private void requestImages() {
        final String imageUrl = this.context.getString(R.string.link_obtener_imagen_dinamica);
        // The configured path goes through LocaleManager.replaceDefaultLanguage and is then joined
        // to the host with a slash.
        final String fullUrl = PrefsHelper.getHost(this.context) + "/" +
                LocaleManager.replaceDefaultLanguage(imageUrl, this.context);
        // Headers are taken from a request built by RequestBuilder. The empty RequestParams adds
        // no parameters to the GET.
        final Header[] headers = requestHeaders(fullUrl);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        HttpRequestSender.getWithParams(this.context, headers, fullUrl, params, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                AppLog.debug("sus", "ImageDownload Response=>" + response + "  Status Code =>" + statusCode);
                // Serializes the org.json array to text and parses it back as a Gson JsonArray,
                // the form used by the rest of this class and by HomeSlider.
                com.google.gson.JsonArray responseGson = new com.google.gson.Gson().fromJson(response.toString(), com.google.gson.JsonArray.class);
                onImagesReceived(statusCode, responseGson);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppLog.debug("sus", "Response=>" + throwable + "  Status Code =>" + statusCode);
                onImageError();
            }
        });

    }

    /**
     * Only status 200 is acted on; any other success status builds neither the slider nor the
     * error view. The list file is written before any download starts. Every entry must be an
     * object with a string UrlImagen, otherwise the cast or getAsString throws. The catch then
     * runs onImageError while downloads already started keep running.
     */
    protected void onImagesReceived(int statusCode, com.google.gson.JsonArray response) {
        if (statusCode == 200) {
            try {
                saveImagesJson(response);
                int size = response.size();
                for (int i = 0; i < size; i++) {
                    final com.google.gson.JsonObject infoImagen = (com.google.gson.JsonObject) response.get(i);
                    String urlImagen = infoImagen.get("UrlImagen").getAsString();
                    AppLog.debug("dinam", "infoImagen guardada" + infoImagen);
                    downloadImageAt(urlImagen, response, i);
                }
                // This runs as soon as the downloads are queued, not when they finish, so the
                // expiry is stored even if some images later fail.
                saveCacheTimestamp();
            } catch (Exception e) {
                AppLog.debug("imgDownloaderExc", "" + e);
                onImageError();
            }
        }
    }

    private void saveCacheTimestamp() {
        // Expiry is now plus a lifetime read from a string resource. For example, now = 1,000,000
        // ms and a resource of "3600000" store 4,600,000. A non-numeric resource throws
        // NumberFormatException, which the catch in onImagesReceived handles.
        long ttl = System.currentTimeMillis() + Long.valueOf(this.context.getString(R.string.caducidadContenidoCarruselMiliseconds));
        // The preference key is the same text as the cached JSON file name, including the ".json"
        // suffix.
        PrefsHelper.saveLong("image_cache_" + PrefsHelper.getCommunityId(this.context) +
                "_" + LocaleManager.getSavedLanguage(this.context) + ".json", ttl, this.context);
    }

    private void downloadImageAt(String imagePath, com.google.gson.JsonArray response, int finalIndex) {
        // The path is appended to the host with no separator. An entry of "/img/a.png" therefore
        // becomes host + "/img/a.png".
        final String finalUrl = PrefsHelper.getHost(this.context) + imagePath;
        fetchImageFile(finalUrl, response, finalIndex);
    }

    private void fetchImageFile(String url, com.google.gson.JsonArray response, int index) {
        // Each image gets its own handler: the library downloads into a File, and that File is
        // passed on to saveImageToStorage.
        com.loopj.android.http.FileAsyncHttpResponseHandler downloader = new com.loopj.android.http.FileAsyncHttpResponseHandler(this.context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final File file) {
                AppLog.debug("img", "" + file);
                saveImageToStorage(url, file, index, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                onImageError();
            }
        };

        HttpRequestSender.getUrl(this.context, url, downloader);
    }

    /**
     * Decoding and writing run off the UI thread. The stored name is the last URL segment, so two
     * entries ending in the same file name overwrite each other. PNG is lossless, so the quality
     * argument 1 does not change the output.
     */
    private void saveImageToStorage(final String publicImgUrl, final File file, final int index, final com.google.gson.JsonArray response) {
        new Thread() {
            @Override
            public void run() {
                // decodeFile returns null for an unreadable image. The NullPointerException from
                // compress is then caught below together with IOException.
                Bitmap dynamicImg = BitmapFactory.decodeFile(file.getPath());
                String imageName = publicImgUrl.substring(publicImgUrl.lastIndexOf('/') + 1);
                try {
                    FileOutputStream fos = context.openFileOutput(imageName, Context.MODE_PRIVATE);
                    dynamicImg.compress(Bitmap.CompressFormat.PNG, 1, fos);
                    fos.close();
                    // The slider is built once every image of the list is written.
                    if (savedImages.incrementAndGet() == response.size() && Welcome.isVisible) {
                        // HomeSlider touches views, so it is created on the UI thread. If Welcome
                        // is hidden when the last image lands, no slider is built.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new HomeSlider(context, activity, false, response, true);
                            }
                        });
                    }
                } catch (IOException | NullPointerException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onImageError();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Builds HomeSlider with its error flag set and this instance's imageList rather than a
     * downloaded response. Nothing happens once Welcome is hidden.
     */
    protected void onImageError() {
        if (Welcome.isVisible) {
            new HomeSlider(this.context, this.activity, true, this.imageList, true);
        }
    }

    /**
     * Writes the array's JSON text to filesDir/image_cache_<community>_<language>.json, replacing
     * any earlier file for that pair. A write failure only closes the writer and logs, so the
     * image downloads still go ahead.
     */
    private void saveImagesJson(com.google.gson.JsonArray array) {
        FileWriter file = null;
        try {
            file = new FileWriter(this.context.getFilesDir() +
                    "/image_cache_" + PrefsHelper.getCommunityId(this.context) +
                    "_" + LocaleManager.getSavedLanguage(this.context) + ".json");
            file.write(array.toString());
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (file != null) file.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
    }

    /**
     * Builds a full GET request with an empty JSON body, the ANDROID_ID and the saved language,
     * and keeps only its headers. If RequestBuilder throws, an empty header array is returned and
     * the request is sent without them.
     */
    private Header[] requestHeaders(String url) {
        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();

        HttpUriRequest request = null;
        JSONObject jsonRequest = new JSONObject();
        try {

            request = RequestBuilder.build(url, headers, "GET", params, jsonRequest,
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(this.context));
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return request == null ? new Header[0] : request.getAllHeaders();
    }
}
