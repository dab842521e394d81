/*
 * Flat pair of one question and its answer, with asker, expert name, source and a link url.
 */
package com.talbeno.daniujia.domain.resp;

public class QuestionQAVo {
    public int id;
    public String quesdesc;
    public String asker;
    public String linkurl;
    public String expertname;
    public String answerdesc;
    public String source;
}
