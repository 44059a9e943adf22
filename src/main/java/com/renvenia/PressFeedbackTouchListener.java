/*
 * Touch listener that changes only how a view looks during a press and leaves the gesture itself
 * to the view. ImageButton is tested first, though it is also an ImageView and both branches apply
 * the same filters; any other view gets its alpha changed instead.
 */
package com.renvenia;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Gives press feedback: image views get a grey tint and other views drop to 70% opacity, both
 * restored on release, or when the gesture is cancelled (a scrolling parent takes it).
 */
public class PressFeedbackTouchListener implements View.OnTouchListener {
    /**
     * With alpha 0 this filter adds no tint, so setting it on release removes the grey; the
     * pressed colour is the same grey at alpha 155 of 255.
     */
    private static final int transparentColor = Color.argb(0, 185, 185, 185);
    private static final int dimmedColor = Color.argb(155, 185, 185, 185);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(view instanceof ImageButton) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageButton) view).setColorFilter(dimmedColor);
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageButton) view).setColorFilter(transparentColor);
            }
        } else if(view instanceof ImageView) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) view).setColorFilter(dimmedColor);
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageView) view).setColorFilter(transparentColor);
            }
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.7f);
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1.0f);
            }
        }
        // Returning false leaves the event unconsumed, so the view still handles it and click
        // listeners still fire.
        return false;
    }
}
