/*
 * Two plain ints, an identity code and a user id, with no methods.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 用户身份识别信息vo
 */
public class IdentityVo {
    public int identity;
    public int userid;
}
