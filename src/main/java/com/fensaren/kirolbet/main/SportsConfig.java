/*
 * Gson mapping of the sport list and language map, kept as raw JSON trees.
 */
package com.fensaren.kirolbet.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class SportsConfig {

    @SerializedName("sportList")
    public JsonArray sports;

    @SerializedName("languageList")
    public JsonObject languages;
}
