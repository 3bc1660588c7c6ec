/*
 * Abstract Runnable that holds the state for animating a map position from startPosition to
 * endPosition. Subclasses supply run() and use the duration, the interpolator and the halted flag.
 */
package com.solravex.vtlib;

import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;

public abstract class PositionAnimation implements Runnable {
    public long startTime;

    public LatLng startPosition;

    public LatLng endPosition;

    public long lastTimestamp = 0;

    float zoom = 16f;

    private long duration = 3000;

    public Interpolator interpolator = new LinearInterpolator();

    /**
     * Set by stop(): run() posts no further frame while it is true. setReady() clears it.
     */
    public boolean halted = false;

    public void stop() {
        halted = true;
    }

    public void setReady() {
        halted = false;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Duration is the gap since the previous location, kept between 50 and 10000 ms. From 1000 to
     * 4500 gives 3500, from 1000 to 20000 gives 10000, and an equal or earlier timestamp gives 50.
     */
    public void updateDuration(long lngCurrentLocTimestamp) {
        long maxDuration = 10000;
        Log.v(PositionAnimation.class.getSimpleName(), " lngCurrentLocTimestamp " + lngCurrentLocTimestamp + " , lngLastLocTimestamp " + lastTimestamp);
        long duration = lngCurrentLocTimestamp - lastTimestamp;
        if(duration <= 0)
            duration = 50;
        this.setDuration(duration > maxDuration ? maxDuration : duration);
        lastTimestamp = lngCurrentLocTimestamp;
    }
}
