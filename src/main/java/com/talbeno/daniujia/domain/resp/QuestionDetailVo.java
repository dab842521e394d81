/*
 * Describes one question with its labels and a list of answers; createtime and answertime are long
 * here, while MyQuestionDetailVo keeps answertime as an int.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class QuestionDetailVo {
    public int id;
    public String quesdesc;
    public String industryname;
    public String scaletitle;
    public long createtime;
    public String catname;
    public String subcatname;
    public List<AnswerItem> goodanswers;

    public class AnswerItem {
        public int id;
        public String name;
        public String imgurl;
        public String catname;
        public String subcatname;
        public long answertime;
        public int servicetype;
    }
}
