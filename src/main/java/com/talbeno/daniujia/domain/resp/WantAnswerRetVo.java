/*
 * Flat result holding a question id and text, a chat id, an expert id, and the target's id,
 * identity, names and image urls.
 */
package com.talbeno.daniujia.domain.resp;

public class WantAnswerRetVo {
    public int question_id;
    public String quesdesc;
    public int obj_identity;
    public int obj_id;
    public String obj_name;
    public String obj_username;
    public String obj_imgurl;
    public String imgurl;
    public int chatid;
    public int expert_id;
}
