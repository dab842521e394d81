// Stands in for the app's backend: listens on the MQTT broker (port = $DNJ_MQTT_PORT, else 18830) and records each chat
// message (mtype 1) it sees in the messages table, so that a service's transcript is the one the users wrote; a
// consultant's end message (content type 11) ends the service it names. From the broker's log topics it also keeps each
// consultant's push of a field on or off (subscribe 1 / -1 on the consultinfos row), as the app changes it only on the broker,
// and which user's app is connected; it tells an app what the server sends it on the user's topic (forced out, 10 and 11).
package com.talbeno.daniujia.stubserver;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ChatRecorder implements MqttCallbackExtended {
	private final Store store;
	private final MqttClient client;
	/** where mosquitto publishes its subscribe and unsubscribe log lines (log_dest topic) */
	private static final String LOG = "$SYS/broker/log/M/";
	/** where it publishes its notices: clients connecting and going */
	private static final String NOTICE = "$SYS/broker/log/N";

	public ChatRecorder(Store store, String port) throws MqttException {
		this.store = store;
		client = new MqttClient("tcp://127.0.0.1:" + port, "dnj-server-recorder", new MemoryPersistence());
		client.setCallback(this);
	}

	/** connects on its own thread, trying again until the broker answers */
	public void start() {
		Thread t = new Thread(() -> {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			while (!client.isConnected()) {
				try {
					client.connect(options);
				} catch (MqttException e) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}, "recorder");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		try {
			client.subscribe("#", 1);
			client.subscribe(LOG + "#", 1);
			client.subscribe(NOTICE, 1);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		if (topic.startsWith(LOG)) {
			synchronized (store) {
				subscription(topic.endsWith("/subscribe"), new String(message.getPayload(), StandardCharsets.UTF_8));
			}
			return;
		}
		if (topic.equals(NOTICE)) {
			synchronized (store) {
				connection(new String(message.getPayload(), StandardCharsets.UTF_8));
			}
			return;
		}
		JSONObject json;
		try {
			json = JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			return;// not the app's JSON (e.g. an empty payload clearing a retained message)
		}
		if (json == null || json.getIntValue("mtype") != 1 || json.getJSONObject("content") == null)
			return;
		synchronized (store) {
			record(json);
		}
	}

	/** one row per sender and code: the broker may hand a message over again (retained, QoS 1) */
	private void record(JSONObject json) {
		JSONObject sender = store.find("users", "username", json.getString("from"));
		if (sender == null)
			return;
		long code = json.getLongValue("code");
		for (Object o : store.table("messages")) {
			JSONObject m = (JSONObject) o;
			if (m.getIntValue("sender_id") == sender.getIntValue("id") && m.getLongValue("code") == code)
				return;
		}
		JSONObject receiver = store.find("users", "username", json.getString("to"));
		JSONObject content = json.getJSONObject("content");
		// the transcript's content: {ctype, msg}, msg the text, the picture's address or the message object as text
		JSONObject transcript = new JSONObject(true);
		transcript.put("ctype", content.getIntValue("ctype"));
		transcript.put("msg", content.containsKey("msg") ? content.getString("msg") : content.getString("message"));
		JSONObject row = new JSONObject(true);
		row.put("id", store.nextId("messages"));
		row.put("chatid", json.getIntValue("chatid"));
		row.put("sender_id", sender.getIntValue("id"));
		row.put("receiver_id", receiver == null ? 0 : receiver.getIntValue("id"));
		row.put("code", code);
		row.put("ctype", content.getIntValue("ctype"));
		row.put("content", transcript.toJSONString());
		row.put("sendtime", code / 1000);
		store.table("messages").add(row);
		if (row.getIntValue("ctype") == 11)
			end(content.getJSONObject("message"), row);
		System.out.println("MQTT " + json.getString("from") + " -> " + json.getString("to") + " chat " + row.get("chatid")
				+ " ctype " + row.get("ctype") + " recorded as message " + row.get("id"));
	}

	/** the order named in the end message {ser_type, order_id}: ended when it is a paid, open service of that chat and
	 * the sender is its consultant; M1 no longer lists it, and it is still the buyer's to rate (O4) */
	private void end(JSONObject message, JSONObject row) {
		JSONObject o = message == null ? null : store.find("orders", "id", message.getIntValue("order_id"));
		if (o == null || o.getIntValue("expertid") != row.getIntValue("sender_id") || o.getIntValue("chatid") != row.getIntValue("chatid")
				|| o.getIntValue("paystatus") != 1 || o.getIntValue("status") != 0 || o.containsKey("endtime"))
			return;
		o.put("endtime", row.getLongValue("sendtime"));
		System.out.println("order " + o.get("id") + " ended by its consultant");
	}

	/** a log line "time: clientid qos topic" (subscribe) or "time: clientid topic" (unsubscribe): a consultant (client id =
	 * user name) turning the push of one of its fields (topic dnjsubcategory/<subcatcode>) on or off */
	private void subscription(boolean on, String line) {
		String[] words = line.split(" ");
		String topic = words[words.length - 1];
		if (!topic.startsWith("dnjsubcategory/"))
			return;
		JSONObject user = store.find("users", "username", words[1]);
		for (Object o : store.table("consultinfos")) {
			JSONObject field = (JSONObject) o;
			if (user != null && field.getIntValue("userid") == user.getIntValue("id")
					&& topic.equals("dnjsubcategory/" + field.getString("subcatcode")))
				field.put("subscribe", on ? 1 : -1);
		}
	}

	/** a notice "time: New client connected from host:port as clientid (...)." or "time: Client clientid disconnected." (closed
	 * its connection, ...): the app of a user (client id = user name) connected or gone */
	private void connection(String line) {
		String[] words = line.split(" ");
		if (line.contains(" New client connected from "))
			store.connected(words[7], true);
		else if (words[1].equals("Client"))
			store.connected(words[2], false);
	}

	/** {"mtype": mtype} on the user's topic, QoS 0 and not retained: an app that is gone does not get it at its next
	 * connection; MqttTopic.publish does not wait for the callback thread, which may be waiting for the store */
	public void tell(String username, int mtype) {
		try {
			byte[] json = new JSONObject().fluentPut("mtype", mtype).toJSONString().getBytes(StandardCharsets.UTF_8);
			client.getTopic(username).publish(json, 0, false);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		// automatic reconnect; connectComplete subscribes again
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
