/*
 * Wraps a list of search keywords, each only a name.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class KeywordsVo {
    public List<KeywordItem> searchkeylist;

    public class KeywordItem {
        public String name;
    }
}
