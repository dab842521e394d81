/*
 * Holds one page of chat messages; each HistoryItem identifies sender and receiver by id, name and
 * avatar, and carries the send time, message text and content type.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 聊天记录返回
 *
 */
public class ChatHistoryVo {

	public int totalnum;
	public int pagenum;
	public int perpagenum;
	public List<HistoryItem> chathistorys;
	
	public class HistoryItem{
		public String simgurl;
		public String rimgurl;
		public String sname;
		public String rname;
		public int ctype;	//1 文本 2语音
		public int sender_id;
		public String susername;
		public int receiver_id;
		public int sendtime;
		public String msg;
	}
}
