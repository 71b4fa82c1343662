package com.draronex.appcore.common;

import java.io.Serializable;

/**
 * A position as the location source gives it in JSON: coordinates, address and the names of the
 * area and point of interest.
 */
public class GeoPosition implements Serializable {
    public double Latitude;
    public double Longitude;
    public String Address;
    public String AoiName;
    public String PoiName;
}
