package com.talbeno.daniujia.domain;

import org.litepal.crud.DataSupport;

/**
 * One chat message row stored through LitePal; the private fields are the persisted columns and
 * id is the row key (0 until saved).
 */
public class ChatDetail extends DataSupport implements Cloneable {

	/**
	 * Set by LitePal on save and has no setter. A clone therefore carries the same id as its
	 * source.
	 */
	private int id;

	private int chatId;

	private String username;

	private int userId;

	private String name;

	private String head;

	/**
	 * Text, local image path or remote url, depending on msgType.
	 */
	private String content;

	/**
	 * Kept apart from content, so an image message can hold a local path here.
	 */
	private String image_path;

	/**
	 * Has a getter only, so it is filled from storage and never set in this class.
	 */
	private String classify;

	private int msgType;

	private int msgTypeView;

	/**
	 * 6 发送中, 7 发送失败, 0 已发送
	 */
	private int msgState;

	/**
	 * Millisecond time, also used as the message code.
	 */
	private long time;

	private boolean read;

	/**
	 * Shallow copy, including id.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be thrown, because this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public int getId() {
		return id;
	}

	public int getChatId() {
		return chatId;
	}

	public void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage_path() {
		return image_path;
	}

	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}

	public String getClassify() {
		return classify;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
