/*
 * Holds a page of questions; each carries status ints, category fields and a nested list of
 * experts reduced to an id and an image url.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class QuestionVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public List<QuestionItem> questions;

    public class QuestionItem {
        public int id;
        /**
         * The explicit 0 is the same value Java already gives an int field by default.
         */
        public int ansstatus = 0;
        public int quesflag;
        public int catstatus;
        public String quesdesc;
        public long createtime;
        public String subcatcode;
        public String subcatname;
        public String catname;
        public int status;
        public List<ConcernExpertItem> experts;
        /**
         * Nested inside the inner class QuestionItem, so each instance needs an enclosing
         * QuestionItem.
         */
        public class ConcernExpertItem {
            public int id;
            public String imgurl;
        }
    }
}
