/*
 * Wraps one fixed string that Jackson writes as that bare string through toString, and lets
 * subclasses act as string-backed enums whose constants are looked up ignoring case.
 */
package com.ralvadex.util;

import com.fasterxml.jackson.annotation.JsonValue;

public class StringEnum {
	private String value;
	
	protected StringEnum(String value) {
		this.value = value;
	}
	
	@Override
	@JsonValue
	public String toString() {
		return value;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null)
			return false;

		// A String argument compares by value ignoring case, so "abc" equals a constant holding
		// "ABC"; any other type falls back to reference identity.
		if (String.class.isAssignableFrom(object.getClass()))
			return ((String) object).equalsIgnoreCase(value);
		
		return super.equals(object);
	}
	
	public boolean equalsString(String object) {
		return (object != null) && (object.equalsIgnoreCase(value));
	}
	
	protected static <T extends StringEnum> T valueOf(String value, T[] validValues) {
		if (value == null)
			return null;
		
		for(T v : validValues) {
			if (v.toString().equalsIgnoreCase(value))
				return v;
		}
		
		return null;
	}
}
