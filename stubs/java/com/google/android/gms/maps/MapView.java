// Stand-in for com.google.android.gms.maps.MapView (Google Maps, part of Google Play services,
// which is absent here): a small class written for this project, not the library.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A plain map view: its map is ready at once, and a tap reports the LatLng at the camera target
 * to the map's click listener.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        // nothing to restore: the map lives in memory only
    }

    public void onResume() {
        invalidate();
    }

    public void onLowMemory() {
        // nothing cached to free
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        map.tap();
        return handled;
    }
}
