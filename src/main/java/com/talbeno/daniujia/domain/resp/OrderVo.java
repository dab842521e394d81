/*
 * Holds a page of orders. Each OrderItem carries the same three servicetype getters as
 * OrderDetailVo, using the same resources, so a change to one set should be matched in the other.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.util.List;

public class OrderVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public List<OrderItem> orders;

    public class OrderItem {
        public int id;
        public String orderno;
        public int servicetype;
        public String imgurl;
        public String name;
        public String catname;
        public String subcatname;
        public float price;
        public int paystatus;
        public int servcnt;
        public float totalprice;
        public int createtime;
        public int servicetime;
        public String servcontent;
        public int status;

        /**
         * Types 1, 2 and 3 name the service through App.get().getString; other types return null.
         */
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
         * Returns U+FFE5 plus the price-per-unit resource; for price 12.5 and servicetype 3 it
         * uses per_hour_rmb with WUtil.getFloatStr(12.5) as its argument. Unknown types give null.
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
         * Uses the same unit as getUnitPriceStr, so the price and the count are shown in one unit;
         * other types give null.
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

}
