package com.velmetia.obf.handlers;

/**
 * loads classes by name
 */
public interface ClassFinder {
    /** attempts to load the class for the given name 
     * @throws ClassNotFoundException thrown if no class could be found for
     * the given name */
    Class<?> findClass(String name) throws ClassNotFoundException;
}
