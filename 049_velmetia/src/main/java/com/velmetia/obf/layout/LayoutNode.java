package com.velmetia.obf.layout;

import com.velmetia.obf.annotations.Keep;

/**
 * This node is to retrieve layout information.
 */
public interface LayoutNode<T> {
	
	/**
	 * Value of type T that this node carries for the layout.
	 */
	@Keep
	public T getT();
	
	/**
	 * Whether this element is inlined in a file.
	 */
	@Keep
	public boolean isInlined();
		
}
