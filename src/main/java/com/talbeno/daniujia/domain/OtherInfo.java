/*
 * Identifies the other party of a chat: chat id, user id, username, display name, head image,
 * identity and an optional question id. It is Parcelable so it can be passed between Android
 * components; the Parcel constructor and writeToParcel must keep the same field order.
 */
package com.talbeno.daniujia.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class OtherInfo implements Parcelable{
	public int chatId; 
	
	public int userId;
	
	public String username; 
	
	public String name;

	public String head; 
	
	/** (0用户，101专家，102客服｝ */
	public int identity;

	public int questionId;
	
	@Override
	public String toString() {
		return "OtherInfo [chatId=" + chatId + ", userId=" + userId + ", username=" + username + ", name=" + name
				+ ", head=" + head + ", identity=" + identity + ", questionId=" + questionId + "]";
	}

	/**
	 * Delegates to the full constructor, so questionId defaults to 0.
	 */
	public OtherInfo(int chatId, int userId, String username, String name, String head, int identity) {
		this(chatId, userId, username, name, head, identity, 0);
	}

	public OtherInfo(int chatId, int userId, String username, String name, String head, int identity, int questionId) {
		this.chatId = chatId;
		this.userId = userId;
		this.username = username;
		this.name = name;
		this.head = head;
		this.identity = identity;
		this.questionId = questionId;
	}
	
	/**
	 * Reads ints and strings in the order chatId, userId, username, name, head, identity,
	 * questionId, matching writeToParcel.
	 */
	public OtherInfo(Parcel in){
		this.chatId = in.readInt();
		this.userId = in.readInt();
		this.username = in.readString();
		this.name = in.readString();
		this.head = in.readString();
		this.identity = in.readInt();
		this.questionId = in.readInt();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(chatId);
		dest.writeInt(userId);
		dest.writeString(username);
		dest.writeString(name);
		dest.writeString(head);
		dest.writeInt(identity);
		dest.writeInt(questionId);
	}
	
	/**
	 * Lets Android rebuild an OtherInfo from a Parcel or size an array of them.
	 */
	public static final Parcelable.Creator<OtherInfo> CREATOR = new Parcelable.Creator<OtherInfo>(){

		@Override
		public OtherInfo createFromParcel(Parcel source) {
			return new OtherInfo(source);
		}

		@Override
		public OtherInfo[] newArray(int size) {
			return new OtherInfo[size];
		}
		
	};
}
