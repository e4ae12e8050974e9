/*
 * Map view that asks its parent not to intercept touches from finger down to finger up, so drags
 * move the map rather than a scrolling container.
 */
package com.syderix.qrcode.scanner.reader.pro.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class CustomMapView extends MapView {
		
	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				System.out.println("locked");
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				System.out.println("unlocked");
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		
		return super.dispatchTouchEvent(ev);
		
	}

}
