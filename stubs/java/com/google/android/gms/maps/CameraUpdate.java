// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, part of Google Play
// services, which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: where the camera looks and how far it zooms. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
