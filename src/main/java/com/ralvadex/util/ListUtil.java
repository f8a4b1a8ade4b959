package com.ralvadex.util;

import com.ralvadex.compat.function.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Null-safe list helpers.
 */
public class ListUtil {
	private static final Comparator<String> NULLS_FIRST = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			if (s1 == null || s2 == null)
				return s1 == null ? (s2 == null ? 0 : -1) : 1;
			return s1.compareTo(s2);
		}
	};

	/**
	 * The first element, or null.
	 */
	public static <T> T firstOf(List<T> list) {
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	/**
	 * The last element, or null.
	 */
	public static <T> T lastOf(List<T> list) {
		return (list == null || list.isEmpty()) ? null : list.get(list.size() - 1);
	}

	/**
	 * The first element, empty when there is none or it is null.
	 */
	public static <T> Optional<T> first(List<T> list) {
		return Optional.ofNullable(firstOf(list));
	}

	/**
	 * A new list of the elements the predicate accepts, in order; null for a null list.
	 */
	public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
		if (list == null)
			return null;
		List<T> result = new ArrayList<>();
		for (T t : list) {
			if (predicate == null || predicate.of(t))
				result.add(t);
		}
		return result;
	}

	/**
	 * The first element the predicate accepts, or null.
	 */
	public static <T> T findFirst(List<T> list, Predicate<T> predicate) {
		if (list == null || predicate == null)
			return null;
		for (T t : list) {
			if (predicate.of(t))
				return t;
		}
		return null;
	}

	/**
	 * Appends the array's elements to the list; a null array adds nothing.
	 */
	public static <T> void addArray(List<T> list, T[] array) {
		if (list == null || array == null)
			return;
		Collections.addAll(list, array);
	}

	/**
	 * A new list without repeats, keeping the first occurrence of each value in order.
	 */
	public static ArrayList<String> removeDuplicates(ArrayList<String> list) {
		if (list == null)
			return null;
		return new ArrayList<>(new LinkedHashSet<>(list));
	}

	/**
	 * True when both hold the same values the same number of times, in any order. Two nulls are
	 * equal.
	 */
	public static boolean listEqualsIgnoreOrder(List<String> a, List<String> b) {
		if (a == null || b == null)
			return a == b;
		if (a.size() != b.size())
			return false;
		List<String> x = new ArrayList<>(a);
		List<String> y = new ArrayList<>(b);
		Collections.sort(x, NULLS_FIRST);
		Collections.sort(y, NULLS_FIRST);
		return x.equals(y);
	}
}
