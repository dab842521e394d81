/*
 * Holds a page of scale entries, each only an id and a title.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class ScaleVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public List<ScaleItem> scales;

    public class ScaleItem {
        public int id;
        public String title;
    }
}
