/*
 * Contract for nodes that supply their children per FilterMode and build them lazily through
 * initialize().
 */
package com.velmetia.presenter;

import java.util.List;

/**
 * Returns children for elements.
 *
 */
public interface ElementSource<T extends Object> {
	
	public List<T> getElements( FilterMode visibility );
	
	public boolean hasElements( FilterMode visibility );
	public void initialize();
	public boolean isInitialized();
		
	
}
