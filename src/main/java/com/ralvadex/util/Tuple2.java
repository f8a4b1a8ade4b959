/*
 * Holds two values set once in the constructor; first() and second() wrap each through
 * Optional.ofNullable, while the getters return the raw, possibly null value.
 */
package com.ralvadex.util;

import com.ralvadex.compat.function.Optional;

public class Tuple2<X1, X2> {
	private X1 first;
	private X2 second;
	
	public Tuple2(X1 x1, X2 x2) {
		this.first = x1;
		this.second = x2;
	}

	public Optional<X1> first() {
		return Optional.ofNullable(getFirst());
	}
	
	public Optional<X2> second() {
		return Optional.ofNullable(getSecond());
	}

	public X1 getFirst() {
		return first;
	}

	public X2 getSecond() {
		return second;
	}
}
