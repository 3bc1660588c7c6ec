package com.solravex.vtlib;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class RotationAnimation implements Runnable {
    public long duration = 0;

    public void startRotate(float startRot, float toRot, boolean singleStep) {
        Log.v(RotationAnimation.class.getSimpleName(), "startRot " + startRot + ", toRot "  + toRot );
        // Signed shorter turn, e.g. 10 to 350 gives -20 and 350 to 10 gives 20. Multi-step turns
        // take 50 ms per degree, so 20 degrees takes 1000 ms.
        float delRot = (((180+toRot-startRot)%360 + 360)%360 - 180);
        if (singleStep)
            duration = 300;
        else {
            duration = 50 * (long) Math.abs(delRot);
        }
        this.startRotation = startRot % 360;
        this.targetRotation = startRotation + delRot;
        Log.v(RotationAnimation.class.getSimpleName(), "startRotation " + startRotation
                + ", toRotation " + targetRotation + " fltAngleDiff " + delRot) ;
        this.startTime = SystemClock.uptimeMillis();
    }

    public long startTime;

    public float startRotation;

    public float targetRotation;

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
}
