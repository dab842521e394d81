/*
 * Callbacks for when a WheelView starts and stops scrolling.
 */
package com.talbeno.daniujia.ui.views.wheelview;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
