/*
 * Wraps an arbitrary object as a lattice value whose only meaningful property is whether it is
 * present. It is true when non-null and cleared by release. String and value comparisons are
 * unsupported and throw.
 */
package com.velmetia.obf.matching;

import com.velmetia.obf.lattice.Value;
import com.velmetia.logic.TriState;

public class ObjectValue implements Value
{

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so the wrapped object is not serialized and reads back as null after
	 * deserialization.
	 */
	private transient Object value;

	public ObjectValue(Object value)
	{
		this.setValue(value);
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	@Override
	public String asString()
	{
		if (value != null)
		{
			// Reports only the runtime class name, never the object's contents.
			return "Object of class " + value.getClass().getName();
		} else
			return "<<empty object value>>";
	}

	@Override
	public TriState compareString(String other)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public TriState compareValue(Value other)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void release()
	{
		setValue(null);
	}

	@Override
	public boolean asBoolean()
	{
		if (getValue() != null)
			return true;

		return false;
	}

	@Override
	public String toString()
	{
		return "ObjectValue '" + getValue() + "'";
	}
}
