/*
 * Lists service products, each an id, servicetype and status, the same shape as
 * ExpertServiceStatusVo.ServiceProductItem.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class ServiceProductVo {
    public List<ServiceProduct> serviceproducts;

    public class ServiceProduct {
        public int id;
        public int servicetype;
        public int status;
    }
}
