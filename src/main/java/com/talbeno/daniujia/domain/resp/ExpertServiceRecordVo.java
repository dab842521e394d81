/*
 * Holds a page of expert service records: the totalnum, pagenum and perpagenum counters plus a
 * list of ServiceItem entries, each of which turns its int status into display text. ServiceItem
 * is an inner (non-static) class, so each instance is tied to an enclosing ExpertServiceRecordVo.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ExpertServiceRecordVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public List<ServiceItem> servicerecords;

    public class ServiceItem {
        public int id;
        public int chatid;
        public String orderno;
        public String asker;
        public int paystatus;
        public int servcnt;
        public int createtime;
        public int servicetime;
        public String obj_username;
        public String obj_name;
        public String obj_imgurl;
        public String quesdesc;
        public String servcontent;
        public int score;
        public int obj_id;
        public int obj_identity;
        public int status;

        /**
         * Maps status 0 to 3 to string resources through SysUtil.getString, and any other value
         * returns null, so callers must check. Status 0 uses unfinished here, where
         * ExpertServiceVo uses wait_to_confirm.
         */
        public String getStatus() {
            switch(status) {
                case 0:
                    return SysUtil.getString(R.string.unfinished);
                case 1:
                    return SysUtil.getString(R.string.confimed);
                case 2:
                    return SysUtil.getString(R.string.canceled);
                case 3:
                    return SysUtil.getString(R.string.finished);
            }
            return null;
        }
    }
}
