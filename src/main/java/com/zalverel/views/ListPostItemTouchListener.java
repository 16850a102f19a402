/*
 * Passes every event to a GestureDetector. When the detector reports a single tap-up, it finds the
 * row under the finger and asks the OnPostSelectedListener, whose answer decides whether the
 * RecyclerView consumes the event.
 */
package com.zalverel.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalverel.listener.OnPostSelectedListener;

// Reports a single tap on a list row with the row's adapter position; scrolls pass through.
public class ListPostItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector detector;
    private OnPostSelectedListener listener;

    public ListPostItemTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes detector.onTouchEvent report the tap on the up event; other
                // gestures return false.
                return true;
            }
        });
    }

    public void setListener(OnPostSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Without a listener, nothing is ever intercepted.
        if (detector.onTouchEvent(e) && listener != null) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                // The child's layout position is passed; returning true keeps the tap from
                // reaching the row's own views.
                return listener.onPostSelected(rv.getChildLayoutPosition(child));
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
