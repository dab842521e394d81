/*
 * Holds a page of favorited consultants; each ConsultUserItem carries profile text, a service
 * count and an int status that getStatus turns into display text.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;

import java.util.List;

public class FavorConsultantVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;

    public List<ConsultUserItem> consultusers;

    public class ConsultUserItem {
        public int id;
        public String name;
        public String catname;
        public String subcatname;
        public String adimgurl;
        public int servicecnt;
        public String company;
        public String position;
        public int status;
        public int mobiletime;
        public String servicedesc;

        /**
         * Unlike the other status getters this never returns null: 0 and any unknown value both
         * give offline, 1 gives serving and 2 gives online, read through App.get() rather than
         * SysUtil.
         */
        public String getStatus() {
            switch(status) {
                case 0:
                    return App.get().getString(R.string.offline);
                case 1:
                    return App.get().getString(R.string.serving);
                case 2:
                    return App.get().getString(R.string.online);
            }
            return App.get().getString(R.string.offline);
        }
    }
}
