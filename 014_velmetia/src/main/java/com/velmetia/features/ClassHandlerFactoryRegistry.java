package com.velmetia.features;

import com.velmetia.lookup.TypeNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation using one ClassHandlerFactory for most ClassHandlers.
 */
public class ClassHandlerFactoryRegistry implements ExtendedFactoryModule
{
	/** Maps String package => ClassHandlerFactory */
	private final Map<String, ClassHandlerFactory> factoriesByPrefix = new ConcurrentHashMap<String, ClassHandlerFactory>();
	/**
	 * null until set, and then getFallbackFactory also returns null.
	 */
	private ClassHandlerFactory defaultFactory;

	public ClassHandlerFactoryRegistry()
	{
	}

	/**
	 * Sets the factory that is used for classhandlers with names matching prefix. The longer and more specific the
	 * prefix is, the higher its priority.
	 *
	 * @param prefix the prefix. If <code>null</code>, the method has the same effect as invoking
	 *        {@link #setDefaultClassHandlerFactory(ClassHandlerFactory)}
	 * @param factory the factory; <code>null</code> removes the mapping for <code>prefix</code>
	 * @return <code>true</code> if a different previous factory has been replaced or a factory has been removed
	 */
	public boolean setClassHandlerFactory(String prefix, ClassHandlerFactory factory)
	{
		boolean ret;
		if (prefix != null)
		{
			if (factory != null)
			{
				Object old = factoriesByPrefix.put(prefix, factory);
				// Registering the same instance again reports false.
				ret = old != null && old != factory;
			}
			else
			{
				ret = factoriesByPrefix.remove(prefix) != null;
			}
		}
		else
		{
			// A null prefix sets the default, and a null factory there clears it.
			ret = setDefaultClassHandlerFactory(factory);
		}
		return ret;
	}

	/**
	 * @return previously set factory for preix
	 * @see #setClassHandlerFactory(String, ClassHandlerFactory)
	 */
	public ClassHandlerFactory getDeclaredClassHandlerFactory(String prefix)
	{
		if (prefix != null)
		{
			return factoriesByPrefix.get(prefix);
		}
		return getDefaultClassHandlerFactory();
	}

	/**
	 * Same as <code>getClassHandlerFactory(object.getClass().getName())</code>.
	 */
	public ClassHandlerFactory getClassHandlerFactory(Object object)
	{
		// object must not be null.
		return getClassHandlerFactory(object.getClass().getName());
	}

	/**
	 * Obtain the best matching factory for type.
	 */
	public ClassHandlerFactory getClassHandlerFactoryForType(Object type)
	{
		String name = nameOf(type);
		return getClassHandlerFactory(name);
	}

	/**
	 * Returns the type name of a <code>Class</code>, otherwise <code>object.toString()</code>.
	 */
	protected String nameOf(Object object)
	{
		// Class names go through TypeNames, and any other object's toString is used as the name.
		return object instanceof Class ? TypeNames.classNameOf((Class) object) : object.toString();
	}

	/**
	 * @return The internal factory map.
	 */
	protected Map<String, ClassHandlerFactory> getFactoryMap()
	{
		return factoriesByPrefix;
	}

	/**
	 * Searches the best matching {@link ClassHandlerFactory} for <code>objectName</code>. The match is chosen by
	 * shrinking the name from the end after each dot until only the empty string is left. If none matches,
	 * {@link #getFallbackFactory(String)} is returned.
	 */
	public ClassHandlerFactory getClassHandlerFactory(String objectName)
	{
		// For "a.b.C" the lookups are "a.b.C", "a.b", "a" and "". The empty prefix acts as a
		// catch-all before the fallback. A ConcurrentHashMap rejects null keys, so objectName must
		// not be null.
		String prefix = objectName;
		do
		{
			Object obj = factoriesByPrefix.get(prefix);
			// A rejected factory does not stop the search, and shorter prefixes are still tried.
			if (obj instanceof ClassHandlerFactory && isAcceptable(objectName, (ClassHandlerFactory) obj))
			{
				return (ClassHandlerFactory) obj;
			}
			// continue with the enclosing prefix
			int dot = prefix.lastIndexOf('.');
			if (dot >= 0)
			{
				prefix = prefix.substring(0, dot);
			}
			else if (prefix.length() == 0)
			{
				// Ends the loop once the empty prefix has been tried.
				prefix = null;
			}
			else
			{
				prefix = "";
			}
		}
		while (prefix != null);
		return getFallbackFactory(objectName);
	}

	/**
	 * By default simply returns {@link #getDefaultClassHandlerFactory()}.
	 */
	protected ClassHandlerFactory getFallbackFactory(String objectName)
	{
		return getDefaultClassHandlerFactory();
	}

	/**
	 * Subclasses may modify this to reject factories for some names. By default,
	 * everything is acceptable and returns <code>true</code>.
	 */
	protected boolean isAcceptable(String objectName,
			ClassHandlerFactory factory)
	{
		return true;
	}

	public ClassHandlerFactory getDefaultClassHandlerFactory()
	{
		return defaultFactory;
	}

	public boolean setDefaultClassHandlerFactory(ClassHandlerFactory factory)
	{
		// Compares by identity and returns true only when the default actually changes.
		if (defaultFactory != factory)
		{
			this.defaultFactory = factory;
			return true;
		}
		return false;
	}

}
