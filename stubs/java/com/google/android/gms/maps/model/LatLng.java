// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps, part of Google Play
// services, which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps.model;

/** A position in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
