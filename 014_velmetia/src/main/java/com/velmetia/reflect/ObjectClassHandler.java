package com.velmetia.reflect;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;

import java.lang.reflect.Field;

/**
 * Feature access to the fields of non-array classes.
 */
public class ObjectClassHandler extends com.velmetia.obf.handlers.ObjectClassHandler 
{	
	public ObjectClassHandler(final Class cl, 
			final DefaultFeatureAccessModule featureAccessModule,
			final ClassHandlerFactory classHandlerFactory) 
	{
		super(cl, featureAccessModule, classHandlerFactory);
	}


	/**
	 * Creates a handler for the class with the given name.
	 *
	 * @param className - name of the class to load
	 * @throws ClassNotFoundException thrown if the class cannot be loaded.
	 */
	public ObjectClassHandler(final String className, 
			final DefaultFeatureAccessModule featureAccessModule, 
			final ClassHandlerFactory classHandlerFactory) 
					throws ClassNotFoundException 
	{
		// Class.forName loads and initializes the class through the class loader of this class.
		this(Class.forName(className), featureAccessModule, classHandlerFactory); 
	}


	/**
	 * Finds a field handler to offer access to a field/attribute of this 
	 * class, trying array, map, collection and plain field handlers in turn.
	 * 
	 * <p>
	 * Note: when no feature handler can be created and debugging is not 
	 * enabled, a preallocated exception is thrown.
	 * 
	 * @param name
	 * @return
	 * @throws NoSuchFieldException 
	 */
	@Override
	protected FieldHandler findDeclaredField(final String name) 
					throws NoSuchFieldException 
	{
		// The order matters: array, then map, then collection, then plain. The plain handler
		// accepts any field, so it must come last.
		FieldHandler fph = null;

		try 
		{
			// IllegalArgumentException means the field exists but is not an array.
			fph = new ArrayFieldHandler(this, name);
		} 
		catch (final NoSuchFieldException nex)
		{
			// do nothing
		}
		catch (final IllegalArgumentException iae)
		{
			// do nothing
		}

		if (fph == null)
		{
			try
			{
				fph = new DirectMapFieldHandler(this, name);
			}
			catch (final NoSuchFieldException nex)
			{
				// do nothing
			}
		}
		
		if (fph == null)
		{
			try
			{
				fph = new DirectCollectionFieldHandler(this, name);
			}
			catch (final NoSuchFieldException e)
			{
				// do nothing
			}
		}
		
		if (fph == null) 
		{
			try 
			{
				fph = new DirectPlainFieldHandler(this, name);
			} 
			catch (final NoSuchFieldException nex) 
			{
				// With debugging off, the shared preallocated exception is thrown, and it carries
				// no field name.
				if (this.getFeatureAccessModule().isDebuggingEnabled())
					throw new NoSuchFieldException(getName() + "." + name);
				throw AbstractClassHandler.noSuchFieldException;
			}
		}		
		return fph;	
	}


	@Override
	protected void doLoadFields()
	{
		// Only fields declared by this class are loaded, not inherited ones. A field for which no
		// handler can be built is skipped, so one such field never stops loading.
		final Field[] fields = this.getOwnerClass().getDeclaredFields();
		for (final Field field2: fields)
		{
			final String fname = field2.getName(); 
			try
			{
				getField(fname);
			}
			catch (final NoSuchFieldException nsfex)
			{
				// fields without a handler are skipped
			}
		}
	}

}
