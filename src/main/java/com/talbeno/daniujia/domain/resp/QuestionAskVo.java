/*
 * Result of asking a question: its id and text, a chat id, and the target's id, identity, names
 * and image url.
 */
package com.talbeno.daniujia.domain.resp;

public class QuestionAskVo {
    public int questionid;
    public int obj_id;
    public int obj_identity;
    public int chatid;
    public String quesdesc;
    public String obj_username;
    public String obj_name;
    public String obj_imgurl;
}
