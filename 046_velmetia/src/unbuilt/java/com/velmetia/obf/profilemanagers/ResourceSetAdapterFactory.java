/*
 * Delivers resource-set and resource change events to ResourceSetListener objects by attaching one
 * ListenerAdapter per target: a ResourceSet gets a ResourceSetAdapter and a Resource gets a
 * ResourceAdapter, chosen in createAdapterOf from the target's class. Each adapter keeps its own
 * identity-based listener list and turns EMF notifications into callbacks. A resource adapter
 * reports load, unload, modified-flag and time-stamp changes to its own listeners, then repeats
 * them on the containing set's adapter when that adapter has listeners. Adding the first listener
 * to a set attaches resource adapters to the resources already in it, so this bubbling can reach
 * the set.
 */
package com.velmetia.obf.profilemanagers;

import com.velmetia.obf.problem.CollectionChangeAdapter;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ResourceSetAdapterFactory
	extends AdapterFactoryImpl
{
	/**
	 * Returns the first adapter factory registered on the set whose isFactoryForType accepts
	 * ListenerAdapter.class, cast to this class, or null when none does.
	 */
	public static ResourceSetAdapterFactory getFactory(ResourceSet resourceSet) {
		return (ResourceSetAdapterFactory) EcoreUtil.getAdapterFactory(resourceSet.getAdapterFactories(), ResourceSetAdapterFactory.ListenerAdapter.class);
	}	
	
	public static ResourceSetAdapterFactory getOrCreateFactory(ResourceSet resourceSet) {
		ResourceSetAdapterFactory result = getFactory(resourceSet);
		// Falls back to the shared default instance; that default is not added to the set's
		// factory list here.
		return result != null ? result : getDefault();
	}
	
	private static ResourceSetAdapterFactory defaultInstance;
	
	public static ResourceSetAdapterFactory getDefault() {
		// Created on the first call and returned unchanged on every later call.
		if (defaultInstance == null)
			return defaultInstance = new ResourceSetAdapterFactory();
		return defaultInstance;
	}
	
	/**
	 * Adds the specified listener for the specified resource
	 * @param resource A resource to register a listener for
	 * @param listener A listener
	 * 
	 * @see ResourceSetListener
	 * @see #removeResourceListener(Resource, ResourceSetListener)
	 */
	public void addResourceListener(Resource resource, ResourceSetListener listener) {
		// Reuses the adapter already on the resource or creates and attaches a ResourceAdapter, so
		// repeated calls share one listener list.
		getOrAdapt(resource, ListenerAdapter.class).addListener(listener);
	}
	
	/**
	 * Removes the specified listener from the specified resource
	 * @param resource A resource to de-register a listener for
	 * @param listener A listener
	 * 
	 * @see ResourceSetListener
	 * @see #addResourceListener(Resource, ResourceSetListener)
	 */
	public void removeResourceListener(Resource resource, ResourceSetListener listener) {
		// Only looks up; it never creates an adapter, and an adapter left with no listeners stays
		// attached.
		ResourceSetAdapterFactory.ListenerAdapter adapter = getExistingAdapter(resource, ListenerAdapter.class);
		if (adapter != null) 
			adapter.removeListener(listener);
	}
	
	/**
	 * Adds the specified listener for the specified resource set
	 * @param resourceSet A resource set to register a listener for
	 * @param listener A listener
	 * 
	 * @see ResourceSetListener
	 * @see #removeResourceSetListener(ResourceSet, ResourceSetListener)
	 */
	public void addResourceSetListener(ResourceSet resourceSet, ResourceSetListener listener) {
		// For a set, the first listener added makes ResourceSetAdapter attach adapters to the
		// resources already in it.
		getOrAdapt(resourceSet, ListenerAdapter.class).addListener(listener);
	}
	
	/**
	 * Removes the specified listener from the specified resource set
	 * @param resourceSet A resource set to de-register a listener for
	 * @param listener A listener
	 * 
	 * @see ResourceSetListener
	 * @see #addResourceSetListener(ResourceSet, ResourceSetListener)
	 */
	public void removeResourceSetListener(ResourceSet resourceSet, ResourceSetListener listener) {
		ResourceSetAdapterFactory.ListenerAdapter adapter = getExistingAdapter(resourceSet, ListenerAdapter.class);
		if (adapter != null) 
			adapter.removeListener(listener);
	}
	
	public static interface ListenerAdapter 
		extends Adapter 
	{
		void addListener(ResourceSetListener listener);
		
		void removeListener(ResourceSetListener listener);
	}
	
	public static interface ResourceSetListener {
		
		void onResourceAddedToSet(ResourceSet resourceSet, Resource resource);
		
		void onResourceRemovedFromSet(ResourceSet resourceSet, Resource resource);
		
		void onResourceLoaded(Resource resource);
		
		void onResourceUnloaded(Resource resource);
		
		/**
		 * startTime and endTime carry the old and new time stamps: a stamp going from 1000 to 2500
		 * arrives as (resource, 1000, 2500).
		 */
		void onResourceModified(Resource resource, long startTime, long endTime);
		
		/**
		 * flagSet is the new value of the resource's modified flag.
		 */
		void onResourceFlagChanged(Resource resource, boolean flagSet);
	}
	
	protected static class ListenerAdapterImpl 
		extends CollectionChangeAdapter
		implements ListenerAdapter 
	{
		/**
		 * Created on the first add; null and empty both count as no listeners. IDENTITY compares
		 * with ==, so adding the same listener object twice keeps a single entry.
		 */
		private ListenerList listeners;
		
		@Override
		public boolean isAdapterForType(Object type) {
			// Only ListenerAdapter.class matches, so EcoreUtil.getExistingAdapter finds these
			// adapters only when asked with that key.
			if (type == ListenerAdapter.class) {
				return true;
			}
			return false;
		}
		
		protected boolean hasListeners() {
			return listeners != null && !listeners.isEmpty();
		}
		
		@Override
		public void addListener(ResourceSetListener listener) {
			if (listeners == null)
				listeners = new ListenerList(ListenerList.IDENTITY);
			
			listeners.add(listener);
		}
		
		@Override
		public void removeListener(ResourceSetListener listener) {
			if (listeners != null)
				listeners.remove(listener);
		}
		
		protected void fireResourceSetAdded(ResourceSet resourceSet, Resource resource) {
			if (listeners == null)
				return;
			// getListeners hands back an array snapshot, so a listener may add or remove listeners
			// during the loop without disturbing it.
			for (Object l : listeners.getListeners()) {
				((ResourceSetListener) l).onResourceAddedToSet(resourceSet, resource);
			}
		}
			
		protected void fireResourceSetRemoved(ResourceSet resourceSet, Resource resource) {
			if (listeners == null)
				return;
			for (Object l : listeners.getListeners()) {
				((ResourceSetListener) l).onResourceRemovedFromSet(resourceSet, resource);
			}
		}
		
		protected void fireResourceLoaded(Resource resource) {
			if (listeners == null)
				return;
			for (Object l : listeners.getListeners()) {
				((ResourceSetListener) l).onResourceLoaded(resource);
			}
		}
		
		protected void fireResourceUnloaded(Resource resource) {
			if (listeners == null)
				return;
			for (Object l : listeners.getListeners()) {
				((ResourceSetListener) l).onResourceUnloaded(resource);
			}
		}
		
		protected void fireResourceModified(Resource resource, long startTime, long endTime) {
			if (listeners == null)
				return;
			for (Object l : listeners.getListeners()) {
				((ResourceSetListener) l).onResourceModified(resource, startTime, endTime);
			}
		}
		
		protected void fireResourceFlagChanged(Resource resource, boolean flagSet) {
			if (listeners == null)
				return;
			for (Object l : listeners.getListeners()) {
				((ResourceSetListener) l).onResourceFlagChanged(resource, flagSet);
			}
		}
	}
	
	private class ResourceSetAdapter
		extends ListenerAdapterImpl
	{
		@Override
		public void addListener(ResourceSetListener listener) {
			// hasListeners is checked before the super call adds the listener, so resources are
			// adapted only on the step from zero listeners to one.
			if (!hasListeners()) {
				loadResources();
			}
			super.addListener(listener);
		}
		
		// attaches a resource adapter to every resource already in the set
		protected void loadResources() {
			// The target is the resource set this adapter was attached to by the factory.
			ResourceSet set = (ResourceSet) getTarget();
			for (Resource r : set.getResources()) {
				// Goes through the enclosing factory; a resource that already carries an adapter
				// keeps it.
				getOrAdapt(r, ListenerAdapter.class);
			}
		}
		
		@Override
		public void notifyChanged(Notification msg) {
			// Skips everything while nobody listens, touch notifications, and every feature but
			// the resources list; that list's changes go to the base class, whose valueAdded and
			// valueRemoved hooks are overridden below.
			if (hasListeners() && !msg.isTouch()) {
				switch (msg.getFeatureID(null)) {
				case ResourceSet.RESOURCE_SET__RESOURCES:
					super.notifyChanged(msg);
				}
			}
		}
		
		@Override
		protected void valueRemoved(Notification msg, Object oldValue) {
			fireResourceSetRemoved((ResourceSet) msg.getNotifier(), (Resource) oldValue);
		}
		
		@Override
		protected void valueAdded(Notification msg, Object newValue) {
			fireResourceSetAdded((ResourceSet) msg.getNotifier(), (Resource) newValue);
		}
	}
	
	private class ResourceAdapter 
		extends ListenerAdapterImpl 
	{
		@Override
		public void notifyChanged(Notification msg) {
			if (!msg.isTouch()) {
				// Only SET and UNSET are handled; other event types are dropped here.
				if ((msg.getEventType() == Notification.SET || msg.getEventType() == Notification.UNSET)) {
					if (shouldNotify(msg)) {
						Resource resource = (Resource)msg.getNotifier();
						switch (msg.getFeatureID(null)) {
						case Resource.RESOURCE__RESOURCE_SET:
							// the resource left its old set and/or joined a new one
							if (msg.getOldValue() != null)
								fireResourceSetRemoved((ResourceSet)msg.getOldValue(), resource);
							// Moving a resource from set A to set B fires removed for A and then
							// added for B; these go only to this resource's own listeners, since
							// the two fire methods are not overridden to bubble.
							if (msg.getNewValue() != null)
								fireResourceSetAdded((ResourceSet)msg.getNewValue(), resource);
							break;
						case Resource.RESOURCE__IS_MODIFIED:
							fireResourceFlagChanged(resource, msg.getNewBooleanValue());
							break;
						case Resource.RESOURCE__IS_LOADED:
							// true means the resource has been loaded, false that it was unloaded.
							if (msg.getNewBooleanValue()) 
								fireResourceLoaded(resource);
							else 
								fireResourceUnloaded(resource);
							break;
						case Resource.RESOURCE__TIME_STAMP:
							fireResourceModified(resource, msg.getOldLongValue(), msg.getNewLongValue());
							break;
						default:
							//other features are ignored
							break;
						}
					}
				}
			}
		}
	
		//simply bubble loaded/unloaded notifications to the resource set level.
		@Override
		protected void fireResourceLoaded(final Resource resource) {
			super.fireResourceLoaded(resource);
			// The set's listeners are reached only when the resource is currently in a set whose
			// adapter has listeners.
			final ListenerAdapterImpl adapter = findParentAdapter(resource);
			if (adapter != null) {
				adapter.fireResourceLoaded(resource);
			}
		}
		
		private ListenerAdapterImpl findParentAdapter(final Resource resource) {
			final ResourceSet resourceSet = resource.getResourceSet();
			if (resourceSet != null) {
				final ListenerAdapterImpl adapter = (ListenerAdapterImpl)
					getExistingAdapter(resourceSet, ListenerAdapter.class);
				// A set adapter without listeners is skipped, so nothing is forwarded to it.
				if (adapter != null && adapter.hasListeners()) 
					return adapter;
			}
			return null;
		}
		
		//simply bubble flag/modified notifications to the resource set level.
		@Override
		protected void fireResourceFlagChanged(final Resource resource, final boolean flagSet) {
			super.fireResourceFlagChanged(resource, flagSet);
			final ListenerAdapterImpl adapter = findParentAdapter(resource);
			if (adapter != null) {
				adapter.fireResourceFlagChanged(resource, flagSet);
			}
		}
		
		//simply bubble modified notifications to the resource set level.
		@Override
		protected void fireResourceModified(final Resource resource, long startTime, long endTime) {
			super.fireResourceModified(resource, startTime, endTime);
			final ListenerAdapterImpl adapter = findParentAdapter(resource);
			if (adapter != null) {
				adapter.fireResourceModified(resource, startTime, endTime);
			}
		}
		
		//simply bubble loaded/unloaded notifications to the resource set level.
		@Override
		protected void fireResourceUnloaded(final Resource resource) {
			super.fireResourceUnloaded(resource);
			final ListenerAdapterImpl adapter = findParentAdapter(resource);
			if (adapter != null) {
				adapter.fireResourceUnloaded(resource);
			}
		}
	
		private boolean shouldNotify(Notification msg) {
			if (!hasListeners()) {
				//only care if parents care
				if (msg.getFeatureID(null) == Resource.RESOURCE__RESOURCE_SET) {
					// Set-membership changes never bubble, so without listeners of its own there
					// is nobody to tell.
					return false;
				}
				else {
					Resource r = (Resource) msg.getNotifier();
					// Other features are kept only when the resource sits in a set, where
					// findParentAdapter may forward them.
					if (r != null && r.getResourceSet() != null)
						return true;
					return false;
				}
			}
			// With listeners of its own, every handled change is passed on.
			return true;
		}
	}

	@Override
	public boolean isFactoryForType(Object type) {
		// getFactory relies on this check to pick the factory out of a set's adapter factories.
		return type == ListenerAdapter.class;
	}

	@Override
	public Adapter adapt(Notifier target, Object type) {
		// Routes EMF adapt calls through getOrAdapt so an existing adapter is reused before a new
		// one is made.
		return getOrAdapt(target, type);
	}
	
	public ListenerAdapter getOrAdapt(Notifier target, Object type) {
		ListenerAdapter result = getExistingAdapter(target, type);
		if (result != null) 
			return result;
		// AdapterFactoryImpl.adaptNew calls createAdapter(target, type) and adds a non-null result
		// to the target's eAdapters, which sets its target.
		return (ListenerAdapter) adaptNew(target, type);
	}
	
	public ListenerAdapter getExistingAdapter(Notifier target, Object type) {
		return (ListenerAdapter) EcoreUtil.getExistingAdapter(target, type);
	}
	
	public ListenerAdapter getExistingAdapterFor(Notifier target) {
		return getExistingAdapter(target, getAdapterKey(target));
	}
	
	@Override
	protected Adapter createAdapter(Notifier target, Object type) {
		return createAdapterOf(target, type);
	}
	
	@Override
	protected Adapter createAdapter(Notifier target) {
		// Uses the key derived from the target's class, giving the same adapter as passing
		// ListenerAdapter.class.
		return createAdapterFor(target);
	}
	
	protected ListenerAdapter createAdapterFor(Notifier target) {
		return createAdapterOf(target, getAdapterKey(target));
	}
	
	protected Object getAdapterKey(Notifier target) {
		// Any notifier that is not a ResourceSet maps to Resource.class, so createAdapterOf will
		// cast it to Resource.
		return target instanceof ResourceSet ?
				ResourceSet.class :
				Resource.class;
	}
	
	protected ListenerAdapter createAdapterOf(Notifier target, Object type) {
		if (type == ListenerAdapter.class)
			type = getAdapterKey(target);
		if (type == ResourceSet.class)
			return createResourceSetAdapter((ResourceSet)target);
		else if (type == Resource.class)
			return createResourceAdapter((Resource)target);
		// Any other type key yields null, and then no adapter is attached.
		return null;
	}
	
	protected ListenerAdapter createResourceAdapter(Resource target) {
		// ResourceAdapter is a non-static inner class, so its parent-adapter lookups go through
		// this factory.
		return new ResourceAdapter();
	}

	protected ListenerAdapter createResourceSetAdapter(ResourceSet target) {
		return new ResourceSetAdapter();
	}
}
