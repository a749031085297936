package com.velmetia.obf.layout;

/**
 * This provider is used to give access to the concrete layout handler that is to
 * be used in the context.
 *
 * @param <T>
 */
public interface LayoutProvider <T> {
	
	/**
	 * Get the layout handler of this provider.
	 */
	public LayoutHandler<T> getLayoutHandler();

}
