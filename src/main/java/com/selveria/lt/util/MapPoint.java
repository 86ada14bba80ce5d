/*
 * Holds a map point's latitude, longitude and integer type; the constructor takes latitude first.
 */
package com.selveria.lt.util;

public class MapPoint {
    public float Lon;
    public float Lat;
    public int Type;

    public MapPoint(float lat, float lon, int type){
        Lat = lat;
        Lon = lon;
        Type = type;
    }
}
