package com.velmetia.features;

import com.velmetia.features.error.InvocationException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Basic implementation for indexed fields.
 * Complying {@link ClassHandler}s may use this base class.
 */
public abstract class AbstractIndexedFieldHandler extends AbstractFieldHandler implements ValueFieldHandler
{
	/**
	 * Handler for the primitive int type, used as the key type of this field. It stays null if the
	 * module cannot resolve it.
	 */
	private final ClassHandler keyType;

	/**
	 * @param ownerType must not be <code>null</code>
	 * @param name must not be <code>null</code>
	 */
	public AbstractIndexedFieldHandler(ClassHandler ownerType, String name)
	{
		super(ownerType, name);
		ClassHandler kt = null;
		try
		{
			// This needs the owner set by super(...) first. A ClassNotFoundException leaves the
			// key type null instead of failing construction.
			kt = getClassHandler().getFeatureAccessModule().getClassHandlerForType(Integer.TYPE);
		}
		catch (ClassNotFoundException e)
		{
			// ignore
		}
		keyType = kt;
	}

	/**
	 * @see FeatureHandler#getType()
	 */
	@Override
	abstract public ClassHandler getType();

	public ClassHandler getKeyType()
	{
		return keyType;
	}

	/**
	 * Defaults to <code>"index"</code>
	 *
	 * @see FieldHandler#getKeyName()
	 */
	public String getKeyName() throws UnsupportedOperationException
	{
		return "index";
	}

	/**
	 * Defaults to public
	 *
	 * @see FieldHandler#getVisibility()
	 */
	@Override
	public Visibility getVisibility()
	{
		return Visibility.PUBLIC;
	}

	/**
	 * Defaults to <code>false</code>
	 *
	 * @see FieldHandler#isStatic()
	 */
	@Override
	public boolean isStatic()
	{
		return false;
	}

	/**
	 * @see ValueFieldHandler#alter(java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	@Override
	public final void alter(Object target, Object key, Object expect, Object newValue)
			throws UnsupportedOperationException, InvocationException
	{
		// All keyed accessors convert the key through toIndex, where -1 marks a rejected key.
		int index = toIndex(key);
		if (index != -1)
		{
			setValueAt(target, index, expect, newValue);
		}
		else
		{
			throw new IllegalArgumentException("key not in range or of unsupported type");
		}
	}

	/**
	 * Default implementation discards initial value and {@link #set(Object, int, Object) sets} the new value.
	 */
	public void setValueAt(Object target, int index, Object expect, Object newValue)
			throws UnsupportedOperationException, InvocationException
	{
		set(target, index, newValue);
	}

