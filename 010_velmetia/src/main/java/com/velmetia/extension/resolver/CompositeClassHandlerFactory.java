/*
 * Resolves class handlers by trying a list of package-scoped factories in list order, skipping any
 * factory whose default packages prefix the class name. Each lookup normalizes the name with
 * TypeNames.toJavaName for matching only and walks the list through indexOfMatchingFactory. The
 * first factory that returns without throwing decides the result, and a ClassNotFoundException
 * only moves the search on. Callers fill the list through getFactories, so insertion order sets
 * precedence.
 */
package com.velmetia.extension.resolver;

import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;
import com.velmetia.lookup.TypeNames;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;

import java.util.ArrayList;
import java.util.List;

public class CompositeClassHandlerFactory implements ClassHandlerFactory {
	/**
	 * Mutable and handed out as is, so entries added later are seen by every following lookup.
	 */
	protected final List<PackageClassHandlerFactory> factories;

	public CompositeClassHandlerFactory() {
		this.factories=new ArrayList<PackageClassHandlerFactory>();
	}
	public List<PackageClassHandlerFactory> getFactories() {
		return factories;
	}
	
	/**
	 * The factory receives the name as given, not the normalized one. If every eligible factory
	 * throws, the last exception is rethrown; if no factory is eligible, the result is null.
	 * Example: with A excluding "java." and B excluding nothing, "java.util.List" skips A and goes
	 * to B.
	 */
	public ClassHandler getClassHandler(final String name) throws ClassNotFoundException {
		final String realName=TypeNames.toJavaName(name);
		int index=indexOfMatchingFactory(realName,0);
		ClassNotFoundException caught=null;
		while (index>-1) {
			final ClassHandlerFactory factory=factories.get(index);
			try {
				return(factory.getClassHandler(name));
			} catch (final ClassNotFoundException ex) {
				caught=ex;
			}
			index=indexOfMatchingFactory(realName,index+1);
		}
		if (caught!=null) {
			throw caught;
		}
		return null;
	}

	/**
	 * hint must not be null: a Class is turned into a name by TypeNames.classNameOf, anything else
	 * by toString.
	 */
	public ClassHandler getClassHandlerForType(Object hint) throws ClassNotFoundException {
		if (hint instanceof Class<?>) {
			return getClassHandler(TypeNames.classNameOf((Class<?>)hint));
		}
		return getClassHandler(hint.toString());
	}
	
	/**
	 * Matching uses the runtime class name of instance, but each factory receives the instance
	 * itself.
	 */
	public ClassHandler getClassHandler(Object instance) throws ClassNotFoundException {
		final String name=TypeNames.toJavaName(instance.getClass().getName());
		int index=indexOfMatchingFactory(name,0);
		ClassNotFoundException caught=null;
		while (index>-1) {
			final ClassHandlerFactory factory=(ClassHandlerFactory)factories.get(index);
			try {
				return (factory.getClassHandler(instance));
			} catch (final ClassNotFoundException ex) {
				caught=ex;
			}
			index=indexOfMatchingFactory(name,index+1);
		}
		if (caught!=null) {
			throw caught;
		}
		return null;
	}
	
	/**
	 * Returns the index of the first factory, starting at the given index,
	 * none of whose excluded packages prefixes the given name, or -1.
	 */
	private int indexOfMatchingFactory(final String name,int index) {
		while (index<factories.size()) {
			final PackageClassHandlerFactory factory=factories.get(index);
			boolean excluded=false;
			for (final String pack:factory.getDefaultPackages()) {
				if (name.startsWith(pack)) {
					excluded=true;
					break;
				}
			}
			if (!excluded) {
				return index;
			}
			index++;
		}
		return -1;
	}
}
