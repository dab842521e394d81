/*
 * Supplies a wheel's item count, item strings and maximum item length.
 */
package com.talbeno.daniujia.ui.views.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {

    int getItemsCount();

    String getItem(int index);

    int getMaximumLength();

}
