package com.velnenor.xperiatransfermobile2;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A finger on the screen, for the tests and the start. */
public final class Finger {

    private Finger() {
    }

    /**
     * Touches the middle of the view, down then up, through its window as a real touch goes, so
     * that views which act on touch events (not on performClick) answer too.
     */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, as the root view expects. A view at (100, 200) that is 300 by 80 is
        // touched at (250, 240).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up comes 50 ms of event time after the down, so the pair reads as a tap. Both are
        // sent at once.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(down);
        view.getRootView().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The shown text view under root with exactly this text, or null. */
    public static View findText(View root, String text) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly. The search goes depth first, and the first match in child
        // order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
