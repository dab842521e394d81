/*
 * A single shared record of the MQTT client id and server host, which MqttUtils fills in before it
 * creates each client.
 */
package com.talbeno.daniujia.mqtt;

/**
 * 当前MQTT连接的信息(客户端id、服务器地址), MqttUtils连接时填写
 */
public class Connection {

    private static Connection instance = new Connection();

    String id;

    String hostName;

    public static Connection getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getHostName() {
        return hostName;
    }
}
