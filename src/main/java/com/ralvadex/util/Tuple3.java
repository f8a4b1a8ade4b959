/*
 * Holds three values set once in the constructor; first(), second() and third() wrap each through
 * Optional.ofNullable for callers wanting an Optional, while the getters return the raw, possibly
 * null value.
 */
package com.ralvadex.util;

import com.ralvadex.compat.function.Optional;

public class Tuple3<X1, X2, X3> {
	private X1 first;
	private X2 second;
	private X3 third;
	
	public Tuple3(X1 x1, X2 x2, X3 x3) {
		this.first = x1;
		this.second = x2;
		this.third = x3;
	}
	
	public Optional<X1> first() {
		return Optional.ofNullable(getFirst());
	}
	
	public Optional<X2> second() {
		return Optional.ofNullable(getSecond());
	}
	
	public Optional<X3> third() {
		return Optional.ofNullable(getThird());
	}
	
	public X1 getFirst() {
		return first;
	}

	public X2 getSecond() {
		return second;
	}

	public X3 getThird() {
		return third;
	}
}
