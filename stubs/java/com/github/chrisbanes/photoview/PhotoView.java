// Small stand-in for the PhotoView library, written from the app's calls: an ImageView that zooms
// with a pinch or a double tap.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(getScaleX() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom(getScaleX() > 1f ? 1f : 2.5f, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Scales the whole view, clamped to 1–4, and a double tap toggles between 1 and 2.5. PhotoView
     * instead transforms only the image matrix and steps through three scale levels.
     */
    private void zoom(float scale, float focusX, float focusY) {
        if (getScaleX() == 1f) {
            setPivotX(focusX);
            setPivotY(focusY);
        }
        scale = Math.max(1f, Math.min(scale, 4f));
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }
}
