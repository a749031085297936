/*
 * Produces LinkStoreAdapter instances for EMF notifiers and answers only for the LinkStore type.
 * Both adapt methods go through EMF's base adapt, which reuses an adapter already on the target or
 * creates one with createAdapter, and then cast the result.
 */
package com.velmetia.obf.linking;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

public class LinkStoreAdapterFactory extends AdapterFactoryImpl{
	
	public LinkStoreAdapter adaptToStore(Notifier target,Object type){
		return (LinkStoreAdapter)super.adapt(target,type);
	}

	@Override
	protected Adapter createAdapter(Notifier notifier) {
		return new LinkStoreAdapter();
	}

	// only link stores are supported
	@Override
	public boolean isFactoryForType(Object type) {
		return type==LinkStore.class?true:false;
	}
	
	@Override
	public Adapter adapt(Notifier target,Object type){
		return adaptToStore(target,type);
	}

}
