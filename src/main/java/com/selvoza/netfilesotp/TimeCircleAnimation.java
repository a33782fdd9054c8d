package com.selvoza.netfilesotp;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TimeCircleAnimation extends Animation {
    
    private float newAngle;
    private float oldAngle;
    private TimeCircle timeCircle;
    
    /**
     * Initializes the animation for the given TimeCircle and sets
     * the new angle the TimeCircle should have after animating.
     */
    public TimeCircleAnimation(TimeCircle timeCircle, int newAngle) {
        // The start angle is taken when the animation is constructed, not when it starts.
        this.oldAngle = timeCircle.getAngle();
        this.newAngle = newAngle;
        this.timeCircle = timeCircle;
    }
    
    /*
     * This calculates the new angle of this TimeCircle between the old and new
     * angle depending on the interpolator time and set the TimeCircles angle
     * to this value.
     * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the two angles: from 0 to 360 at time 0.25 gives 90.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
        
        timeCircle.setAngle(angle);
        // setAngle does not redraw, so each step requests a layout pass.
        timeCircle.requestLayout();
    }
}
