/*
 * Runs a Runnable repeatedly on a background Timer thread at a fixed period. Each start or
 * resetWithInitialDelay cancels the pending task and schedules a fresh one, so this object keeps
 * at most one task; stop only cancels it, while shutdown ends the Timer, after which scheduling
 * fails and is just logged.
 */
package com.brarorex.embedded.remotelog.util;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleTimer {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(SimpleTimer.class);

	/**
	 * Daemon thread, so a running timer does not keep the JVM alive.
	 */
	private final Timer _timer = new Timer(true);
	final Runnable _runnable;
	private long _periodMillis;
	private TimerTask _currentTask;

	public SimpleTimer(Runnable runnable, long periodMillis) {
		_periodMillis = periodMillis;
		_runnable = runnable;
	}

	public synchronized void start() {
		scheduleTask(_periodMillis);
	}

	public synchronized void resetWithInitialDelay(long initialDelay) {
		scheduleTask(initialDelay);
	}

	private synchronized void scheduleTask(long initialDelay) {
		cancelCurrentTask();

		try {
			_currentTask = createNewTimerTask();
			// The period is read here, so setPeriodMillis takes effect only at the next start or
			// reset.
			_timer.schedule(_currentTask, initialDelay, _periodMillis);
		} catch (IllegalStateException e) {
			// Thrown once shutdown has cancelled the Timer; the task is dropped and no run
			// happens.
			_currentTask = null;
			logger.error(
					"Unable to schedule timer execution with initial delay: "
							+ initialDelay, e);
		}
	}

	public synchronized void stop() {
		cancelCurrentTask();
	}

	/**
	 * Terminates this timer.
	 */
	public synchronized void shutdown() {
		_timer.cancel();
	}

	private synchronized void cancelCurrentTask() {
		if (_currentTask != null) {
			_currentTask.cancel();
			_currentTask = null;
		}
	}

	private TimerTask createNewTimerTask() {
		return new TimerTask() {

			public void run() {
				try {
					_runnable.run();
				} catch (RuntimeException e) {
					// A failed run must not end the timer's thread, or no later run would happen.
					logger.error("Timer execution failed", e);
				}
			}
		};
	}

	/**
	 * Returns synchronously the period in milliseconds.
	 */
	public final synchronized long getPeriodMillis() {
		return _periodMillis;
	}

	/**
	 * Sets the period in milliseconds.
	 */
	public final synchronized void setPeriodMillis(long periodMillis) {
		_periodMillis = periodMillis;
	}
}
