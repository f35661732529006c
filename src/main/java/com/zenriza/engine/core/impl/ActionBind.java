package com.zenriza.engine.core.impl;

import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;

/**
 * The direct bind between a source action and its targets: the source offers its rows, the engine
 * hands them to the targets and tells the source when they are consumed.
 */
public class ActionBind implements IActionBind {

	private NotFetchedResultSetBindI binded;
	private boolean sourceEnded;
	private boolean killing;
	private boolean failed;
	private int consumers;

	ActionBind(int consumers) {
		this.consumers = consumers;
	}

	public String getBindType() {
		return "DirectBind";
	}

	public synchronized void addBindedObject(NotFetchedResultSetBindI rsb) {
		binded = rsb;
	}

	public void setBindActif(boolean actif) {
	}

	public synchronized void notifyFetch() {
		notifyAll();
	}

	public synchronized int verifConsommation() {
		while (consumers > 0 && !killing) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		return failed || killing ? -1 : 0;
	}

	public synchronized void setBindKilling(boolean killing) {
		this.killing = killing;
		notifyAll();
	}

	/** For a target: the rows offered, or null when the source ended without offering any. */
	synchronized NotFetchedResultSetBindI awaitBinded() throws InterruptedException {
		while (binded == null && !sourceEnded) {
			wait();
		}
		return binded;
	}

	synchronized void sourceEnded() {
		sourceEnded = true;
		notifyAll();
	}

	/** A target has consumed the rows, or failed. */
	synchronized void consumed(boolean ok) {
		failed |= !ok;
		consumers--;
		notifyAll();
	}
}
