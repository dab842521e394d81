/*
 * Holds a page of favorited knowledge entries, each an id with its sub-category code and the
 * category and sub-category names.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class FavorKnowledgeVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public List<KnowledgeItem> knowledges;

    public class KnowledgeItem {
        public int id;
        public int subcatcode;
        public String catname;
        public String subcatname;
    }
}
