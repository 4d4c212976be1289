package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensaren.kirolbet.main.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.FileReader;

/**
 * Expiries are absolute millisecond timestamps in shared preferences. A value of 0 or a missing
 * key counts as expired, so a cache is cleared by writing 0.
 */
public class CacheManager {


    public static boolean cacheExpired = false;

    static SharedPreferences prefs = null;



    /**
     * Clears competitions, menu data and image caches for active app.
     *
     * @param context   context.
     */
    public static void clearExpiredCaches(Context context) {

        // These keys include the community and the saved language, so only the active combination
        // is invalidated.
        PrefsHelper.saveLong(
                "caducidadCompeticiones_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context),
                0,
                context);

        PrefsHelper.saveLong(
                "menuData_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context) + ".json",
                0,
                context);

        // Clears image cache.
        clearImageCache(context);
    }

    /**Clears image cache for active app deleting cached image files.
     *
     * @param context   context.
     */
    private static void clearImageCache(Context context) {

        // Saves image cache date to 0.
        PrefsHelper.saveLong(
                "image_cache_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context) + ".json",
                0,
                context);

        // The expiry is reset first. Files are deleted only when the JSON index file is present.
        if (imageCacheExists(context)) {
            com.google.gson.JsonArray images = readImageCache(context);
            deleteImages(images, context);
        }
    }


    /**
     * Deletes local cached images.
     *
     * @param array     image cache entries of the local cached images.
     * @param context   context.
     */
    public static void deleteImages(com.google.gson.JsonArray array, Context context) {

        for (int i = 0; i < array.size(); i++) {
            com.google.gson.JsonObject json = (com.google.gson.JsonObject) array.get(i);
            // Every entry needs "UrlImagen". The file name is the part after the last '/', so
            // ".../img/logo.png" gives "logo.png", looked up in the app's private files directory.
            // A URL with no '/' uses the whole string.
            String urlImagen = json.get("UrlImagen").getAsString();

            String path = urlImagen.substring(urlImagen.lastIndexOf('/') + 1);
            File file = context.getFileStreamPath(path);

            AppLog.debug("setImage", "anadida imagen => " + path);

            if (file.exists())
                file.delete();
        }
    }


    /**Reads image cache json file.
     *
     * @param context   context.
     *
     * @return image cache file.
     */
    public static com.google.gson.JsonArray readImageCache(Context context) {
        com.google.gson.Gson parser = new com.google.gson.Gson();
        FileReader reader = null;
        // Starts as an empty array, so a missing file returns no entries and deleteImages deletes
        // nothing.
        com.google.gson.JsonArray jsonArray = new com.google.gson.JsonArray();
        try {
            // This path must match imageCacheExists and the "image_cache_" preference key pattern.
            reader = new FileReader(context.getFilesDir()+"/image_cache_"+PrefsHelper.getCommunityId(context)+"_"+ LocaleManager.getSavedLanguage(context)+".json");
            jsonArray = parser.fromJson(reader, com.google.gson.JsonArray.class);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }


    /**Checks whether image cache exists in the local storage.
     *
     * @param context   context.
     *
     * @return true if exist.
     */
    public static boolean imageCacheExists(Context context) {
        File file = new File(context.getFilesDir()+"/image_cache_"+PrefsHelper.getCommunityId(context)+"_"+LocaleManager.getSavedLanguage(context)+".json");
        return file.exists();
    }


    /**Clears markers cached data by setting its timestamp to 0.
     *
     * @param context   context.
     */
    public static void clearMarkers(Context context) {
        // Unlike the other keys, this one has no language part. It must match the key written by
        // MarkersSaveTask.
        PrefsHelper.saveLong("markers_" + PrefsHelper.getCommunityId(context), 0, context);
    }


    /**Checks whether the cache stored under the given key has expired.
     *
     * @param key       cache key.
     * @param context   context.
     *
     * @return true if it has expired or the key doesn't exist, false if not.
     */
    public static boolean isCompetitionCleaningExpired(String key, Context context) {
        SharedPreferences prefs = PrefsHelper.getPrefs(context);
        Long pauseMillis = prefs.getLong(key, 0);
        // Expired only when now is strictly later than the stored time. Equal times still count as
        // valid.
        if (pauseMillis == 0) return true; // Expired by default
        else return System.currentTimeMillis() > pauseMillis; // Check expiration time
    }

    /**Checks whether competition data cache has expired.
     *
     * @param sport     sport.
     * @param context   context.
     *
     * @return true if it has expired or the key doesn't exist, false if not.
     */
    public static boolean isCompetitionExpired(String sport ,Context context) {
        prefs = PrefsHelper.getPrefs(context);
        // With sport "Competiciones", this key is the same one that clearExpiredCaches resets.
        Long pauseMillis = prefs.getLong("caducidad" +sport + "_" + PrefsHelper.getCommunityId(context) + "_" +LocaleManager.getSavedLanguage(context), 0);

        AppLog.debug("DecargaCompeti", "" + pauseMillis);

        // Expired by default
        if (pauseMillis == 0){

            // The static cacheExpired holds the last result of this method only. The other checks
            // leave it unchanged.
            cacheExpired = true;
            return true;

        }else {
            // Check expiration time
            if (System.currentTimeMillis() > pauseMillis){
                cacheExpired = true;
                return true; }
            else{
                cacheExpired = false;
                return false; }
        }
    }

    /**Checks whether competitions cleaning cache has expired.
     *
     * @param context   context.
     *
     * @return true if it has expired or the key doesn't exist, false if not.
     */
    public static boolean isCleaningExpired(Context context) {
        prefs = PrefsHelper.getPrefs(context);
        // A global key with no community or language part.
        Long pauseMillis = prefs.getLong("caducidadLimpiezaCompeticiones", 0);
        if (pauseMillis == 0) return true; // Expired by default
        else return System.currentTimeMillis() > pauseMillis; // Check expiration time
    }

    /** Genérico para consultar cache de cualquier llave
     * @param key       cache key.
     * @param context   context.
     *
     * @return true if it has expired or the key doesn't exist, false if not.
     */
    public static boolean isKeyExpired(String key, Context context) {
        prefs = PrefsHelper.getPrefs(context);
        Long pauseMillis = prefs.getLong(key, 0);

        // Expired by default
        if (pauseMillis == 0) return true;

        // Check expiration time
        else return System.currentTimeMillis() > pauseMillis;
    }

    /**Returns cached subscribed games.
     *
     * @param context   context.
     * @return subscribed games.
     */
    public static String getCachedSubscription(Context context){
        prefs = PrefsHelper.getPrefs(context);
        // Returns "" when nothing has been saved. The key spelling must match saveSubscription
        // exactly.
        return prefs.getString("cachedSubsriptionHg", "");
    }

    // TIMESTAMPS REQUESTS

    /**Saves timestamp in shared preferences.
     *
     * @param key       application preferences key.
     * @param timestamp timestamp in Long format.
     * @param context   context. */
    public static void saveTimestamp(String key, long timestamp, Context context){
        prefs = PrefsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, timestamp);
        // commit writes synchronously, blocking the caller until the value is stored.
        editor.commit();
    }

    /**Saves subscription in cache.
     *
     * @param subscription  subscribed games.
     * @param context       context.
     */
    public static void saveSubscription(String subscription, Context context){
        prefs = PrefsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cachedSubsriptionHg", subscription);
        editor.commit();
    }


}
