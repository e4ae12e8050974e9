// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps, part of Google Play
// services, which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps.model;

/** A marker to put on the map: its position and title. */
public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
