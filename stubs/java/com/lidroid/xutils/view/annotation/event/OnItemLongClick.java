// Stand-in for xUtils 2 annotation com.lidroid.xutils.view.annotation.event.OnItemLongClick (method wired as AdapterView.OnItemLongClickListener).
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnItemLongClick {
    int[] value();
}
