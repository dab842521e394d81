/*
 * Keeps one ChatRecord summary row per chat id in the LitePal database, fed from ChatDetail
 * messages, and marks stored messages as read. Both save methods load every ChatRecord and look
 * for a matching chatId. They update that row in place, or insert a new row if none matches, and
 * then send message 104 through MsgHelper. saveChatRecord runs on the caller's thread.
 * saveChatRecordByNewThread runs on ThreadWorker, also raises UserModule's unread counter for
 * messages not from the chat UI, and writes fewer columns. updateMsg works on ChatDetail rows, not
 * summaries.
 */
package com.talbeno.daniujia.utils;

import android.content.ContentValues;

import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatRecord;
import com.renvator.voicechat.tools.ThreadWorker;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 本地存储工具类
 */
public class LocalStorageUtils {
    /**
     * When isFromChatUI is true the unread count is reset to 0, and otherwise it goes up by one.
     */
    public static void saveChatRecord(ChatDetail chatDetail, boolean isFromChatUI){
        System.out.println("save data work once");
        List<ChatRecord> chatRecordList = DataSupport.findAll(ChatRecord.class);
        boolean needInsert = true;
        ChatRecord record;
        // A linear scan of the whole table. The break means only the first row with this chatId is
        // updated.
        for (int i = 0; i < chatRecordList.size(); i++) {
            if (chatRecordList.get(i).getChatId() == chatDetail.getChatId()) {
                needInsert = false;
                record = chatRecordList.get(i);
                ContentValues values = new ContentValues();
                if (isFromChatUI) {
                    values.put("unreadMsg", 0);
                    // Only message type 10 touches identity: it is set to 1 from the chat UI and 2
                    // otherwise. Other types leave identity unchanged.
                    if (chatDetail.getMsgType() == 10) {
                        values.put("identity", 1);
                    }
                } else {
                    if (chatDetail.getMsgType() == 10) {
                        values.put("identity", 2);
                    }
                    // For example, a row with 3 unread messages is stored with 4.
                    values.put("unreadMsg", record.getUnreadMsg() + 1);
                }
                values.put("msgState", chatDetail.getMsgState());
                values.put("content", chatDetail.getContent());
                values.put("time", chatDetail.getTime());
                values.put("msgType", chatDetail.getMsgType());
                values.put("msgTypeView", chatDetail.getMsgTypeView());
                // Updates by primary key, so only the columns put into values change.
                DataSupport.update(ChatRecord.class, values, record.getId());
                break;
            }
        }
        if (needInsert) {
            ChatRecord chatRecord = new ChatRecord();
            chatRecord.setChatId(chatDetail.getChatId());
            chatRecord.setContent(chatDetail.getContent());
            chatRecord.setMsgType(chatDetail.getMsgType());
            chatRecord.setUsername(chatDetail.getUsername());
            chatRecord.setTime(chatDetail.getTime());
            chatRecord.setMsgTypeView(chatDetail.getMsgTypeView());
            chatRecord.setMsgState(chatDetail.getMsgState());
            if (isFromChatUI) {
                chatRecord.setName(chatDetail.getName());
                chatRecord.setHeadFile(chatDetail.getHead());
                // On insert from the chat UI, the row also gets name, head and userId, and
                // unreadMsg is marked to be saved at its default value.
                chatRecord.setToDefault("unreadMsg");
                chatRecord.setUserId(chatDetail.getUserId());
                chatRecord.save();
            } else {
                // A new conversation first seen outside the chat UI starts with one unread message
                // and no name, head or userId.
                chatRecord.setUnreadMsg(1);
                chatRecord.save();
            }
        }
        // Sent after both updates and inserts, so listeners hear of every save.
        MsgHelper.getInstance().sendMsg(104);
    }

    public static void saveChatRecordByNewThread(final ChatDetail chatDetail, final boolean isFromChatUI){
        ThreadWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (!isFromChatUI){
                    // The global unread counter goes up before any database work, and only for
                    // messages outside the chat UI.
                    UserModule.Instance.increaseUnReadMsg(1);
                }
                List<ChatRecord> chatRecordList = DataSupport.findAll(ChatRecord.class);
                boolean needInsert = true;
                ChatRecord record;
                for (int i = 0; i < chatRecordList.size(); i++) {
                    if (chatRecordList.get(i).getChatId() == chatDetail.getChatId()) {
                        needInsert = false;
                        record = chatRecordList.get(i);
                        ContentValues values = new ContentValues();
                        if (isFromChatUI) {
                            values.put("unreadMsg", 0);
                            if (chatDetail.getMsgType() == 10) {
                                values.put("identity", 1);
                            }
                        } else {
                            if (chatDetail.getMsgType() == 10) {
                                values.put("identity", 2);
                            }
                            values.put("unreadMsg", record.getUnreadMsg() + 1);
                        }
                        // Unlike saveChatRecord, this path does not write msgState or msgTypeView
                        // on update or insert.
                        values.put("content", chatDetail.getContent());
                        values.put("time", chatDetail.getTime());
                        values.put("msgType", chatDetail.getMsgType());
                        DataSupport.update(ChatRecord.class, values, record.getId());
                        break;
                    }
                }
                if (needInsert) {
                    ChatRecord chatRecord = new ChatRecord();
                    chatRecord.setChatId(chatDetail.getChatId());
                    chatRecord.setContent(chatDetail.getContent());
                    chatRecord.setMsgType(chatDetail.getMsgType());
                    chatRecord.setUsername(chatDetail.getUsername());
                    chatRecord.setTime(chatDetail.getTime());
                    if (isFromChatUI) {
                        chatRecord.setName(chatDetail.getName());
                        chatRecord.setHeadFile(chatDetail.getHead());
                        chatRecord.setToDefault("unreadMsg");
                        chatRecord.setUserId(chatDetail.getUserId());
                        chatRecord.save();
                    } else {
                        chatRecord.setUnreadMsg(1);
                        chatRecord.save();
                    }
                }
                MsgHelper.getInstance().sendMsg(104);
            }
        });
    }

    /**
     * Marks as read every message in the chat whose time exactly equals the given time. If no time
     * matches, nothing is written.
     */
    public static void updateMsg(int chatId, long time){
        List<ChatDetail> msgList = DataSupport.where("chatId=?",String.valueOf(chatId)).find(ChatDetail.class);
        for (ChatDetail msg : msgList){
            if (msg.getTime() == time){
                msg.setRead(true);
                msg.update(msg.getId());
            }
        }
    }

}
