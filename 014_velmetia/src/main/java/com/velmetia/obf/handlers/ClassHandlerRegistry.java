package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandlerFactory;

/**
 * Class handler factory that registers classes and looks them up by name.
 *
 */
public interface ClassHandlerRegistry extends ClassHandlerFactory {
	/**
	 * Lookups through findClass declare ClassNotFoundException, so callers must handle names that
	 * do not resolve.
	 */
	public abstract void register(Class<?> registerElement);
	public abstract Class<?> findClass(String className2) throws ClassNotFoundException;
	public abstract ClassFinder getFactory() ;

}
