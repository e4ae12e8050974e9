// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps, part of Google Play
// services, which is absent here): a small interface written for this project, not the library.
package com.google.android.gms.maps;

/** Told when a MapView's map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
