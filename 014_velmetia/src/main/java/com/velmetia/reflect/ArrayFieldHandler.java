/*
 * Exposes the elements of an array-typed field. A DirectPlainFieldHandler for the same field reads
 * the array, and the element access superclass works on whatever getArray returns. Non-array
 * fields are rejected with IllegalArgumentException, which ObjectClassHandler catches before it
 * tries the other handler kinds.
 */
package com.velmetia.reflect;

import com.velmetia.features.ArrayHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.handlers.ArrayElementAccess;
import com.velmetia.obf.handlers.FieldFeatureHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Iterator;

public class ArrayFieldHandler extends ArrayElementAccess 
	implements FieldFeatureHandler
{
	private final DirectPlainFieldHandler fieldHandler;
	private final ClassHandler componentType;
	
	public ArrayFieldHandler(final ObjectClassHandler classHandler, 
			final String field) 
					throws NoSuchFieldException
	{
		super(classHandler, field);
		// The plain handler both checks the declared type and later reads the array value on each
		// access.
		this.fieldHandler = new DirectPlainFieldHandler(classHandler, field);
		if (!(this.fieldHandler.getType() instanceof ArrayHandler))
			throw new IllegalArgumentException("field must be an array");
		final ArrayHandler arrayType = (ArrayHandler) 
				this.fieldHandler.getType();
		// Caching the component handler lets getType report the element type, for example the
		// String handler for a String[] field, rather than the array type.
		this.componentType = arrayType.getComponentType();
	}

	@Override
	protected final Object getArray(Object obj) 
	{
		return this.fieldHandler.readField(obj);
	}

	@Override
	public ClassHandler getType() 
	{
		return this.componentType;
	}
	
	@Override
	public Iterator<Annotation> iteratorOfDeclaredAnnotations() 
	{
		return this.fieldHandler.iteratorOfDeclaredAnnotations();
	}

	@Override
	public Field getField2() 
	{
		return this.fieldHandler.getField2();
	}


	@Override
	public boolean isStatic() 
	{
		return this.fieldHandler.isStatic();
	}

	@Override
	public AccessibleObject getAccessibleObject() 
	{
		return this.getField2();
	}


	
}
