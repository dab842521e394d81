/*
 * Describes one question with its industry, scale and category labels, plus the experts attached
 * to it; each expert entry carries a serviceid and servicetype alongside an int answertime.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class MyQuestionDetailVo {
    public int id;
    public String quesdesc;
    public int createtime;
    public String scaletitle;
    public String industryname;
    public String catname;
    public String subcatname;
    public List<MyQuestionItem> experts;

    public class MyQuestionItem {
        public int id;
        public String name;
        public String imgurl;
        public String catname;
        public String subcatname;
        public int answertime;
        public int serviceid;
        public int servicetype;
    }
}
