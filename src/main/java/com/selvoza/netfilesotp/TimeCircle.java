/*
 * Draws a circular progress ring: a full background circle with a clockwise arc of angle degrees
 * starting at 12 o'clock on top of it. Size and position come from screen metrics minus margins,
 * not from the view's measured size, and are fixed once in the constructor. setAngle only stores
 * the angle, so something else must trigger the redraw.
 */
package com.selvoza.netfilesotp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class TimeCircle extends View {
    
    private final Paint backgroundPaint;
    private final Paint circlePaint;
    private final RectF rect;
    private float angle = 0;
    
    /**
     * onDraw subtracts 90, giving 270 degrees, which on Android's canvas (0 = 3 o'clock,
     * clockwise) is 12 o'clock.
     */
    private static final int START_ANGLE_POINT = 360;
    
    public  TimeCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Side length is half the content width and the stroke is 1/20 of it; e.g. content 1016
        // gives side 508 and stroke 25.
        int size_x = getContentWidth() / 2;
        int size_y = size_x;
        int strokeWidth = size_x / 20;
        
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(getResources().getColor(R.color.timeCircleBackground));
        
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(getResources().getColor(R.color.tint));
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        
        // Centers the square in the content area; e.g. content width 1016 and side 508 give pos_x
        // 254.
        int pos_x = (getContentWidth() / 2) - (size_x / 2);
        int pos_y = (getContentHeight() / 2) - (size_y / 2);
        
        rect = new RectF(pos_x, pos_y, pos_x + size_x, pos_y + size_y);
    }
    
    public int getContentWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels - (2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
    }
    
    public int getContentHeight() {
        // The status bar height comes from the platform's "status_bar_height" dimension resource.
        int statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels - (2 * getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)) - statusBarHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawOval (rect, backgroundPaint);
        // A positive sweep draws clockwise, so angle 360 closes the ring.
        canvas.drawArc (rect, START_ANGLE_POINT-90, angle, false, circlePaint);
    }
    
    /**
     * Return the angle for this Time Circle
     * @return float - the angle in degrees
     */
    public float getAngle(){
        return angle;
    }
    
    /**
     * Set the angle for this Time Circle
     * @param angle the angle in degrees
     */
    public void setAngle(float angle){
        // Does not invalidate the view; onDraw shows the new angle only on the next draw pass.
        this.angle = angle;
    }
}
