// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps, part of Google Play
// services, which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes camera moves. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
