/*
 * Enumerates three aggregation kinds as EMF Enumerator literals, each pairing an int value with a
 * name and a literal string. The static lookups map any of those keys back to a constant and
 * return null when nothing matches.
 */
package com.velmetia.diagrams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum AggregationKind implements Enumerator
{
	COMPOSITE(0, "COMPOSITE", "COMPOSITE"),
	NONE(1, "NONE", "NONE"),
	SHARED(2, "SHARED", "SHARED");
	public static final int COMPOSITE_VALUE = 0;
	public static final int NONE_VALUE = 1;
	public static final int SHARED_VALUE = 2;
	private static final AggregationKind[] VALUES_ARRAY = new AggregationKind[] { COMPOSITE, NONE, SHARED };
	/**
	 * Read-only list view over VALUES_ARRAY, in the same order as the int values 0 to 2.
	 */
	public static final List<AggregationKind> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));
	/**
	 * Scans VALUES_ARRAY in order, comparing toString(), which returns the literal; a null or
	 * unknown literal matches nothing and yields null.
	 */
	public static AggregationKind getByLiteral(final String literal)
	{
		int i = 0;
		while (true)
		{
			if (i >= VALUES_ARRAY.length)
				return null;
			AggregationKind result = VALUES_ARRAY[i];
			if (result.toString().equals(literal))
				return result;
			++i;
		}
	}
	public static AggregationKind getByName(final String name)
	{
		int i = 0;
		while (true)
		{
			if (i >= VALUES_ARRAY.length)
				return null;
			AggregationKind result = VALUES_ARRAY[i];
			if (result.getName().equals(name))
				return result;
			++i;
		}
	}
	/**
	 * Maps 0, 1 and 2 to COMPOSITE, NONE and SHARED; any other int, such as 3 or -1, returns null.
	 */
	public static AggregationKind getByValue(final int value)
	{
		switch (value)
		{
		case COMPOSITE_VALUE:
			return COMPOSITE;
		case NONE_VALUE:
			return NONE;
		case SHARED_VALUE:
			return SHARED;
		}
		return null;
	}
	private final int value;
	private final String name;
	private final String literal;
	AggregationKind(final int value, final String name, final String literal)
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
