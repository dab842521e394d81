/*
 * Lists top-level categories, each a name with an int catcode.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class FirstLevClassifyVo {
    public List<Category> categorys;

    public class Category {
        public String name;
        public int catcode;
    }
}
