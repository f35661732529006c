package com.zenriza.engine.action.common;

/**
 * An action that names the semaphore it needs by default: actions with the same name must not run
 * at the same time (for example the actions of one shared transaction).
 */
public interface IAutomaticSemaphore {

	/** The semaphore's name, or null when the action needs none. */
	String getDefaultSemaphoreName();
}
