/*
 * Builds and parses the JSON payloads used for chat messages, call signalling, orders and
 * questions, and turns payment responses into a PayResult. generateChatJson builds outgoing chat
 * messages with a content object keyed by ctype. generateObjFromJson reads them back and picks a
 * view type, and generateNotifyMsg reuses it to make notification text. saveRecvChat stores
 * received messages. When chatId is 0 it hands off to fillChatId, which finds the id in a local
 * ChatRecord for the username, or asks the server for one, before saving. Most helpers catch
 * JSONException, print it and return a partly filled object, null or a default.
 */
package com.talbeno.daniujia.utils;

import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatRecord;
import com.talbeno.daniujia.domain.ChatServerDetail;
import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.PayResult;
import com.talbeno.daniujia.domain.SimpleOrder;
import com.talbeno.daniujia.domain.resp.AliPayRetVo;
import com.talbeno.daniujia.domain.resp.DirectPayRetVo;
import com.talbeno.daniujia.domain.resp.WxPayRetVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class SpecificJsonUtils {

	/**
	 * Copies the MessageImpl fields into a flat object, sending msg.id under "callerid". If a put
	 * fails, the partly filled object is still returned.
	 */
	public static JSONObject generateRTCJson(MessageImpl msg) {
		
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("mtype", msg.msgType);
			jsonObj.put("content", msg.content);
			jsonObj.put("from", msg.fromUser);
			jsonObj.put("to", msg.toUser);
			jsonObj.put("chatid", msg.chatId);
			jsonObj.put("name", msg.name);
			jsonObj.put("head", msg.head);
			jsonObj.put("callerid", msg.id);
			jsonObj.put("identity", msg.identity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
	
	public static JSONObject generateChatJson(ChatDetail chatDetail, MessageImpl msg) {
		
		JSONObject contentObj = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		
		try {
			contentObj.put("ctype", chatDetail.getMsgType());
			jsonObj.put("mtype", msg.msgType);
			jsonObj.put("from", msg.fromUser);
			jsonObj.put("to", msg.toUser);
			jsonObj.put("chatid", msg.chatId);
			jsonObj.put("time", chatDetail.getTime());
			// "code" carries the same timestamp as "time", and generateObjFromJson reads the time
			// back from "code", not "time".
			jsonObj.put("code", chatDetail.getTime());
			
			// Types 10, 11, 3 and 4 hold JSON text as their content, so it is parsed and nested
			// under "message". Other types, such as 1 for text and 2 for image, go as a plain
			// string under "msg". If that text is not valid JSON, the remaining steps are skipped
			// and the result has no "content" key.
			if (chatDetail.getMsgType() == 10 
					|| chatDetail.getMsgType() == 11
					|| chatDetail.getMsgType() == 3
					|| chatDetail.getMsgType() == 4) {
				JSONObject msgJson = new JSONObject(chatDetail.getContent());
				contentObj.put("message", msgJson);
			} else {
				contentObj.put("msg", chatDetail.getContent());
			}
			
			// Overwrites the caller's msg.content with the nested object, so the MessageImpl
			// carries the built content after the call.
			msg.content = contentObj;
			jsonObj.put("content", msg.content);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
	
	/**
	 * Always sends mtype 3 from the current user, with the message time under "ccode" rather than
	 * "code".
	 */
	public static JSONObject generateCheckJson(ChatDetail chatDetail, String otherName) {
		
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("mtype", 3);
			jsonObj.put("from", UserModule.Instance.getUserInfo().getUsername());
			jsonObj.put("to", otherName);
			jsonObj.put("chatid", chatDetail.getChatId());
			jsonObj.put("ccode", chatDetail.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
	
	/**
	 * Reads the keys written by generateChatJson, and a missing key throws to the caller. Maps
	 * ctype to a view type: 1→1, 2→3, 10 and 11→5, 3→6, 4→7. Unknown types leave content and view
	 * type unset. Example: content {"ctype":2,"msg":"x"} gives content "x" and view type 3.
	 */
	public static ChatDetail generateObjFromJson(String jsonStr) throws JSONException {
		
		ChatDetail chatDetail = new ChatDetail();
		
		JSONObject json = new JSONObject(jsonStr);
		
		JSONObject contentJson = json.getJSONObject("content");
		
		int msgType = contentJson.getInt("ctype");
		
		chatDetail.setChatId(json.getInt("chatid"));
		chatDetail.setTime(json.getLong("code"));
		chatDetail.setMsgType(msgType);
		chatDetail.setUsername(json.getString("from"));
		
		switch (msgType) {
		case 1:
			String textMsg = contentJson.getString("msg");
			chatDetail.setContent(textMsg);
			chatDetail.setMsgTypeView(1);
			break;
		case 2:
			String imageMsg = contentJson.getString("msg");
			chatDetail.setContent(imageMsg);
			chatDetail.setMsgTypeView(3);
			break;
			
		case 10:
			JSONObject feeJson = contentJson.getJSONObject("message");
			
			chatDetail.setContent(feeJson.toString());
			chatDetail.setMsgTypeView(5);
			break;
		case 11:
			JSONObject serverJson = contentJson.getJSONObject("message");
			
			chatDetail.setContent(serverJson.toString());
			chatDetail.setMsgTypeView(5);
			break;
		case 3:
			JSONObject serviceQuesJson = contentJson.getJSONObject("message");
			
			chatDetail.setContent(serviceQuesJson.toString());
			chatDetail.setMsgTypeView(6);
			break;
		case 4:
			JSONObject expertQuesJson = contentJson.getJSONObject("message");
			
			chatDetail.setContent(expertQuesJson.toString());
			chatDetail.setMsgTypeView(7);
			break;
		default:
			break;
		}
		
		return chatDetail;
	}
	
	//补充chatId
	public static void fillChatId(final ChatDetail chatDetail) {
		// When a local record exists, its first match supplies the chatId and the message is saved
		// at once. Otherwise the save happens later in the network callback, so this method
		// returns before anything is stored. If the response lacks "chat_id", the exception is
		// caught before saving and the message is never stored.
		List<ChatRecord> chatRecords = DataSupport.where("username = ?", chatDetail.getUsername()).find(ChatRecord.class);
		if (chatRecords.size() != 0) {
			chatDetail.setChatId(chatRecords.get(0).getChatId());
			chatDetail.saveThrows();
			LocalStorageUtils.saveChatRecord(chatDetail, false);
		} else {
			String url = Config.WEB_API_SERVER + "/user/chat/generatebyusername";
			
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			builder.add("username", UserModule.Instance.getUserInfo().getUsername());
			builder.add("object_username", chatDetail.getUsername());
			
			OkHttpClientManager.getInstance(null).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
				
				@Override
				public void onResponse(String result) {
					try {
						JSONObject resJson = new JSONObject(result);
						
						int chatId = resJson.getInt("chat_id");
						
						chatDetail.setChatId(chatId);
						chatDetail.saveThrows();
						LocalStorageUtils.saveChatRecord(chatDetail, false);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, builder);
		}
	}
	
	//存下不在聊天界面收到的消息并计入会话: chatId为0的由fillChatId补全后再存
	public static void saveRecvChat(ChatDetail chatDetail) {
		// A chatId of 0 marks a message with no conversation yet.
		if (chatDetail.getChatId() == 0) {
			fillChatId(chatDetail);
		} else {
			chatDetail.saveThrows();
			LocalStorageUtils.saveChatRecord(chatDetail, false);
		}
	}
	
	/**
	 * Returns null if building the object fails.
	 */
	public static String generateContentFromCSD(ChatServerDetail csd) {
		
		String result = null;
		try {
			JSONObject csdJson = new JSONObject();
			csdJson.put("ser_type", csd.curServType);
			csdJson.put("order_price", csd.curOrderPrice);
			csdJson.put("order_id", csd.curOrderId);
			
			result = csdJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Missing keys fall back to optInt's 0 and optDouble's NaN for the price. An unparsable string
	 * leaves every field at its SimpleOrder default.
	 */
	public static SimpleOrder generateCSDFromStr(String jsonStr) {
		
		SimpleOrder so = new SimpleOrder();
		
		try {
			JSONObject csdJson = new JSONObject(jsonStr);
			so.curServType = csdJson.optInt("ser_type");
			so.curOrderId = csdJson.optInt("order_id");
			so.curOrderPrice = (float) csdJson.optDouble("order_price");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return so;
	}
	
	/**
	 * Writes the two keys read back by generateOrderIdFromStr and generateOrderTypeFromStr.
	 */
	public static String generateOrderFromInt(int sertype, int orderid) {
		String content = null;
		try {
			JSONObject json = new JSONObject();
			json.put("ser_type", sertype);
			json.put("order_id", orderid);
			content = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Returns 0 when the string cannot be parsed or lacks "order_id".
	 */
	public static int generateOrderIdFromStr(String content){
		int orderId = 0;
		try {
			JSONObject json = new JSONObject(content);
			orderId = json.getInt("order_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderId;
	}
	
	public static int generateOrderTypeFromStr(String content){
		// On failure the service type falls back to 1, unlike the order id, which falls back to 0.
		int serType = 1;
		try {
			JSONObject json = new JSONObject(content);
			serType = json.getInt("ser_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return serType;
	}
	/**
	 * The three payment response types expose the same field names and are copied the same way.
	 * Any other object, including null, yields null rather than a PayResult with only the question
	 * set.
	 */
	public static PayResult convert2PayResult(Object obj,String question){
		PayResult payResult = new PayResult();
		payResult.question = question;
		if(obj instanceof DirectPayRetVo){
			DirectPayRetVo dpr = (DirectPayRetVo)obj;
			payResult.chatId = dpr.chatid;
			payResult.curExpertId = dpr.expert_id;
			payResult.curServType = dpr.ser_type;
			payResult.curOrderId = dpr.order_id;
			payResult.curOrderPrice = dpr.order_price;
			payResult.head = dpr.obj_imgurl;
			payResult.identity = dpr.obj_identity;
			payResult.name = dpr.obj_name;
			payResult.username = dpr.obj_username;
		}else if(obj instanceof AliPayRetVo){
			AliPayRetVo apr = (AliPayRetVo)obj;
			payResult.chatId = apr.chatid;
			payResult.curExpertId = apr.expert_id;
			payResult.curServType =apr.ser_type;
			payResult.curOrderId = apr.order_id;
			payResult.curOrderPrice = apr.order_price;
			payResult.head = apr.obj_imgurl;
			payResult.identity = apr.obj_identity;
			payResult.name = apr.obj_name;
			payResult.username = apr.obj_username;
		}else if(obj instanceof WxPayRetVo){
			WxPayRetVo wpr = (WxPayRetVo)obj;
			payResult.chatId = wpr.chatid;
			payResult.curExpertId = wpr.expert_id;
			payResult.curServType =wpr.ser_type;
			payResult.curOrderId = wpr.order_id;
			payResult.curOrderPrice = wpr.order_price;
			payResult.head = wpr.obj_imgurl;
			payResult.identity = wpr.obj_identity;
			payResult.name = wpr.obj_name;
			payResult.username = wpr.obj_username;			
		}else{
			payResult = null;
		}
		
		return payResult;
	}
	
	
	public static String generateNotifyMsg(String msg) {
		// Type 1 shows the message text, and other known types get fixed labels. Unknown types and
		// unparsable input leave the empty string.
		String notifyMsg = "";
		
		ChatDetail message;
		try {
			message = generateObjFromJson(msg);
			
			if (message.getMsgType() == 1) {
				notifyMsg = message.getContent();
			} else if (message.getMsgType() == 2) {
				notifyMsg = "【图片】";
			} else if (message.getMsgType() == 10) {
				notifyMsg = "订单消息";
			}  else if (message.getMsgType() == 11) {
				notifyMsg = "评价消息";
			}else if (message.getMsgType() == 3
					|| message.getMsgType() == 4) {
				notifyMsg = "用户提问";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notifyMsg;
	}
	
	/**
	 * Returns 0 when "question_id" is missing or the text cannot be parsed.
	 */
	public static int generateQuestionId(String msg) {
		int questionId = 0;
		try {
			JSONObject json = new JSONObject(msg);
			questionId = json.getInt("question_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return questionId;
	}
	
	public static String generateQuestionContent(String msg) {
		String content = "";
		// Null or empty input returns "" without attempting to parse.
		if(TextUtils.isEmpty(msg)){
			return content;
		}
		try {
			JSONObject json = new JSONObject(msg);
			content = json.getString("question_content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return content;
	}
	
	/**
	 * Writes the keys read back by generateQuestionId and generateQuestionContent.
	 */
	public static String generateQueJsonStr(int questionId, String question) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("question_id", questionId);
			json.put("question_content", question);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	public static String generateQaPayStr(int questionId, int payWay) {
		JSONObject json = new JSONObject();
		
		// Only payWay 2 maps to type 1, and every other value gives 0. Example: payWay 1 with
		// questionId 7 gives {"type":0,"payquestion_id":7}.
		int type = 0;
		switch (payWay) {
		case 2:
			type = 1;
			break;

		default:
			break;
		}
		
		try {
			json.put("type", type);
			json.put("payquestion_id", questionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
}
