/*
 * Flat summary of a person: id, image url, user name, industry name and scale title.
 */
package com.talbeno.daniujia.domain.resp;

public class PersonInfoVo {
    public int id;
    public String imgurl;
    public String username;
    public String industryname;
    public String scaletitle;
}
