// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps, part of Google Play services,
// which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map behind a MapView: keeps its markers and camera, and reports taps. */
public class GoogleMap {

    /** Told the position of a tap on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    // a tap on the MapView: the stand-in has no screen projection, so it reports the camera target
    void tap() {
        if (clickListener != null) {
            clickListener.onMapClick(cameraTarget);
        }
    }
}
