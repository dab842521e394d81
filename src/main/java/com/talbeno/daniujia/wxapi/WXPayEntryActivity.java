package com.talbeno.daniujia.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.talbeno.daniujia.ctrls.WXPayController;

/**
 * WeChat starts this screen with the result of a payment; WXPayController reads it.
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new WXPayController(this).handleIntent(getIntent());
        // Finishes straight after the result is handed on, so this screen never stays on the back
        // stack.
        finish();
    }
}
