/*
 * Combines one service's own fields (type, price, average score, status) with a page of its
 * service records. ServiceItem has the same fields as ExpertServiceRecordVo.ServiceItem and turns
 * its status into text the same way, except for status 0.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ExpertServiceVo {
    public int servicetype;
    public float avescore;
    public int status;
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public float price;
    public int id;

    public List<ServiceItem> servicerecords;

    public class ServiceItem {
        public int id;
        public String orderno;
        public int chatid;
        public int paystatus;
        public int servcnt;
        public int obj_id;
        public int obj_identity;
        public String obj_imgurl;
        public String obj_name;
        public String obj_username;
        public String asker;
        public int createtime;
        public int servicetime;
        public String quesdesc;
        public String servcontent;
        public int score;
        public int status;

        /**
         * Status 0 to 3 each pick a string resource through SysUtil.getString; any other value
         * falls out of the switch and returns null.
         */
        public String getStatus() {
            switch(status) {
                case 0://待专家确认
                    return SysUtil.getString(R.string.wait_to_confirm);
                case 1://进行中
                    return SysUtil.getString(R.string.confimed);
                case 2://已取消
                    return SysUtil.getString(R.string.canceled);
                case 3://已完成
                    return SysUtil.getString(R.string.finished);
            }
            return null;
        }
    }
}
