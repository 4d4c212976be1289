/*
 * Holds one place of interest: coordinates, title, description, town and an integer code, all set
 * once by the constructor and never changed.
 */
package com.fensaren.kirolbet.managers;

/**
 * Datos de lugar de interés
 */
public class PlaceInfo {

    private double latitude;
    private double longitude;
    private String title;
    private String description;
    private String town;
    private int code;

    /**
     * The first argument is latitude and the second longitude; swapping them places the point
     * elsewhere.
     */
    public PlaceInfo(double lat, double longitude, String title, String desc, String town, int code){
        latitude = lat;
        this.longitude = longitude;
        this.title = title;
        this.description = desc;
        this.town = town;
        this.code = code;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getDescription(){
        return description;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle(){
        return title;
    }
    public int getCode(){
        return code;
    }
}
