/*
 * Runtime-visible field annotation listing message codes in msg, with ui defaulting to true and
 * useLastMsg to false.
 */
package com.talbeno.daniujia.msg.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface OnMsg {
    boolean ui() default true;
    int[] msg();
    boolean useLastMsg() default false;
}
