/*
 * Throws AssertionError when a check fails; unlike the assert keyword, these run whether or not
 * JVM assertions are enabled.
 */
package com.beltelor.util;

public class Assert {
	public static void isTrue(boolean val) {
		if (!val) throw new AssertionError();
	}
	
	/**
	 * Compares references, not equals(): two distinct but equal strings fail.
	 */
	public static void isEqual(Object o1, Object o2) {
		if (o1 != o2) throw new AssertionError();
	}

	public static void notNull(Object val) {
		if (val == null) throw new AssertionError();
	}
	
	public static void isNull(Object val) {
		if (val != null) throw new AssertionError();
	}
}
