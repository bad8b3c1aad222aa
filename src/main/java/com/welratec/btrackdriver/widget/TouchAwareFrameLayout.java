/*
 * A frame layout that sets the static TripPointNavigation.navigationActive flag to true on each
 * first finger down, then dispatches the event as usual without consuming it itself.
 */
package com.welratec.btrackdriver.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.welratec.btrackdriver.ui.activity.TripPointNavigation;

public class TouchAwareFrameLayout extends FrameLayout {
    public TouchAwareFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            TripPointNavigation.navigationActive = true;
        }
        return super.dispatchTouchEvent(event);
    }
}
