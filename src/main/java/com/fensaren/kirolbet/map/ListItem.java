/*
 * Pairs a marker and its list icon with a distance for the nearby list; NearbyListAdapter hides
 * the distance when it is -1.
 */
package com.fensaren.kirolbet.map;

public class ListItem {

    private MarkerIcon marker;
    private Integer distance;

    public ListItem(MarkerIcon marker, Integer distance){
        this.marker=marker;
        this.distance=distance;
    }

    public MarkerIcon getMarker() {
        return marker;
    }

    public Integer getDistance() {
        return distance;
    }

}
