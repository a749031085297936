/*
 * Enumerates a file's line delimiter, UNKNOWN, CRLF, LF or CR, as an EMF Enumerator and converts
 * it to and from the codegen LineDelimiterType. Lookups by literal, name or int value go over the
 * same four constants and return null when nothing matches.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum LineDelimiter implements Enumerator {
	/**
	 * Every constant uses the same text for its name and its literal, so getByName and
	 * getByLiteral find the same constant for a given string.
	 */
	UNKNOWN(0, "UNKNOWN", "UNKNOWN"),


	CRLF(1, "CRLF", "CRLF"),


	LF(2, "LF", "LF"),

	CR(3, "CR", "CR");

	public static final int UNKNOWN_VALUE = 0;
	

	public static final int CRLF_VALUE = 1;
	

	public static final int LF_VALUE = 2;
	

	public static final int CR_VALUE = 3;


	/**
	 * Listed in value order 0 to 3; VALUES keeps this order, and the string lookups scan the array
	 * from the start.
	 */
	private static final LineDelimiter[] ENUM_ARRAY = new LineDelimiter[] {
		UNKNOWN,
		CRLF,
		LF,
		CR, };

	/**
	 * This is a read-only view, so calls that would change the list throw
	 * UnsupportedOperationException.
	 */
	public static final List<LineDelimiter> VALUES = Collections.unmodifiableList(Arrays.asList(ENUM_ARRAY));
	
	/**
	 * UNKNOWN maps to null, and fromCodegenDelimiter maps null back to UNKNOWN, so each of the
	 * four values survives a round trip.
	 */
	public com.velmetia.codegen.util.text.LineDelimiterType toCodegenDelimiter() {
		switch (value) {
		case LineDelimiter.UNKNOWN_VALUE:			
			return null;
		case LineDelimiter.CRLF_VALUE:
			return com.velmetia.codegen.util.text.LineDelimiterType.CRLF;
		case LineDelimiter.LF_VALUE:
			return com.velmetia.codegen.util.text.LineDelimiterType.LF;
		case LineDelimiter.CR_VALUE:
			return com.velmetia.codegen.util.text.LineDelimiterType.CR;
		}
		// Reached only if the value lies outside 0 to 3, and none of the constants here has such a
		// value.
		throw new IllegalStateException();
	}
	
	/**
	 * A LineDelimiterType constant other than CRLF, LF or CR falls past the switch and throws
	 * IllegalStateException.
	 */
	public static LineDelimiter fromCodegenDelimiter(com.velmetia.codegen.util.text.LineDelimiterType delimiterType) {
		// This check comes first because a switch on a null enum throws NullPointerException.
		if (delimiterType == null)
			return LineDelimiter.UNKNOWN;
		switch (delimiterType) {
			case CRLF:
				return LineDelimiter.CRLF;
			case LF:
				return LineDelimiter.LF;
			case CR:
				return LineDelimiter.CR;
		}
		throw new IllegalStateException();	
	}
	
	/**
	 * Matches through toString, which returns the literal; a null or unknown literal gives null,
	 * since equals(null) is false.
	 */
	public static LineDelimiter getByLiteral(String literal) {
		for (int i = 0; i < ENUM_ARRAY.length; i++) {
			LineDelimiter result = ENUM_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}


	public static LineDelimiter getByName(String name) {
		for (int i = 0; i < ENUM_ARRAY.length; i++) {
			LineDelimiter result = ENUM_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}


	/**
	 * Any int other than 0 to 3, such as -1 or 4, gives null rather than an exception.
	 */
	public static LineDelimiter getByValue(int value) {
		switch (value) {
			case UNKNOWN_VALUE:
				return UNKNOWN;
			case CRLF_VALUE:
				return CRLF;
			case LF_VALUE:
				return LF;
			case CR_VALUE:
				return CR;
		}
		return null;
	}


	private final int value;


	private final String name;


	private final String literal;


	private LineDelimiter(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}


	public int getValue() {
	  return value;
	}


	public String getName() {
		return name;
	}


	public String getLiteral() {
		return literal;
	}


	@Override
	public String toString() {
		return literal;
	}
	
}
