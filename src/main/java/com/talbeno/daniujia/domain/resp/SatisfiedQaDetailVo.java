/*
 * Describes one paid question with its author, price and stats, plus a list of good answers. The
 * outer class and GoodAnswer each carry the same three helpers: canCheck and getCheckInfo both
 * read price and ispay, and getLookInfo formats price, view count and income into one line.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class SatisfiedQaDetailVo {
    public int id;
    public String quesdesc;
    public String answeroverview;
    public String username;
    public int status;
    public int identity;
    public int viewtimes;
    public float income;
    public String name;
    public float price;
    public int createtime;
    public String industryname;
    public String scaletitle;
    public String catname;
    public String subcatname;
    public String authorimgurl;
    public int authorid;
    public int payques_id;
    public int answertime;
    public int ispay;
    public int qflag;
    public List<GoodAnswer> goodanswers;

    public class GoodAnswer {
        public int id;
        public String name;
        public String imgurl;
        public String catname;
        public String subcatname;
        public int answertime;
        public float price;
        public int viewtimes;
        public float income;
        public int createtime;
        public String answeroverview;
        public int ispay;
        public int payquesid;
        public int hasanswer;
        /**
         * price is a float compared exactly with 0, so only an exact 0 passes without ispay being
         * 1.
         */
        public boolean canCheck(){
            return price == 0 || ispay == 1;
        }
        /**
         * Joins the fields with fixed labels and " | " separators, and floats print in Java's
         * float form: price 5, viewtimes 3 and income 15 give 查看费用：5.0元 | 查看次数：3次 | 总收入：15.0元.
         */
        public String getLookInfo(){
            StringBuffer sb=new StringBuffer();
            sb.append("查看费用：").append(price).append("元 | ")
                    .append("查看次数：").append(viewtimes).append("次 | ")
                    .append("总收入：").append(income).append("元");
            return sb.toString();
        }
        /**
         * Matches canCheck: the first two labels come back exactly when canCheck is true, and the
         * third when it is false.
         */
        public String getCheckInfo(){
            if(price == 0){
                return "查看";
            }else{
                return ispay == 1 ? "查看(已支付)" : "付费查看";
            }
        }
    }

    /**
     * Same format as GoodAnswer.getLookInfo, but it reads the outer price, viewtimes and income.
     */
    public String getLookInfo(){
        StringBuffer sb=new StringBuffer();
        sb.append("查看费用：").append(price).append("元 | ")
                .append("查看次数：").append(viewtimes).append("次 | ")
                .append("总收入：").append(income).append("元");
        return sb.toString();
    }

    public String getCheckInfo(){
        if(price == 0){
            return "查看";
        }else{
            return ispay == 1 ? "查看(已支付)" : "付费查看";
        }
    }

    public boolean canCheck(){
        return price == 0 || ispay == 1;
    }
}
