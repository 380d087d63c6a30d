/*
 * Boolean flag whose get and set lock the instance, so a value set on one thread is seen by
 * others.
 */
package es.bralera.signatura.test.core;

import java.io.Serializable;

public class SynchronizableBoolean implements Serializable {

	private static final long serialVersionUID = 1L;
	boolean bool = true;

	public SynchronizableBoolean(boolean value) {
		bool = value;
	}

	public synchronized boolean get() {
		return bool;
	}

	public synchronized void set(boolean value) {
		bool = value;
	}

}
