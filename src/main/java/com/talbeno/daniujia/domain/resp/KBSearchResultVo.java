/*
 * Holds two separate search result lists, knowledge entries and questions, with no paging
 * counters.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class KBSearchResultVo {

    public List<KnowledgeItem> knowledgelist;
    public List<KQuestionItem>  kquestionlist;

    public class KnowledgeItem {
        public int id;
        public int subcatcode;
        public String subcatname;
    }

    public class KQuestionItem {
        public int id;
        public String quesdesc;
    }

}
