/*
 * Supplies LinkStore as the value type of the typed store and creates each value through
 * newLinkStore, which subclasses can override.
 */
package com.velmetia.obf.linking;

import com.velmetia.obf.util.TypedStore;

public class LinkStoreAdapter extends TypedStore<LinkStore> {

	protected LinkStore newLinkStore(){
		return new LinkStore();
	}
	
	@Override
	protected Class<LinkStore> getValueClass(){
		return LinkStore.class;
	}
	
	@Override
	protected LinkStore createValue(){
		return newLinkStore();
	}
	
}
