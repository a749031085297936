package com.velmetia.obf.util;

/**
 * Measures the time that passed since it was started or last reset; toString gives it in
 * milliseconds.
 */
public class Stopwatch {
	private long startTime;
	private long stopTime;
	private boolean running;

	public Stopwatch() {
		reset();
	}

	public void start() {
		if (!running) {
			// a restart goes on from the time measured so far
			startTime = System.nanoTime() - (stopTime - startTime);
			running = true;
		}
	}

	public void stop() {
		if (running) {
			stopTime = System.nanoTime();
			running = false;
		}
	}

	public void reset() {
		startTime = System.nanoTime();
		stopTime = startTime;
	}

	public long getTime() {
		long end = running ? System.nanoTime() : stopTime;
		return (end - startTime) / 1000000L;
	}

	public String toString() {
		return getTime() + " ms";
	}

	public long getElapsedTime() {
		return getTime();
	}
}
