/*
 * Holds three separate lists of provinces, cities and areas, each item a name with its own int
 * code; nothing here links cities to provinces or areas to cities.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class ProvinceVo {
    public List<ProvinceItem> provinces;
    public List<CityItem> citys;
    public List<AreaItem> areas;

    public class ProvinceItem {
        public String name;
        public int provincecode;
    }

    public class CityItem {
        public String name;
        public int citycode;
    }

    public class AreaItem {
        public String name;
        public int areacode;
    }
}
