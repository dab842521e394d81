/*
 * Holds a user's profile fields and turns the int gender into display text.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

public class UserBasicVo {
    public int id;
    public String imgurl;
    public String name;
    public int gender;
    public String company;
    public String position;
    public int industry_id;
    public String industry_name;
    public int scale_id;
    public String scale_title;
    public String birthday;

    /**
     * 1 gives male and 2 gives female; 0 and every other value fall back to not_filled, so this
     * never returns null.
     */
    public String getGender() {
        switch(gender) {
            case 0:
                return SysUtil.getString(R.string.not_filled);
            case 1:
                return SysUtil.getString(R.string.male);
            case 2:
                return SysUtil.getString(R.string.female);
        }
        return SysUtil.getString(R.string.not_filled);
    }
}
