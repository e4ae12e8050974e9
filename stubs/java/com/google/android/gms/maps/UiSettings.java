// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, part of Google Play services,
// which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps;

/** The map's controls. */
public class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
