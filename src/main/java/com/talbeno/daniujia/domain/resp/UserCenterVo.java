/*
 * Summary for a user's own page: profile labels, a float balance, a gift count and a list of
 * concernfields entries, each a category name and a sub-category name.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class UserCenterVo {
    public int id;
    public String imgurl;
    public String username;
    public String scaletitle;
    public String industryname;
    public String myask;
    public float actbalance;
    public String adimgurl;
    public int giftcnt;
    public List<ConcernFieldItem> concernfields;

    public class ConcernFieldItem {
        public String categoryname;
        public String subcatname;
    }
}
