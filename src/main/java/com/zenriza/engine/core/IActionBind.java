package com.zenriza.engine.core;

import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;

/**
 * The link between a source action and the target that consumes its rows.
 */
public interface IActionBind {
	String getBindType();

	void addBindedObject(NotFetchedResultSetBindI rsb);

	void setBindActif(boolean actif);

	void notifyFetch();

	/** Waits until the target has consumed the rows: 0 when it succeeded, -1 when it failed or was killed. */
	int verifConsommation();

	void setBindKilling(boolean killing);
}
