/*
 * Describes one knowledge entry: its text sections, the int flags favorited and ishelp, category
 * names, and lists of related experts and questions.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class KBDetailVo {
    public String definition;
    public String coreelement;
    public String operation;
    public int favorited;

    public int id;
    public int ishelp;
    /**
     * subcatcode is a String here, while FavorKnowledgeVo and SecondLevClassifyVo keep it as an
     * int.
     */
    public String subcatcode;
    public String catname;
    public String subcatname;
    public List<ExpertItem> experts;
    public List<QuestionItem> questions;

    public class ExpertItem {
        public int id;
        public String name;
        public String position;
        public String company;
        public String adimgurl;
        public int servicecnt;
        public int mobiletime;
    }

    public class QuestionItem {
        public int id;
        public String quesdesc;
        public String asker;
        public String source;
    }
}
