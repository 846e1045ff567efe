package com.bosch.floorplan.ui.view;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * Snapshot of a touch point. delta builds the next one relative to it.
 */
public class Motion {
    /**
     * Raw coordinates are screen-based and stay steady while the touched view itself moves.
     */
    public static Motion raw(MotionEvent event) {
        return new Motion(event, true);
    }

    public final double x;
    public final double y;
    public final double distanceX;
    public final double distanceY;
    public final double distance;
    public final long timestamp;
    public final long duration;
    public final double velocityX;
    public final double velocityY;
    public final boolean isUsingRawCoordinates;

    public Motion(MotionEvent ev) {
        this(ev, false);
    }

    private Motion(MotionEvent ev, boolean useRawCoordniates) {
        isUsingRawCoordinates = useRawCoordniates;
        x = useRawCoordniates ? ev.getRawX() : ev.getX();
        y = useRawCoordniates ? ev.getRawY() : ev.getY();

        distanceX = 0;
        distanceY = 0;
        distance = 0;

        // Time is taken at construction, not from the event, in milliseconds since boot.
        timestamp = SystemClock.elapsedRealtime();
        duration = 0;
        velocityX = 0;
        velocityY = 0;
    }

    private Motion(Motion m, MotionEvent ev) {
        isUsingRawCoordinates = m.isUsingRawCoordinates;
        x = isUsingRawCoordinates ? ev.getRawX() : ev.getX();
        y = isUsingRawCoordinates ? ev.getRawY() : ev.getY();
        distanceX = x - m.x;
        distanceY = y - m.y;
        distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
        timestamp = SystemClock.elapsedRealtime();
        duration = timestamp - m.timestamp;
        // Velocities are in pixels per second: 30 px over 50 ms gives 600. With a duration of 0
        // they come out infinite or NaN.
        final double seconds = duration * 0.001;
        velocityX = distanceX / seconds;
        velocityY = distanceY / seconds;
    }

    /**
     * Create a motion relative to the current motion. All members in the result are defined relative to this motion:
     * distance, velocity and duration. x,y and timestamp are taken from @param ev.
     * 
     * @param ev
     *            event to get the new values from
     * @return new motion object with relative values
     */
    public Motion delta(MotionEvent ev) {
        return new Motion(this, ev);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, dX:%.0f, dY:%.0f, vX:%.2f, vY:%.2f, d:%d", x, y,
                distanceX, distanceY, velocityX, velocityY, duration);
    }
}
