package com.company.product.utils;

public class Utils {
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/** The message of the root cause, or its class name when it has none. */
	public static String getDescription(Throwable t) {
		Throwable root = getRootCause(t);
		return root.getMessage() == null || root.getMessage().isEmpty() ? root.getClass().getSimpleName() : root.getMessage();
	}

	/** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
	public static void sleepPeacefully(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void interruptPeacefully(Thread thread) {
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (SecurityException ignored) {
			}
		}
	}
}
