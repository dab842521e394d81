/*
 * Callback contract: handleMsg receives an Android Message and returns a boolean.
 */
package com.talbeno.daniujia.msg;

import android.os.Message;

public interface OnMsgCallback {
    boolean handleMsg(Message msg);
}
