// Stands in for the app's backend: starts the loopback HTTP server and the chat recorder (HTTP port = first argument, else $DNJ_API_PORT, else 18080).
package com.talbeno.daniujia.stubserver;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class Main {

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("DNJ_API_PORT", "18080");
		Store store = Store.load("http://127.0.0.1:" + port + "/files/");
		Router router = new Router(store);
		ChatRecorder recorder = new ChatRecorder(store, System.getenv().getOrDefault("DNJ_MQTT_PORT", "18830"));
		new AccountApi(store, recorder).register(router);
		new ChatApi(store).register(router);
		new QiniuApi(store).register(router);
		new CategoryApi(store).register(router);
		new OrderApi(store).register(router);
		new KnowledgeApi(store).register(router);
		new QuestionApi(store).register(router);
		new UserCenterApi(store).register(router);
		new WalletApi(store).register(router);
		new MyOrdersApi(store).register(router);
		new CallApi(store).register(router);
		new ConsultantApi(store).register(router);
		new ExpertApi(store).register(router);
		recorder.start();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
		server.createContext("/", router);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("dnj stub server on 127.0.0.1:" + port);
	}
}
