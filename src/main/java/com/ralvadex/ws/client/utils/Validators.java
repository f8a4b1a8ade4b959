/*
 * Builds reusable validators. Each one is a Consumer that inspects a Property and throws a
 * ServiceException carrying a given ServiceError when the property's value fails a check. Most
 * factories delegate to predicate, which wraps a Predicate test. The comparison helpers build
 * their predicates from compareTo, and the text helpers take ready-made predicates from utility
 * classes. The object variants instead reject a property that exists but holds null. Validators
 * keep no state, and each returned consumer captures only its error and its test.
 */
package com.ralvadex.ws.client.utils;

import com.ralvadex.compat.function.Consumer;
import com.ralvadex.util.Predicate;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class Validators {
	
	/**
	 * If error or predicate is null, the consumer accepts everything. Otherwise the value from
	 * p.get() is tested, and a false result throws.
	 */
	public static <T> Consumer<Property<T>> predicate(
			final ServiceError error, final Predicate<T> predicate) {
		return new Consumer<Property<T>>() {
			@Override
			public void accept(Property<T> p) {
				if (error != null && predicate != null &&
						!predicate.of(p.get())) {
					throw new ServiceException(error);
				}
			}
		};
	}
	
	public static <T> Consumer<Property<T>> object(
			Class<T> type, final ServiceError error) {
		return new Consumer<Property<T>>() {
			@Override
			public void accept(Property<T> p) {
				// Only an explicitly present null is rejected. An absent property passes, and any
				// non-null value passes whatever its content.
				if (error != null && p.exists() && p.get() == null) {
					throw new ServiceException(error);
				}
			}
		};
	}
	
	public static <T> Consumer<Property<T>> object(
			TypeReference<T> type, final ServiceError error) {
		return new Consumer<Property<T>>() {
			@Override
			public void accept(Property<T> p) {
				if (error != null && p.exists() && p.get() == null) {
					throw new ServiceException(error);
				}
			}
		};
	}
	
	/**
	 * Reuses the TypeReference overload, so the anonymous subclass keeps List<String> as its
	 * generic argument.
	 */
	public static Consumer<Property<List<String>>> stringList(final ServiceError error) {
		return object(new TypeReference<List<String>>(){}, error);
	}
	
	/**
	 * The long argument is boxed to Long, which selects the generic overload with P bound to Long.
	 */
	public static Consumer<Property<Long>> gt(final long minValue, ServiceError error) {
		return gt(Long.class, minValue, error);
	}
	
	public static Consumer<Property<Integer>> gt(final int minValue, ServiceError error) {
		return gt(Integer.class, minValue, error);
	}
	
	public static <T, P extends Comparable<T>> Consumer<Property<P>> gt(
			Class<P> type, final T minValue, ServiceError error) {
		return predicate(error, new Predicate<P>() {
			@Override
			public boolean of(P item) {
				// A null value fails the check, so a property without a value throws whenever
				// error is set. Example: with minValue 0, the value 5 passes and 0 fails.
				return item != null && item.compareTo(minValue) > 0;
			}
		});
	}
	
	public static Consumer<Property<Long>> ge(final long minValue, ServiceError error) {
		return ge(Long.class, minValue, error);
	}
	
	public static Consumer<Property<Integer>> ge(final int minValue, ServiceError error) {
		return ge(Integer.class, minValue, error);
	}
	
	public static <T, P extends Comparable<T>> Consumer<Property<P>> ge(
			Class<P> type, final T minValue, ServiceError error) {
		return predicate(error, new Predicate<P>() {
			@Override
			public boolean of(P item) {
				// Equality is accepted here: with minValue 1, the value 1 passes and 0 fails.
				return item != null && item.compareTo(minValue) >= 0;
			}
		});
	}

	/**
	 * The value is passed on as the exclusive upper bound of the generic lt.
	 */
	public static Consumer<Property<Long>> lt(final long minValue, ServiceError error) {
		return lt(Long.class, minValue, error);
	}
	
	public static Consumer<Property<Integer>> le(final int minValue, ServiceError error) {
		return le(Integer.class, minValue, error);
	}

	public static <T, P extends Comparable<T>> Consumer<Property<P>> lt(
			Class<P> type, final T maxValue, ServiceError error) {
		return predicate(error, new Predicate<P>() {
			@Override
			public boolean of(P item) {
				// Example with maxValue 10: 9 passes, while 10 and null fail.
				return item != null && item.compareTo(maxValue) < 0;
			}
		});
	}
	
	public static <T, P extends Comparable<T>> Consumer<Property<P>> le(
			Class<P> type, final T maxValue, ServiceError error) {
		return predicate(error, new Predicate<P>() {
			@Override
			public boolean of(P item) {
				return item != null && item.compareTo(maxValue) <= 0;
			}
		});
	}
	
	/**
	 * Same as gt(0L): the Long must be strictly positive, so both 0 and null throw.
	 */
	public static Consumer<Property<Long>> timestamp(ServiceError error) {
		return gt(0L, error);
	}
	
	/**
	 * The check is whatever predicate TextUtil supplies; this method only binds it to the error.
	 */
	public static Consumer<Property<String>> email(ServiceError error) {
		return predicate(error, TextUtil.emailPredicate());
	}
	
	public static Consumer<Property<String>> password(ServiceError error) {
		return predicate(error, TextUtil.strongPasswordPredicate());
	}
	
	public static Consumer<Property<String>> uuid(ServiceError error) {
		return predicate(error, TextUtil.uuidPredicate());
	}
	
	public static Consumer<Property<String>> timeuuid(ServiceError error) {
		return predicate(error, TextUtil.timeuuidPredicate());
	}
	
	public static Consumer<Property<String>> string(ServiceError error) {
		return predicate(error, TextUtil.nonEmptyStringPredicate());
	}
	
	public static Consumer<Property<String>> account(ServiceError error) {
		return predicate(error, AccountUtil.validNamePredicate());
	}
	
	/**
	 * Same pattern, using QueryUtil's predicate over Integer values.
	 */
	public static Consumer<Property<Integer>> limit(ServiceError error) {
		return predicate(error, QueryUtil.validLimitPredicate());
	}
	
	public static Consumer<Property<String>> location(ServiceError error) {
		return predicate(error, LocationUtil.validLocationPredicate());
	}

	public static Consumer<Property<String>> base64(ServiceError error) {
		return predicate(error, TextUtil.validBase64Predicate());
	}
}
