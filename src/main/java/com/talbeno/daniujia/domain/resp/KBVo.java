/*
 * Carries a catcode with a top-level category list and a sub-category list; each top-level item
 * has two icon urls.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class KBVo {
    /**
     * A String here, while FirstLvlItem.catcode is an int, so comparing the two needs a
     * conversion.
     */
    public String catcode;

    public List<FirstLvlItem> categorys;
    public List<SecondLvlItem> subcategorys;

    public class FirstLvlItem {
        public String name;
        public int catcode;
        public String iconurl;
        public String naiconurl;
    }

    public class SecondLvlItem {
        public String subcatcode;
        public String name;
    }

}
