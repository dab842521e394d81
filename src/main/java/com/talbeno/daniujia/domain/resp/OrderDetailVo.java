/*
 * Describes one order and derives display text from servicetype: the service name, the unit price
 * and the quantity. The three getters share the same switch on 1 to 3, and each returns null for
 * any other type.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

public class OrderDetailVo {
    public int id;
    public String orderno;
    public int paystatus;
    public int servicetype;
    public String name;
    public String imgurl;
    public String catname;
    public String subcatname;
    public float price;
    public int servcnt;
    public float totalprice;
    public int servicetime;
    public int createtime;
    public String askername;
    public String askerimgurl;
    public String servcontent;
    public int score;
    public String assessment;
    public int status;

    public String getServiceType() {
        switch(servicetype) {
            case 1:
                return App.get().getString(R.string.graphics_consult);
            case 2:
                return App.get().getString(R.string.phone_consult);
            case 3:
                return App.get().getString(R.string.offline_consult);
        }
        return null;
    }

    /**
     * Builds the price text as the character U+FFE5 followed by a per-unit resource that gets
     * WUtil.getFloatStr(price) as its argument; types 1, 2 and 3 use the per count, per minute and
     * per hour resources.
     */
    public String getUnitPriceStr() {
        switch(servicetype) {
            case 1://图文咨询
                return "\uffe5"+SysUtil.getString(R.string.per_count_rmb, WUtil.getFloatStr(price));
            case 2:
                return "\uffe5"+SysUtil.getString(R.string.per_minute_rmb, WUtil.getFloatStr(price));
            case 3:
                return "\uffe5"+SysUtil.getString(R.string.per_hour_rmb, WUtil.getFloatStr(price));
        }
        return null;
    }

    /**
     * Formats servcnt into the matching unit resource; for example, servicetype 2 with servcnt 30
     * gives minute_count filled with 30.
     */
    public String getCountStr() {
        switch(servicetype) {
            case 1://图文咨询
                return SysUtil.getString(R.string.num_count, servcnt);
            case 2:
                return SysUtil.getString(R.string.minute_count, servcnt);
            case 3:
                return SysUtil.getString(R.string.hour_count, servcnt);
        }
        return null;
    }

}
