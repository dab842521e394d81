/*
 * Holds one page of balance records: paging counters plus a list of RecordItem entries, each with
 * an amount, the balance after it, a direction flag, a time and a description.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 解析余额
 *
 */
public class AccBalanceVo {

	public int pagenum;
	public int perpagenum;
	public int totalnum;
	public List<RecordItem>records;
	
	public class RecordItem{

		public float actbalance;	//当前流水后的余额
		public float amount;		//交易金额
		public int flag;			//标志，0-提现，1-充值
		public int recordtime;		//流水时间
		public String descrip;		//描述
		
	}
	
}
