/*
 * Holds a page of industries, each only an id and a name.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class IndustryVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;

    public List<IndustryItem> industrys;

    public class IndustryItem {
        public int id;
        public String name;
    }
}
