/*
 * Holds app-wide server settings as constants read once when the class loads. Each address can be
 * overridden by a system property and otherwise falls back to a local default. The consult prefix
 * is joined to a subcategory code to form a subscription topic.
 */
package com.talbeno.daniujia;

/**
 * 全局配置。服务器地址取自系统属性, 没有设置时用本机地址。
 */
public class Config {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/** 接口服务器, 结尾没有 "/" */
	public static final String WEB_API_SERVER = System.getProperty("dnj.api.server", "http://127.0.0.1:18080");

	/** 七牛资源地址前缀, 后面直接接 key */
	public static final String WEB_URL_QINIU_RES_V2 = System.getProperty("dnj.file.url", "http://127.0.0.1:18080/files/");

	/** 七牛上传服务器 */
	public static final String QINIU_UP_HOST = System.getProperty("dnj.upload.host", "127.0.0.1");
	public static final int QINIU_UP_PORT = Integer.getInteger("dnj.upload.port", 18080);

	/** MQTT服务器 */
	public static final String MQTT_SERVER_URI = System.getProperty("dnj.mqtt.server", "tcp://127.0.0.1:18830");

	/** 咨询领域的订阅主题前缀, 后接 subcatcode */
	public static final String PREFIX_SUBSCRIBE_CONSULT = "dnjsubcategory/";
}
