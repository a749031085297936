package com.velmetia.linking;

/**
 * Factory to create a facade implementation.
 */
public abstract class LinkingFacadeFactory {

	/**
	 * LinkingPlugin.getFacade calls this once and caches the result until the plug-in stops.
	 */
	public abstract LinkingFacade createFacade();

}
