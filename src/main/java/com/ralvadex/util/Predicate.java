/*
 * Composable test on a value; and() short-circuits and ignores a null argument.
 */
package com.ralvadex.util;

public abstract class Predicate<T> {
	public abstract boolean of(T t);

	public Predicate<T> and(final Predicate<T> predicate) {
		if (predicate == null) {
			return this;
		}

		return new Predicate<T>() {
			@Override
			public boolean of(T t) {
				return Predicate.this.of(t) && predicate.of(t);
			}
		};
	}
}
