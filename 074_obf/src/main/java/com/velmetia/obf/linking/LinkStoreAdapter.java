package com.velmetia.obf.linking;

import com.velmetia.obf.emf.ObjectAdapter;

/**
 * Supplies a new, empty LinkStore as the object this adapter holds.
 */
public class LinkStoreAdapter extends ObjectAdapter<LinkStore> {

	protected LinkStore newLinkStore(){
		return new LinkStore();
	}
	
	@Override
	protected Class<LinkStore> getInstanceClass(){
		return LinkStore.class;
	}
	
	@Override
	protected Object createObject(){
		return newLinkStore();
	}
	
}
