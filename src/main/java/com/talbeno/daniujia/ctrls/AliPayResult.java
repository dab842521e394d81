/*
 * Parses the raw payment result string into its resultStatus and result values. It splits on
 * semicolons and cuts each matching part between its opening brace and its last closing brace.
 */
package com.talbeno.daniujia.ctrls;

import android.text.TextUtils;

/**
 * 支付宝返回结果，格式为 resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {

    private String resultStatus;

    private String result;

    public AliPayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus={")) {
                resultStatus = getValue(param, "resultStatus");
            } else if (param.startsWith("result={")) {
                result = getValue(param, "result");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        // E.g. "resultStatus={9000}" gives 9000: the substring starts after the 14-character
        // prefix and ends before the last }.
        return content.substring(prefix.length(), content.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
