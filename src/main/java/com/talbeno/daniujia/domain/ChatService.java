/*
 * One purchased chat service, with its id, count or duration, description and type, passed between
 * Android components as a Parcelable.
 */
package com.talbeno.daniujia.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatService implements Parcelable{
	// 唯一标示
	public int id;
	
	// 服务数量或时长
	public int servcnt;
	
	// 服务内容
	public String servcontent;
	
	// 服务类型(0消息服务，1求助提问，2电话服务)
	public int servicetype;
	
	/**
	 * Reads in the same order writeToParcel writes: id, servcnt, servcontent, servicetype;
	 * changing one side alone misreads every later field.
	 */
	public ChatService(Parcel in){
		this.id = in.readInt();
		this.servcnt = in.readInt();
		this.servcontent = in.readString();
		this.servicetype = in.readInt();
	}
	public ChatService(){}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(servcnt);
		dest.writeString(servcontent);
		dest.writeInt(servicetype);
	}

	@Override
	public String toString() {
		return "Service [" + "id=" + id+",servcnt="+servcnt+
				",sercontent="+servcontent+",servicetype="+servicetype+
				"]";
	}
	
	/**
	 * Used by readParcelableArray in ChatServerDetail to rebuild each service.
	 */
	public static final Parcelable.Creator<ChatService> CREATOR = new Parcelable.Creator<ChatService>(){
		@Override
		public ChatService createFromParcel(Parcel source) {
			return new ChatService(source);
		}

		@Override
		public ChatService[] newArray(int size) {
			return new ChatService[size];
		}
		
	};
}
