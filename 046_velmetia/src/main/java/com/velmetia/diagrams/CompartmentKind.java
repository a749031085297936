/*
 * Enumerates four compartment kinds as EMF Enumerator literals, each pairing an int value from 0
 * to 3 with identical name and literal strings. getByLiteral and getByName scan the constants in
 * declaration order and return null when nothing matches, while getByValue switches on the int.
 */
package com.velmetia.diagrams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum CompartmentKind implements Enumerator
{
	ATTRIBUTE_COMPARTMENT(0, "ATTRIBUTE_COMPARTMENT", "ATTRIBUTE_COMPARTMENT"),
	LITERALS_COMPARTMENT(1, "LITERALS_COMPARTMENT", "LITERALS_COMPARTMENT"),
	METHOD_COMPARTMENT(2, "METHOD_COMPARTMENT", "METHOD_COMPARTMENT"),
	MEMBER_TYPES_COMPARTMENT(3, "MEMBER_TYPES_COMPARTMENT", "MEMBER_TYPES_COMPARTMENT");
	/**
	 * These int constants drop the _COMPARTMENT suffix of the enum names, so
	 * getByName("ATTRIBUTE") returns null while getByName("ATTRIBUTE_COMPARTMENT") finds the
	 * constant.
	 */
	public static final int ATTRIBUTE_VALUE = 0;
	public static final int LITERALS_VALUE = 1;
	public static final int METHOD_VALUE = 2;
	public static final int MEMBER_TYPES_VALUE = 3;
	private static final CompartmentKind[] VALUES_ARRAY = new CompartmentKind[] { ATTRIBUTE_COMPARTMENT, LITERALS_COMPARTMENT, METHOD_COMPARTMENT, MEMBER_TYPES_COMPARTMENT };
	public static final List<CompartmentKind> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));
	/**
	 * Compares toString(), which returns the literal, so it matches the same strings as getByName
	 * here; a null literal matches nothing.
	 */
	public static CompartmentKind getByLiteral(final String literal)
	{
		int i = 0;
		while (true)
		{
			if (i >= VALUES_ARRAY.length)
				return null;
			CompartmentKind result = VALUES_ARRAY[i];
			if (result.toString().equals(literal))
				return result;
			++i;
		}
	}
	public static CompartmentKind getByName(final String name)
	{
		int i = 0;
		while (true)
		{
			if (i >= VALUES_ARRAY.length)
				return null;
			CompartmentKind result = VALUES_ARRAY[i];
			if (result.getName().equals(name))
				return result;
			++i;
		}
	}
	/**
	 * Any int outside 0 to 3 falls through the switch and returns null.
	 */
	public static CompartmentKind getByValue(final int value)
	{
		switch (value)
		{
		case ATTRIBUTE_VALUE:
			return ATTRIBUTE_COMPARTMENT;
		case LITERALS_VALUE:
			return LITERALS_COMPARTMENT;
		case METHOD_VALUE:
			return METHOD_COMPARTMENT;
		case MEMBER_TYPES_VALUE:
			return MEMBER_TYPES_COMPARTMENT;
		}
		return null;
	}
	private final int value;
	private final String name;
	private final String literal;
	CompartmentKind(final int value, final String name, final String literal)
	{
		this.value = value;
		this.name = name;
		this.literal = literal;
	}
	public int getValue()
	{
		return value;
	}
	public String getName()
	{
		return name;
	}
	public String getLiteral()
	{
		return literal;
	}
	@Override
	public String toString()
	{
		return literal;
	}
}
