package com.velmetia.reflect;

import com.velmetia.features.PlainFieldHandler;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

public class DirectPlainFieldHandler extends AbstractFieldHandler 
	implements PlainFieldHandler
{
	public DirectPlainFieldHandler(
			final ReflectiveClassHandler owner, final String name) 
					throws NoSuchFieldException
	{
		super(owner, name);
	}
	
	public DirectPlainFieldHandler(
			final ReflectiveClassHandler owner, final String name,
			final boolean declaredOnly) 
					throws NoSuchFieldException
	{
		super(owner, name, declaredOnly);
	}
	
	
	/**
	 * Method alter, sets this field of the given object to the new value.
	 * The key and the old value are not used.
	 * 
	 * @param obj object whose field is to be altered.
	 * @param key not used.
	 * @param oldValue - not used.
	 * @param newValue - value to be placed in the field.
	 * @throws UnsupportedOperationException 
	 */
	@Override
	public void alter(final Object obj, final Object key, final Object oldValue, 
			final Object newValue)
		throws UnsupportedOperationException 
	{
		// The accessible flag is restored in finally, as in readField.
		final boolean save = this.field.isAccessible();
		this.field.setAccessible(true);
		try
		{
			// Field.set unboxes values for primitive fields. A null or wrongly typed value raises
			// IllegalArgumentException, which is rethrown as FeatureException.
			this.field.set(obj, newValue);
		}
		catch (final Exception e)
		{
			throw new FeatureException(
					"Error occured when accessing field " 
					+ this.field.getName() + ".", e);
		}
		finally
		{
			this.field.setAccessible(save);
		}
	}

	/**
	 * Method read, returns the scalar contents for this field.
	 *
	 * @param obj objecty to read from
	 * @return read scalar
	 */
	@Override
	public Object read(final Object obj)
		throws UnsupportedOperationException
	{
		return this.readField(obj);
	}

	/**
	 * Method set, writes the value to this field of the given object.
	 *
	 * @param obj object to write to
	 * @param val value to write
	 */
	public void set(final Object obj, final Object val)
		throws UnsupportedOperationException
	{
		// Writing goes through alter so that both paths share the same access handling and error
		// wrapping.
		alter(obj, null, null, val);
	}

	public Object get(final Object obj)
	{
		return read(obj);
	}

	@Override
	public String toString()
	{
		return "direct plain " + super.toString();
	}
}
