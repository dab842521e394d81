/*
 * Describes one chat entry that LitePal can save and query as a table row, since the class extends
 * DataSupport and each private field becomes a column. It holds the chat and sender identity,
 * display data such as name and head file, the message content with its type and time, an unread
 * count, and several state codes for the message, its view type, its service and any order paid
 * within the chat. All access goes through plain getters and setters that store values with no
 * checks.
 */
package com.talbeno.daniujia.domain;

import org.litepal.crud.DataSupport;

public class ChatRecord extends DataSupport{

	private int id;

	private int chatId; 

	private String username; 

	private int userId; 

	private int unreadMsg; 

	private String headFile; 

	private String name; 

	private String content; 

	/**
	 * The only long field; every other numeric field is an int.
	 */
	private long time; 

	private int identity; 

	private int msgType; 

	private int serverType; 

	private int orderState; // 聊天中订单付款的状态

	private int msgState;

	
	private int msgTypeView;
	
	private int msgservid;
	
	
	




	public int getMsgservid() {
		return msgservid;
	}

	public void setMsgservid(int msgservid) {
		this.msgservid = msgservid;
	}

	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		// Prints every field in one line for logging; the order differs from the declaration
		// order, e.g. msgType comes before unreadMsg.
		return "ChatRecord [id=" + id + ", chatId=" + chatId + ", username=" + username + ", userId=" + userId
				+ ", headFile=" + headFile + ", name=" + name + ", content=" + content + ", msgType=" + msgType
				+ ", unreadMsg=" + unreadMsg + ", serverType=" + serverType + ", identity=" + identity + ", time="
				+ time + ", orderState=" + orderState+", msgState="+msgState+", msgTypeView="+msgTypeView+", msgservid="+msgservid+"]";
	}

	public int getMsgTypeView() {
		return msgTypeView;
	}

	public void setMsgTypeView(int msgTypeView) {
		this.msgTypeView = msgTypeView;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
		
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChatId() {
		return chatId;
	}

	public void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHeadFile() {
		return headFile;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getUnreadMsg() {
		return unreadMsg;
	}

	public void setUnreadMsg(int unreadMsg) {
		this.unreadMsg = unreadMsg;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public void setHeadFile(String headFile) {
		this.headFile = headFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getOrderState() {
		return orderState;
	}

	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

}
