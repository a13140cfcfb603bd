/*
 * Shares one boolean between threads; every access locks the instance, so compare-and-set acts as
 * one step.
 */
package com.brarorex.embedded.remotelog.util;

public class AtomicBoolean {
	private boolean _value;

	public AtomicBoolean(boolean initial) {
		_value = initial;
	}

	public synchronized boolean get() {
		return _value;
	}

	public synchronized void set(boolean value) {
		_value = value;
	}

	/**
	 * Changes the value only if it equals expect; otherwise returns false.
	 */
	public synchronized boolean compareAndSet(boolean expect, boolean update) {
		if (_value == expect) {
			_value = update;
			return true;
		}
		return false;
	}

	public synchronized String toString() {
		return String.valueOf(_value);
	}
}
