/*
 * Runs tasks on a two-thread pool created on first use. execute drops the Future, so callers see
 * no result or failure.
 */
package com.renvator.voicechat.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程控制器
 */
public class ThreadWorker {
	
	private static ExecutorService service;
	
	public static void execute(Runnable runnable) {
		submit(runnable);
	}
	
	private static Future<?> submit(Runnable task){
		if (service == null) {
			service = Executors.newFixedThreadPool(2);
		}
		return service.submit(task);
	}
}
