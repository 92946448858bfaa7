/*
 * Static helpers for null-tolerant equality, string conversion and comparison, and for converting
 * between primitive and boxed long and int arrays.
 */
package org.lanvalix.mmct.parentapp.utils;

public class ObjectUtils {

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private ObjectUtils() {
        throw new AssertionError();
    }

    public static boolean isEquals(Object actual, Object expected) {
        // The identity check handles the same reference, including both being null; otherwise
        // equals on actual decides.
        return actual == expected || (actual == null ? expected == null : actual.equals(expected));
    }

    public static String nullStrToEmpty(Object str) {
        // Strings pass through unchanged, other objects use toString, and null becomes an empty
        // string.
        return (str == null ? "" : (str instanceof String ? (String) str : str.toString()));
    }

    public static Long[] transformLongArray(long[] source) {
        Long[] destin = new Long[source.length];
        for (int i = 0; i < source.length; i++) {
            destin[i] = Long.valueOf(source[i]);
        }
        return destin;
    }

    public static long[] transformLongArray(Long[] source) {
        long[] destin = new long[source.length];
        for (int i = 0; i < source.length; i++) {
            // Auto-unboxing throws NullPointerException if any element is null.
            destin[i] = source[i];
        }
        return destin;
    }

    public static Integer[] transformIntArray(int[] source) {
        Integer[] destin = new Integer[source.length];
        for (int i = 0; i < source.length; i++) {
            destin[i] = Integer.valueOf(source[i]);
        }
        return destin;
    }

    public static int[] transformIntArray(Integer[] source) {
        int[] destin = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            // The same null rule as the long version applies here.
            destin[i] = source[i];
        }
        return destin;
    }

    /**
     * 比较两个值的大小。两个都为null时返回0；只有lhs为null时返回-1；只有rhs为null时返回1；否则返回lhs.compareTo(rhs)的结果
     *
     * @param lhs 比较对象1
     * @param rhs 比较对象2
     */
    @SuppressWarnings("unchecked")
    public static <V> int compare(V lhs, V rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }
        // The cast is unchecked, so an lhs that does not implement Comparable throws
        // ClassCastException here; for example, compare(null, 5) returns -1 before this line is
        // reached.
        return ((Comparable<V>) lhs).compareTo(rhs);
    }

}
