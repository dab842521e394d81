/*
 * Lists sub-categories, each an int subcatcode with a name.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class SecondLevClassifyVo {
    public List<Category> subcategorys;

    public class Category {
        public int subcatcode;
        public String name;
    }
}
