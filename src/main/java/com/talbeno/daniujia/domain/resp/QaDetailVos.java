/*
 * Holds one question, its answer texts and its price; issued() is true only for status 1.
 */
package com.talbeno.daniujia.domain.resp;

public class QaDetailVos {
    public String quesdesc;
    public String answerdesc;
    public String answeroverview;
    public int status;
    public float price;

    public boolean issued(){
        return status == 1;
    }
}
