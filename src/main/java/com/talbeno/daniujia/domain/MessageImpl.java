package com.talbeno.daniujia.domain;

/**
 * A message payload; content is Object because its type depends on msgType.
 */
public class MessageImpl {
		/**消息id*/
		public int id;
		/**群聊编号*/
		public int chatId;
		/**发送人的编号*/
		public String fromUser;
		/**发送目标编号*/
		public String toUser;
		/**发送人的用户类型*/
		public int identity;
		/**类型，文本，语音，>> 语音<<， 内容，名字，图像*/
		public int msgType;
		/**内容*/
		public Object content;
		/**名字*/
		public String name;
		/**头像*/
		public String head;
		/**用户名称*/
		public String username;
}