	/**
	 * Defaults to <code>false</code>
	 *
	 * @see ValueFieldHandler#isReadOnly()
	 */
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Returns an <code>Iterator</code> over the elements from index <code>0</code> to <code>size() - 1</code>.
	 */
	public Iterator iterator(final Object target)
	{
		return new Iterator()
		{
			private int position = 0;
			// The size is captured once when the iterator is created. Elements added or removed
			// later are not reflected in the number of steps.
			private final int size = size(target);

			public boolean hasNext()
			{
				return (position < size ? true : false);
			}

			public Object next()
			{
				// Post-increment, so the first call reads index 0.
				return get(target, position++);
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods()
	{
		return Collections.emptyIterator();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return <code>Boolean.FALSE</code>
	 */
	@Override
	public Boolean isTransient()
	{
		return Boolean.FALSE;
	}

	/**
	 * Returns the {@link #iterator(Object) iterator} of the elements.
	 *
	 * @see ValueFieldHandler#read(java.lang.Object)
	 */
	public Object read(Object target) throws UnsupportedOperationException
	{
		// Each call returns a new iterator that starts again at index 0.
		return iterator(target);
	}

	/**
	 * Reads the element at the index that <code>key</code> converts to.
	 */
	@Override
	public final Object read2(Object target, Object key) throws UnsupportedOperationException
	{
		int index = toIndex(key);
		if (index != -1)
		{
			return get(target, index);
		}
		throw new IllegalArgumentException("key not in range or of unsupported type");
	}

	/**
	 * Obtain the element at <code>index</code>.
	 *
	 * @param target the object instance
	 */
	abstract public Object get(Object target, int index) throws UnsupportedOperationException;

	/**
	 * Returns an <code>Iterator</code> starting from index <code>0</code> 
	 * successively increasing it till <code>size() - 1</code>.
	 */
	public Iterator iteratorOfKeys(final Object target) throws UnsupportedOperationException
	{
		return new Iterator()
		{
			private int position = 0;
			private final int size = size(target);

			public boolean hasNext()
			{
				return (position < size ? true : false);
			}

			public Object next()
			{
				// The position is autoboxed, so keys come out as Integer.
				return position++;
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns an <code>Iterator</code> of index/element entries; setting an entry's value writes it back.
	 */
	public Iterator<Map.Entry> iteratorOfEntries(final Object target)
			throws UnsupportedOperationException
	{
		return new Iterator()
		{
			private int position = 0;
			private final int size = size(target);

			public boolean hasNext()
			{
				return (position < size ? true : false);
			}

			public Map.Entry nextEntry()
			{
				// Copied into a final local so each entry keeps its own index after the iterator
				// advances.
				final int index = position++;
				return new Map.Entry()
				{
					public Object getKey()
					{
						return Integer.valueOf(index);
					}

					public Object getValue()
					{
						return get(target, index);
					}

					public Object setValue(Object newValue)
					{
						// The old value is read before writing so it can be returned, as
						// Map.Entry.setValue requires.
						Object oldValue = getValue();
						set(target, index, newValue);
						return oldValue;
					}
				};
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}

			public Object next()
			{
				return nextEntry();
			}

		};
	}

	/**
	 * Writes <code>value</code> at the index that <code>key</code> converts to.
	 *
	 * @see #set(Object, int, Object)
	 */
	@Override
	public final void write(Object target, Object key, Object value) throws UnsupportedOperationException
	{
		int index = toIndex(key);
		if (index != -1)
		{
			set(target, index, value);
		}
		else
		{
			throw new IllegalArgumentException("key not in range or of unsupported type");
		}
	}

	/**
	 * Assign the element at <code>index</code>.
	 *
	 * @param target the object instance
	 */
	abstract public void set(Object target, int index, Object value) throws UnsupportedOperationException;

	/**
	 * Returns the number of elements.
	 */
	abstract public int size(Object target);

	/**
	 * Keys that do not convert count as absent here, while read2, write and alter throw for them.
	 */
	public final boolean containsKey(Object target, Object key)
	{
		int index = toIndex(key);
		if (index != -1)
		{
			return isValidIndex(target, index);
		}
		return false;
	}

	/**
	 * @return -1 if the key is not within <code>Integer</code> range or of an unsupported type
	 */
	protected int toIndex(Object key)
	{
		// check for Integer first
		if (key instanceof Integer || key instanceof Short || key instanceof Byte)
		{
			// Byte, Short and Integer always fit into int, so no range check is needed.
			return ((Number) key).intValue();
		}
		if (key instanceof Long)
		{
			long l = ((Long) key).longValue();
			// A Long outside the int range falls through to -1.
			if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
			{
				return (int) l;
			}
		}
		else if (key instanceof Float || key instanceof Double)
		{
			double d = ((Number) key).doubleValue();
			// The cast truncates toward zero, so any fractional part leaves d - i nonzero: 2.0
			// gives 2, 2.5 gives -1. NaN casts to 0, and NaN - 0 is not 0, so it also gives -1.
			int i = (int) d;
			if (d - i == 0)
			{
				return i;
			}
		}
		else if (key instanceof BigInteger)
		{
			BigInteger bi = (BigInteger) key;
			// intValue keeps only the low 32 bits, so the difference is zero only when the value
			// fits. For example, 2^32 + 5 yields 5, but the difference is nonzero.
			int i = bi.intValue();
			if (BigInteger.ZERO.equals(bi.subtract(BigInteger.valueOf(i))))
			{
				return i;
			}
		}
		else if (key instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal) key;
			// intValue drops the fraction: 3.00 yields 3 with no remainder, while 3.5 leaves a
			// remainder of 0.5.
			int i = bd.intValue();
			// compare by value, since equals also compares the scale
			if (bd.subtract(BigDecimal.valueOf(i)).signum() == 0)
			{
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(Object target, int index)
	{
		// The upper bound is exclusive, so valid indices run from 0 to size - 1.
		if (0 <= index && index < size(target))
		{
			return true;
		}
		return false;
	}

	public boolean containsValue(Object target, Object value)
	{
		int count = size(target);
		// A null value is searched by identity, because equals cannot be called on null.
		if (value != null)
		{
			for (int i = 0; i < count; i++)
			{
				if (value.equals(get(target, i)))
				{
					return true;
				}
			}
		}
		else
		{
			for (int i = 0; i < count; i++)
			{
				if (get(target, i) == null)
				{
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Keys that do not convert are ignored silently here, unlike in write.
	 */
	public final void removeKey(Object target, Object key)
	{
		int index = toIndex(key);
		if (index != -1)
		{
			removeAt(target, index);
		}
	}

	/**
	 * Removal clears the slot to null and leaves the size unchanged. Indices outside the range are
	 * ignored.
	 */
	public void removeAt(Object target, int index)
	{
		if (index > -1 && index < size(target))
		{
			set(target, index, null);
		}

	}

	public final void remove(Object target, Object key, Object oldValue)
	{
		int index = toIndex(key);
		if (index != -1)
		{
			removeValueAt(target, index, oldValue);
		}
	}

	public void removeValueAt(Object target, int index, Object oldValue)
	{
		// oldValue must not be null once the index is in range, since equals is called on it.
		if (index > -1 && index < size(target) && oldValue.equals(get(target, index)))
		{
			set(target, index, null);
		}
	}

	public void removeValue(Object target, Object oldValue)
	{
		// A null oldValue does nothing, and only the first matching slot is cleared.
		if (oldValue != null)
		{
			int count = size(target);
			for (int i = 0; i < count; i++)
			{
				Object value = get(target, i);
				if (oldValue == value || (value != null && oldValue.equals(value)))
				{
					set(target, i, null);
					return;
				}
			}
		}
	}

	public Map getMap(Object target)
	{
		// Indexed fields offer no map view.
		throw new UnsupportedOperationException();
	}

}
