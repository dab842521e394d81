// Stand-in for Alipay's com.alipay.sdk.app.PayTask: every payment is unpaid (user cancelled) unless a test sets it paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    // Test hook: true makes the following pay() calls answer 9000 (paid).
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Answers at once and shows no Alipay screen.
     */
    public synchronized String pay(String orderInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={操作已经取消。};result={}";
    }
}
