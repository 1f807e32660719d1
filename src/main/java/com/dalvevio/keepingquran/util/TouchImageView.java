/*
 * Feeds every touch to a GestureDetector, whose double-tap callback goes to the single listener,
 * and then lets the ImageView handle the same event.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that reports double taps; other touches (long press, clicks) go on as usual.
 */
public class TouchImageView extends ImageView {

	public interface DoubleTapListener {
		void onDoubleTap();
	}

	private DoubleTapListener doubleTapListener;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null) {
					doubleTapListener.onDoubleTap();
				}
				// Returning true marks the double tap as handled even when no listener is set.
				return true;
			}
		});
	}

	public void setDoubleTap(DoubleTapListener listener) {
		doubleTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's answer is ignored, so a double tap never blocks the ImageView's own click
		// handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
