/*
 * Holds a page of paid questions with their answer overview, view count, income, price and two
 * status codes.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class QaArrangedVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;

    public List<PayQuestion> payquestions;

    public class PayQuestion {
        public int id;
        public String quesdesc;
        public String answeroverview;
        public int reviewstatus;
        public int viewtimes;
        public float income;
        public int createtime;
        public float price;
        public int status;

        /**
         * True only when status is 1 and reviewstatus is 0; any other pair gives false.
         */
        public boolean showCheck(){
            return status == 1 && reviewstatus == 0;
        }
    }
}
