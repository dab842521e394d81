/*
 * A reflection-based message bus. registMsg records each @OnMsg field whose type can be assigned
 * to OnMsgCallback. sendMsg stores the code as the last message and then calls every recorded
 * field that lists that code, either on the main thread or on the sender's thread depending on the
 * annotation. The receiver map and lastMsg are guarded by the instance lock. Callbacks are
 * gathered under the lock and run after it is released, and each run checks again that its object
 * is still registered.
 */
package com.talbeno.daniujia.msg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbeno.daniujia.msg.annotation.OnMsg;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息中心。registMsg 登记对象里带 @OnMsg 的 OnMsgCallback 字段, sendMsg 把消息码发给登记了该码的字段;
 * ui 为 true 时在主线程回调, 否则在发送的线程回调; useLastMsg 为 true 时登记时补发最后一条消息。
 */
public class MsgHelper {
	private static MsgHelper instance;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	/** 登记的对象 -> 其带 @OnMsg 的字段 */
	private Map<Object, List<Field>> receivers = new LinkedHashMap<Object, List<Field>>();

	/** 最后发送的消息码 */
	private int lastMsg = -1;

	/**
	 * Lazily created, and synchronized so that only one instance is ever made.
	 */
	public static synchronized MsgHelper getInstance() {
		if (instance == null) {
			instance = new MsgHelper();
		}
		return instance;
	}

	public void registMsg(Object obj) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields sees only the object's own class, so @OnMsg fields in superclasses are
		// not picked up.
		for (Field field : obj.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(OnMsg.class) && OnMsgCallback.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		int last;
		synchronized (this) {
			// Registering the same object again replaces its field list rather than adding a
			// second entry.
			receivers.put(obj, fields);
			last = lastMsg;
		}
		for (Field field : fields) {
			OnMsg onMsg = field.getAnnotation(OnMsg.class);
			// Before any sendMsg, lastMsg is -1, so a field is replayed only if its msg list
			// contains -1.
			if (onMsg.useLastMsg() && contains(onMsg.msg(), last)) {
				dispatch(obj, field, last);
			}
		}
	}

	public synchronized void unRegistMsg(Object obj) {
		receivers.remove(obj);
	}

	public void sendMsg(int what) {
		// Parallel lists keep each object paired with its matching field, so that index i of objs
		// belongs to index i of targets.
		List<Object> objs = new ArrayList<Object>();
		List<Field> targets = new ArrayList<Field>();
		synchronized (this) {
			// The code is recorded even when no receiver matches, so a later registration with
			// useLastMsg can still get it.
			lastMsg = what;
			for (Map.Entry<Object, List<Field>> entry : receivers.entrySet()) {
				for (Field field : entry.getValue()) {
					if (contains(field.getAnnotation(OnMsg.class).msg(), what)) {
						objs.add(entry.getKey());
						targets.add(field);
					}
				}
			}
		}
		for (int i = 0; i < targets.size(); i++) {
			dispatch(objs.get(i), targets.get(i), what);
		}
	}

	private void dispatch(final Object obj, final Field field, final int what) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// 已注销的不再回调
				synchronized (MsgHelper.this) {
					// Checked again when the callback runs, which matters for posted callbacks
					// whose object was unregistered while they waited in the queue.
					if (!receivers.containsKey(obj)) {
						return;
					}
				}
				try {
					Message msg = Message.obtain();
					msg.what = what;
					((OnMsgCallback) field.get(obj)).handleMsg(msg);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		};
		if (field.getAnnotation(OnMsg.class).ui()) {
			mHandler.post(r);
		} else {
			// When ui is false the callback runs right away on the thread that called sendMsg or
			// registMsg.
			r.run();
		}
	}

	private static boolean contains(int[] msgs, int what) {
		for (int msg : msgs) {
			if (msg == what) {
				return true;
			}
		}
		return false;
	}
}
