/*
 * Carries a list of service products, each holding only an id, a servicetype and a status code.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class ExpertServiceStatusVo {
    public List<ServiceProductItem> serviceproducts;

    public class ServiceProductItem {
        public int id;
        public int servicetype;
        public int status;
    }

}
