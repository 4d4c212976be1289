/*
 * Reads the cached community list in community.json from the app's files directory and looks up
 * one field for a given community code. getCommunityValue parses the file into a JSON array and
 * uses a numeric type to pick one of four finders, each of which scans the array for the entry
 * whose "Codigo" matches. The name and host finders also rebuild the shared static
 * knownCommunities list as they scan. When the file is absent or nothing matches, a fallback
 * string from resources or an empty string is returned.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.CommunityItem;

import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.util.ArrayList;

public class CommunityCache {

    // ── Campo ────────────────────────────────────────────────────────────────────
    static ArrayList<CommunityItem> knownCommunities = new ArrayList<>();

    /**
     * Returns the portal name in the saved language for myCode. E.g. with codes A, B, C and myCode
     * B, knownCommunities ends as A, B and B's NombrePortal is returned; with no match every entry
     * is added and the nombreNacional resource is returned.
     */
    private static String findCommunityName(JsonArray arr, String myCode, Context context) {
        knownCommunities.clear();
        for (int index = 0; index < arr.size(); index++) {
            JsonObject obj = (JsonObject) arr.get(index);
            String code = obj.get("Codigo").getAsString();
            String url = obj.get("URL").getAsString();
            String nombre = obj.getAsJsonObject("Idioma")
                    .getAsJsonObject(LocaleManager.getSavedLanguage(context))
                    .get("NombrePortal").getAsString();
            knownCommunities.add(new CommunityItem(code, nombre, url, false));
            if (code.equals(myCode)) {
                return nombre;
            }
        }
        return context.getString(R.string.nombreNacional);
    }

    /**
     * Same scan as findCommunityName but reads the top-level Nombre and Host fields and returns
     * the host, falling back to the hostEstatal resource.
     */
    private static String findCommunityHost(JsonArray arr, String myCode, Context context) {
        knownCommunities.clear();
        for (int index = 0; index < arr.size(); index++) {
            JsonObject obj = (JsonObject) arr.get(index);
            String code = obj.get("Codigo").getAsString();
            String name = obj.get("Nombre").getAsString();
            String host = obj.get("Host").getAsString();
            knownCommunities.add(new CommunityItem(code, name, host, false));
            if (code.equals(myCode)) {
                return host;
            }
        }
        return context.getString(R.string.hostEstatal);
    }

    /**
     * True when community.json exists in the files directory; the file is not parsed here.
     */
    public static boolean hasCommunityCache(Context context) {
        File archivoCache = new File(context.getFilesDir() + "/community.json");
        AppLog.log("dev", "archivoCache : " + archivoCache.exists());
        return archivoCache.exists();
    }

    /**
     * Returns TextoLicencia in the saved language for myCode, or an empty string on no match or
     * when getAsString throws UnsupportedOperationException for a value of an unsuitable JSON
     * type.
     */
    private static String findLicenseText(JsonArray arr, String myCode, Context context) {
        try {
            for (int i = 0; i < arr.size(); i++) {
                JsonObject currentObj = (JsonObject) arr.get(i);
                String comunidadCode = currentObj.get("Codigo").getAsString();
                JsonObject objetoByLang = currentObj.getAsJsonObject("Idioma")
                        .getAsJsonObject(LocaleManager.getSavedLanguage(context));
                String licenseText = objetoByLang.get("TextoLicencia").getAsString();
                if (comunidadCode.equals(myCode)) return licenseText;
            }
        } catch (UnsupportedOperationException e) {
            return "";
        }
        return "";
    }

    /**
     * Same lookup as findLicenseText for TextoAviso, without the exception guard.
     */
    private static String findNoticeText(JsonArray arr, String myCode, Context context) {
        for (int i = 0; i < arr.size(); i++) {
            JsonObject currentObj = (JsonObject) arr.get(i);
            String comunidadCode = currentObj.get("Codigo").getAsString();
            JsonObject objetoByLang = currentObj.getAsJsonObject("Idioma")
                    .getAsJsonObject(LocaleManager.getSavedLanguage(context));
            String noticeText = objetoByLang.get("TextoAviso").getAsString();
            if (comunidadCode.equals(myCode)) return noticeText;
        }
        return "";
    }

    /**
     * valueType 1 returns the name, 2 the host, 3 the license text and 4 the notice text; with no
     * cache file, or any other valueType such as 0 or 5, the nombreNacional resource is returned.
     */
    public static String getCommunityValue(String myCode, int valueType, Context c) {
        Gson gson = new Gson();
        if (hasCommunityCache(c)) {
            JsonArray arr = null;
            try {
                FileReader reader = new FileReader(c.getFilesDir() + "/community.json");
                arr = gson.fromJson(reader, JsonArray.class);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            switch (valueType) {
                case 1:
                    return findCommunityName(arr, myCode, c);
                case 2:
                    return findCommunityHost(arr, myCode, c);
                case 3:
                    return findLicenseText(arr, myCode, c);
                case 4:
                    return findNoticeText(arr, myCode, c);
            }
        }
        return c.getString(R.string.nombreNacional);
    }
}
