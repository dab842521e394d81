/*
 * Flat holder of string order fields and an int timestamp; nothing here builds, checks or signs
 * them.
 */
package com.talbeno.daniujia.domain.resp;

public class WeixinOrderVo {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public int timestamp;
    public String sign;
    public String out_trade_no;
}
