package com.zenriza.engine.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects that one action hands to another running at the same time, by name: the producer sets the
 * object and waits until a consumer is ready, then until it has completed.
 */
public class NamedObjectManager {
	private final Map<String, Object> objects = new HashMap<String, Object>();
	private final Map<String, Boolean> ready = new HashMap<String, Boolean>();
	private final Map<String, Boolean> completed = new HashMap<String, Boolean>();

	public synchronized void setObject(String name, Object o) {
		objects.put(name, o);
		notifyAll();
	}

	public synchronized Object waitObject(String name) throws InterruptedException {
		while (!objects.containsKey(name)) {
			wait();
		}
		return objects.get(name);
	}

	public synchronized void setReady(String name) {
		ready.put(name, true);
		notifyAll();
	}

	public synchronized void waitReady(String name) throws InterruptedException {
		while (!ready.containsKey(name)) {
			wait();
		}
	}

	public synchronized void setCompleted(String name) {
		completed.put(name, true);
		notifyAll();
	}

	public synchronized void waitCompleted(String name) throws InterruptedException {
		while (!completed.containsKey(name)) {
			wait();
		}
	}
}
