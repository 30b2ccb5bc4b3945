/*
 * Null-tolerant emptiness checks: a null collection counts as empty, never as non-empty.
 */
package cn.tellarel.utils;

import java.util.Collection;

public final class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}
