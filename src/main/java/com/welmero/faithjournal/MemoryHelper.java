/*
 * Estimates the heap still available as the heap limit minus the bytes in use, and compares it
 * with the room one decoded picture needs.
 */
package com.welmero.faithjournal;

/**
 * Checks the heap before a picture is decoded.
 */
public class MemoryHelper {

	// Room for one decoded 1024 x 1024 picture at 4 bytes a pixel.
	private static final long BITMAP_RESERVE = 1024L * 1024L * 4L;

	/**
	 * True when at least BITMAP_RESERVE bytes are left: the most the heap may grow to, less what
	 * is in use now.
	 */
	public static boolean isEnoughMemoryLeft() {
		Runtime runtime = Runtime.getRuntime();
		// Heap not yet claimed from the system counts as available: with a 64 MB limit and 60 MB
		// in use, 4 MB is left, which just passes the >= check.
		long used = runtime.totalMemory() - runtime.freeMemory();
		long available = runtime.maxMemory() - used;
		return available >= BITMAP_RESERVE;
	}
}
