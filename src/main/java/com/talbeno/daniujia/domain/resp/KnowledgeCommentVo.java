/*
 * Flat record of a knowledge id, two int assessments and free advice text.
 */
package com.talbeno.daniujia.domain.resp;

public class KnowledgeCommentVo {
    public int knowledge_id;
    public int helpaccessment;
    public int improvaccessment;
    public String advice;
}
