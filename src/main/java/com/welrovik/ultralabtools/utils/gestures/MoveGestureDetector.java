package com.welrovik.ultralabtools.utils.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus point (the average of all fingers down) moves between touch events,
 * for dragging with one finger or more. Fingers landing or lifting move the reference point, not
 * the content, so the delta never jumps when the finger count changes.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        /**
         * Returning true consumes the delta; false keeps it adding up until a later call returns
         * true.
         */
        boolean onMove(MoveGestureDetector detector);

        /**
         * Returning false ignores the rest of this gesture.
         */
        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF focusDelta = new PointF();
    private float lastFocusX;
    private float lastFocusY;
    private boolean inProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setLastFocus(event, -1);
                focusDelta.set(0, 0);
                inProgress = listener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                setLastFocus(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting finger is still in this event; leave it out of the new focus.
                setLastFocus(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    float focusX = getFocusX(event, -1);
                    float focusY = getFocusY(event, -1);
                    focusDelta.set(focusX - lastFocusX, focusY - lastFocusY);
                    if (listener.onMove(this)) {
                        lastFocusX = focusX;
                        lastFocusY = focusY;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                    inProgress = false;
                }
                break;
        }
        return true;
    }

    /**
     * The focus movement in pixels since the last consumed onMove.
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    private void setLastFocus(MotionEvent event, int skipIndex) {
        lastFocusX = getFocusX(event, skipIndex);
        lastFocusY = getFocusY(event, skipIndex);
    }

    private static float getFocusX(MotionEvent event, int skipIndex) {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sum += event.getX(i);
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }

    private static float getFocusY(MotionEvent event, int skipIndex) {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sum += event.getY(i);
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }
}
