/*
 * Flat view of one answered question: its texts, category names, author details, view count,
 * price, income and an int answertime, with no methods.
 */
package com.talbeno.daniujia.domain.resp;

public class QaViewVo {
    public String quesdesc;
    public String answerdesc;
    public String catname;
    public String subcatname;
    public String authorimgurl;
    public String username;
    public String name;
    public String scaletitle;
    public String industryname;
    public int viewtimes;
    public float price;
    public int identity;
    public int authorid;
    public int payques_id;
    public float income;
    public int answertime;
}
