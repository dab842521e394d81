/*
 * Holds one page of a consultant's paid questions; PayQuestion adds ispay, which decides whether
 * the viewer may open an answer and which label the button shows.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 获取顾问问答
 *
 */
public class ConsultQaVo {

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
		public int ispay;		//1已经付费查看
		
		/**
		 * A free question (price 0) is open whatever ispay holds; price 35 with ispay 0 returns
		 * false.
		 */
		public boolean canCheck(){
			return price == 0 || ispay==1;
		}
		
		public String getCheckInfo(){
			// Follows the same cases as canCheck: free gives "查看", paid and bought gives
			// "查看(已支付)", anything else "付费查看".
			return price == 0 ? "查看" : ( ispay == 1 ? "查看(已支付)" : "付费查看");
		}
		
		/**
		 * 查看费用：35元 | 查看次数：0次 | 总收入：0元
		 * @return
		 */
		public String getLookInfo(){
			StringBuffer sb = new StringBuffer();
			sb.append("查看费用：").append(price).append("元 | ");
			sb.append("查看次数：").append(viewtimes).append("次 | ");
			sb.append("总收入：").append(income).append("元");
			return sb.toString();
		}
	}
	
	
}
