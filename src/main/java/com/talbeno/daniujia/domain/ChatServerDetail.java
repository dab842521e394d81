/*
 * Carries the service state of one chat: the services bought, the message and voice service ids
 * and voice price, a customer-care flag, and the current order's type, price, order id and expert
 * id. Instances travel between Android components as a Parcelable, so the Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. The chat, voice and end-service
 * checks derive from two inputs only: customercare and whether servicelist has entries.
 */
package com.talbeno.daniujia.domain;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 服务内容
 */
@SuppressLint("ParcelCreator")
public class ChatServerDetail implements Parcelable{

	public int servidentity;
	
	/**
	 * Values 1 and 2 mark a customer-service chat; any other value, including the default 0, does
	 * not.
	 */
	public int customercare = 0;

	public List<ChatService> servicelist = new ArrayList<ChatService>();

	public int msgservid; //消息服务id
	
	public int telservid; //语音服务id
	
	public float telservprice; //语音收费
	
	//下单传参数用到
	public int lastbuytelservid;//最近一次下单语音服务id

	public int curServType;
 
	
	public float curOrderPrice;
	public int curOrderId;
	public int curExpertId;
	
	public ChatServerDetail(Parcel in){
		this.servidentity = in.readInt();
		this.customercare = in.readInt();
		this.msgservid = in.readInt();
		this.telservid = in.readInt();
		this.telservprice = in.readFloat();
		this.lastbuytelservid = in.readInt();
		
		Parcelable[] pars = in.readParcelableArray(ChatService.class.getClassLoader());
		// The list built here is fixed-size, backed by a new array, so later add or remove calls
		// on it throw UnsupportedOperationException.
		servicelist = Arrays.asList(Arrays.asList(pars)
				.toArray(new ChatService[pars.length]));
		curServType = in.readInt();
		
		curOrderPrice = in.readFloat();
		curOrderId = in.readInt();
		curExpertId = in.readInt();
	}
	
	public ChatServerDetail(){};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(servidentity);
		dest.writeInt(customercare);
		dest.writeInt(msgservid);
		dest.writeInt(telservid);
		dest.writeFloat(telservprice);
		dest.writeInt(lastbuytelservid);
		// Writing a ChatService array lets the reader restore it with readParcelableArray using
		// the ChatService class loader.
		dest.writeParcelableArray(servicelist.toArray(new ChatService[servicelist
				.size()]), flags);
		dest.writeInt(curServType);
		
		dest.writeFloat(curOrderPrice);
		dest.writeInt(curOrderId);
		dest.writeInt(curExpertId);
	}

	// 获取服务的数量
	public int getServiceCount() {
		return servicelist == null ? 0 : servicelist.size();
	}

	// 是否是客服聊天
	public boolean isCustomServiceChat(){
		if (customercare == 1 || customercare == 2)
			return true;
		return false;
	}

	// 获取普通聊天开关，客服聊天时总是可以聊天
	public boolean canCommomChat() {
		// Customer-service chats are always open; otherwise chat needs at least one bought
		// service, so customercare 0 with an empty list gives false.
		if (customercare == 1 || customercare == 2)
		{
			return true ; 
		}
		return canCommonChatWithoutCS();
		
	}
	
	// 不考虑客服时，有服务才可以聊天
	public boolean canCommonChatWithoutCS() {
		if (servicelist == null || servicelist.size() == 0)
			return false;
		return true;
	}

	//获取语音通话开关
	public boolean canVoiceChat(){
		return canCommomChat();
	} 

	public int getVoiceServiceNum(){
		int num = 0;
		if (servicelist!=null)
		{
			for (ChatService chatService : servicelist) {
				// Type 2 is the phone service in ChatService; e.g. types 0, 2, 2 give 2.
				if (chatService.servicetype == 2)
					num++;
			}
			return num;
		}
		return num;
	}
	
	public int getServiceNum(){
		int num = 0;
		if (servicelist != null)
			num = servicelist.size();
		return num;
	}
	
	/**
	 * Same test as canCommonChatWithoutCS: true only when the list is non-null and non-empty.
	 */
	public boolean canEndServer(){
		return servicelist == null || servicelist.size() == 0 ? false:true;
	}
	
	@Override
	public String toString() {
		return "ChatServerDetail [" + "servidentity=" + servidentity+",msgservid="+msgservid+
				",telservid="+telservid+",telservprice="+telservprice+",lastbuytelservid="+lastbuytelservid+
				",servicelist=" + Arrays.toString(servicelist.toArray())+",curSerType="+
				curServType+",curOrderPrice="+curOrderPrice+",curOrderId="+curOrderId+
				",curExpertId" + 
				curExpertId + 
				"]";
	}
	
	public static final Parcelable.Creator<ChatServerDetail> CREATOR = new Parcelable.Creator<ChatServerDetail>(){
		@Override
		public ChatServerDetail createFromParcel(Parcel source) {
			return new ChatServerDetail(source);
		}

		@Override
		public ChatServerDetail[] newArray(int size) {
			return new ChatServerDetail[size];
		}
		
	};
	
}
