/*
 * Turns nearly horizontal flings on a registered view into swipedLeft or swipedRight calls for a
 * subclass. register installs a touch listener that feeds each event to a GestureDetector, which
 * calls onFling on this object. A fling counts only if it is flat enough, long enough and fast
 * enough, with the distance and speed limits scaled from the device's ViewConfiguration.
 */
package com.beltelor.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public abstract void swipedLeft();
    public abstract void swipedRight();

  private GestureDetector gestureDetector;
  View.OnTouchListener gestureListener;
  private int swipeMinDistance;
  private int swipeThresholdVelocity;

  // must be pretty flat
  private static final float swipeMaxSlope = 0.3f;

  public SwipeGestureDetector(Context c) {
    ViewConfiguration vc = ViewConfiguration.get(c);
    // Minimum travel is three times the touch slop and minimum speed is twice the minimum fling
    // velocity, both in pixels for this screen.
    swipeMinDistance = vc.getScaledTouchSlop()*3;
    swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity()*2;

    gestureDetector = new GestureDetector(c, this);
    gestureListener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }
    };
  }

  @Override
  public boolean onFling(MotionEvent start, MotionEvent finish, float vX, float vY) {

    if (start != null && finish != null) {

          // anything less than a 3:1 grade is ok
          float slope = 1f*(Math.abs(start.getY()-finish.getY())/(1f+Math.abs(start.getX()-finish.getX())));

          if (slope <= swipeMaxSlope) {
              if (start.getX()-finish.getX()>swipeMinDistance && Math.abs(vX)>this.swipeThresholdVelocity ) {
                  this.swipedLeft();

              } else if (finish.getX()-start.getX()>swipeMinDistance && Math.abs(vX)>this.swipeThresholdVelocity ) {
                  this.swipedRight();
              }
          }
    }

    // The fling is always reported as not consumed, and that result is what the touch listener
    // returns.
    return false;
  }

  public void register(View v) {
    v.setOnTouchListener(gestureListener);
  }

  public void unregister(View v) {
    // Clears any touch listener on the view, not only the one set by register.
    v.setOnTouchListener(null);
  }
}
