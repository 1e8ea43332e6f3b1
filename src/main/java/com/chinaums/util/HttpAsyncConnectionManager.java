/*
 * Process-wide singleton. Callers push a Runnable, and that runnable must report back through
 * didComplete, because only didComplete frees a slot for the next waiting one. Both entry points
 * are synchronized, so the two lists change only under the instance lock.
 */
package com.chinaums.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 请求队列：每个请求在工作线程上运行，同时最多运行几个，完成一个再启动下一个等待的
 */
public class HttpAsyncConnectionManager {

	/**
	 * With 3 slots, a fourth push stays queued until one of the first three calls didComplete.
	 */
	private static final int MAX_CONNECTIONS = 3;

	private static HttpAsyncConnectionManager instance;

	private final LinkedList<Runnable> waiting = new LinkedList<Runnable>();
	private final List<Runnable> running = new ArrayList<Runnable>();

	public static synchronized HttpAsyncConnectionManager getInstance() {
		if (instance == null) {
			instance = new HttpAsyncConnectionManager();
		}
		return instance;
	}

	public synchronized void push(Runnable connection) {
		waiting.add(connection);
		startNext();
	}

	public synchronized void didComplete(Runnable connection) {
		running.remove(connection);
		startNext();
	}

	private void startNext() {
		while (!waiting.isEmpty() && running.size() < MAX_CONNECTIONS) {
			// Waiting work starts in FIFO order, each on a new thread.
			Runnable next = waiting.removeFirst();
			running.add(next);
			new Thread(next, "HttpAsyncConnection").start();
		}
	}
}
