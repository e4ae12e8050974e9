/*
 * Image view that sizes itself to its drawable's aspect ratio within the limits given through
 * setMaxWidth and setMaxHeight.
 */
package com.syderix.qrcode.scanner.reader.pro.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class ResizingImageView extends ImageView {
	private int maxWidth;
	private int maxHeight;

	public ResizingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int dpToPx(int dp) {
		return  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Drawable d = getDrawable();

		if (d != null) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			// Only applies when neither dimension is exact. The limits come only from the setters
			// and stay 0 until they are called.
			if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {

				int widthLimit = widthMode == MeasureSpec.AT_MOST ? Math.min(
						MeasureSpec.getSize(widthMeasureSpec), maxWidth) : maxWidth;
				int heightLimit = heightMode == MeasureSpec.AT_MOST ? Math.min(
						MeasureSpec.getSize(heightMeasureSpec), maxHeight) : maxHeight;

				int width = d.getIntrinsicWidth();

				int height = d.getIntrinsicHeight();

				int newWidth = Math.min(Math.max(width, getSuggestedMinimumWidth()),
						widthLimit);

				int newHeight = Math.min(Math.max(
						(int) (newWidth / ((float) width / height)),
						getSuggestedMinimumHeight()), heightLimit);

				// Width is recomputed from the clamped height to keep the aspect ratio. A 400x200
				// drawable with 300x300 limits gives width 300, height 150, and width again 150 *
				// 2 = 300.
				newWidth = (int) (newHeight * ((float) width / height));

				// If keeping the aspect ratio pushed the width over its limit, the width is
				// clamped and the height is derived from it.
				if (newWidth > widthLimit) {
					newWidth = widthLimit;
					newHeight = (int) (newWidth / ((float) width / height));
				}

				setMeasuredDimension(newWidth, newHeight);
			}
		}
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		super.setMaxHeight(maxHeight);
		this.maxHeight = maxHeight;
	}

	@Override
	public void setMaxWidth(int maxWidth) {
		super.setMaxWidth(maxWidth);
		this.maxWidth = maxWidth;
	}

}
