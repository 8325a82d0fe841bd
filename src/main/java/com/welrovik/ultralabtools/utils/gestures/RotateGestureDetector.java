package com.welrovik.ultralabtools.utils.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how much the line between two fingers turns between touch events. The delta is the
 * previous angle minus the current one, in degrees, so a counter-clockwise twist on screen gives a
 * positive delta and a clockwise twist a negative one.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /**
         * Returning true consumes the delta; false keeps it adding up until a later call returns
         * true.
         */
        boolean onRotate(RotateGestureDetector detector);

        /**
         * Called when a second finger lands. Returning false ignores the rest of this gesture.
         */
        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private static final int INVALID_POINTER = -1;

    private final OnRotateGestureListener listener;
    // Ids of the two fingers whose line is measured.
    private int firstId = INVALID_POINTER;
    private int secondId = INVALID_POINTER;
    private float lastAngle;
    private float rotationDelta;
    private boolean inProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(0);
                secondId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (secondId == INVALID_POINTER) {
                    secondId = event.getPointerId(event.getActionIndex());
                    lastAngle = getAngle(event);
                    rotationDelta = 0;
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    float angle = getAngle(event);
                    rotationDelta = normalize(lastAngle - angle);
                    if (listener.onRotate(this)) {
                        lastAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int liftedId = event.getPointerId(event.getActionIndex());
                if (liftedId == firstId || liftedId == secondId) {
                    // Keep the finger that stays and pair it with another one still down, if any.
                    int stayingId = liftedId == firstId ? secondId : firstId;
                    int replacementId = INVALID_POINTER;
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        int id = event.getPointerId(i);
                        if (id != liftedId && id != stayingId) {
                            replacementId = id;
                            break;
                        }
                    }
                    firstId = stayingId;
                    secondId = replacementId;
                    if (replacementId == INVALID_POINTER) {
                        end();
                    } else {
                        lastAngle = getAngle(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                firstId = INVALID_POINTER;
                secondId = INVALID_POINTER;
                break;
        }
        return true;
    }

    /**
     * The turn in degrees since the last consumed onRotate, between -180 and 180.
     */
    public float getRotationDegreesDelta() {
        return rotationDelta;
    }

    private void end() {
        if (inProgress) {
            listener.onRotateEnd(this);
            inProgress = false;
        }
    }

    /**
     * Angle of the line from the first finger to the second, in degrees, in screen coordinates
     * (y grows downwards).
     */
    private float getAngle(MotionEvent event) {
        int first = event.findPointerIndex(firstId);
        int second = event.findPointerIndex(secondId);
        double dx = event.getX(second) - event.getX(first);
        double dy = event.getY(second) - event.getY(first);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Brings an angle difference into -180..180, so crossing the +-180 line does not read as a
     * full turn.
     */
    private static float normalize(float degrees) {
        while (degrees > 180) {
            degrees -= 360;
        }
        while (degrees < -180) {
            degrees += 360;
        }
        return degrees;
    }
}
