/*
 * Holds one page of purchased paid questions; each PayQuestion carries price, view count and
 * income, and getLookInfo joins those three into one display line.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 购买的提问
 *
 */
public class BuyQuestionVo {

	public int totalnum;
	public int pagenum;
	public int perpagenum;
	public List<PayQuestion> payquestions;
	
	public class PayQuestion{
		public int id;
		public String quesdesc;
		public float price;
		public int viewtimes;
		public String answeroverview;
		public float income;
		public int createtime;
		
		/**
		 * 查看费用：35元 | 查看次数：0次 | 总收入：0元
		 * @return
		 */
		public String getLookInfo(){
			// Floats are appended through Float.toString, so price 35, 0 views and income 0 give
			// "查看费用：35.0元 | 查看次数：0次 | 总收入：0.0元".
			StringBuffer sb = new StringBuffer();
			sb.append("查看费用：").append(price).append("元 | ");
			sb.append("查看次数：").append(viewtimes).append("次 | ");
			sb.append("总收入：").append(income).append("元");
			return sb.toString();
		}
	}
}
