/*
 * Flat holder for one service's id, type, price, average score and status.
 */
package com.talbeno.daniujia.domain.resp;

public class ExpertServiceTitleVo {
    public int id;
    public int servicetype;
    public float price;
    public float avescore;
    public int status;
}
