package com.velmetia.obf.resources;

/**
 * In onRegistered the fully qualified name comes first and the language second.
 */
public interface ResourceListener {

	/**
	 * Called if a resource has been added to the registry
	 *
	 * @param language
	 * @param fqn
	 *            the fully qualified name of the resource
	 */
	void onRegistered(String fqn, String language);

	/**
	 * Called a resource has been removed from the registry
	 *
	 * @param fqn
	 *            the fully qualified name of the resource
	 */
	void onUnregistered(String fqn);
}
