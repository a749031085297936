package com.velmetia.config;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;
import com.velmetia.lookup.TypeNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Tries its factories in list order and returns the first handler found. A factory is skipped when
 * the resolved class name starts with one of its getDefaultPackages() entries.
 */
public class CompositeClassHandlerFactory implements ClassHandlerFactory {

	/**
	 * List order is the priority. Callers fill this live list through getFactories().
	 */
	protected final List<PackageClassHandlerFactory> factories = new ArrayList<PackageClassHandlerFactory>();

	public List<PackageClassHandlerFactory> getFactories() {
		return factories;
	}

	/**
	 * <p>
	 * Returns the class handler for the specified class. Factories whose excluded packages match the name are
	 * skipped; the remaining factories are asked in turn and the first handler found is returned to the caller.</p>
	 * 
	 * @return the class handler for the specified class, or <code>null</code> if no factory matches.
	 * 
	 * @throws ClassNotFoundException
	 *             if the class handler cannot be found by any of the matching factories
	 */
	@Override
	public ClassHandler getClassHandler(final String name) throws ClassNotFoundException {
		final String resolvedName = TypeNames.toJavaName(name);
		int start = 0;
		int index = indexOfMatchingFactory(resolvedName, start);
		ClassNotFoundException classNotFound = null;
		// A ClassNotFoundException from one factory moves on to the next eligible one. Only the
		// last such exception is rethrown, and null is returned when no factory was eligible.
		while (index > -1) {
			final ClassHandlerFactory factory = factories.get(index);
			try {
				// Exclusion is checked against the resolved name, but the factory receives the
				// name exactly as given.
				return factory.getClassHandler(name);
			} catch (final ClassNotFoundException classNotFound2) {
				classNotFound = classNotFound2;
			}
			start = index + 1;
			index = indexOfMatchingFactory(resolvedName, start);
		}
		if (classNotFound != null) {
			throw classNotFound;
		}
		return null;
	}

	/**
	 * Returns the class handler for the specified class type.
	 * 
	 * @param type
	 *            The type for which the class handler should be returned. Can be a {@link Class} or the name of the class.
	 * @return the handler for the given type object.
	 * @throws ClassNotFoundException
	 *             if the class handler cannot be found by any of the factories
	 */
	@Override
	public ClassHandler getClassHandlerForType(final Object type)
			throws ClassNotFoundException {
		if (type instanceof Class<?>) {
			return getClassHandler(TypeNames.classNameOf((Class<?>) type));
		}
		// Any type that is not a Class is looked up by its toString(); a null type throws
		// NullPointerException.
		return getClassHandler(type.toString());
	}

	/**
	 * Returns the handler for a class to which a given instance belongs.
	 * 
	 * @param object
	 *            The object whose class handler should be returned.
	 * @return The handler for the class of the given object.
	 * @throws ClassNotFoundException
	 *             if the class handler cannot be found by any of the factories
	 */
	@Override
	public ClassHandler getClassHandler(final Object object)
			throws ClassNotFoundException {
		// Eligibility is decided by the runtime class of the object, not by a declared type.
		final String resolvedName = TypeNames.toJavaName(object.getClass().getName());
		int start = 0;
		int index = indexOfMatchingFactory(resolvedName, start);
		ClassNotFoundException classNotFound = null;
		while (index > -1) {
			final ClassHandlerFactory factory = factories.get(index);
			try {
				return factory.getClassHandler(object);
			} catch (final ClassNotFoundException classNotFound2) {
				classNotFound = classNotFound2;
			}
			start = index + 1;
			index = indexOfMatchingFactory(resolvedName, start);
		}
		if (classNotFound != null) {
			throw classNotFound;
		}
		return null;
	}

	/** Returns the index of the first factory from the given index on that does not exclude the resolved name, or -1. */
	private int indexOfMatchingFactory(final String resolvedName, final int index) {
		factoryLoop:
		for (int i = index; i < factories.size(); i++) {
			final PackageClassHandlerFactory packageFactory = factories.get(i);
			for (final String defaultPackage : packageFactory.getDefaultPackages()) {
				// This is a plain prefix test, so an entry "a.b" also excludes "a.bc.X", not only
				// classes under "a.b.".
				if (resolvedName.startsWith(defaultPackage)) {
					continue factoryLoop;
				}
			}
			return i;
		}
		return -1;
	}
}
