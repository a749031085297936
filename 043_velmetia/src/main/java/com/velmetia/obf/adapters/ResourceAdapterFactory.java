/*
 * Lets callers listen on resources and resource sets for membership changes, loading and
 * unloading, time stamp changes and modified-flag changes. Listeners live in adapters attached to
 * the notifier: a resource gets a ResourceNotifier and a set gets a ResourceSetNotifier, both
 * found under the ListenerAdapter key. A resource notifier tells its own listeners first. It then
 * forwards load, unload, time stamp and modified events to its set's adapter, if that adapter has
 * listeners. A set notifier reports resources being added and removed. On its first listener, it
 * also adapts the resources already in the set.
 */
package com.velmetia.obf.adapters;

import com.velmetia.emf.util.NotificationHandlerAdapter;

import java.util.Iterator;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ResourceAdapterFactory extends AdapterFactoryImpl {
	
	/**
	 * Created on first request and reused for any resource set that has no registered factory of
	 * its own.
	 */
	private static ResourceAdapterFactory sharedInstance;
	
	/**
	 * Searches the set's registered adapter factories for one that reports itself as a factory for
	 * ListenerAdapter, and returns null if there is none.
	 */
	public static ResourceAdapterFactory findAdapterFactory(ResourceSet resourceSet) {
		return
			(ResourceAdapterFactory)EcoreUtil.getAdapterFactory(resourceSet.getAdapterFactories(), ListenerAdapter.class);
	}
	
	public static ResourceAdapterFactory getOrCreateAdapterFactory(ResourceSet resourceSet) {
		ResourceAdapterFactory result = findAdapterFactory(resourceSet);
		// The shared fallback is returned without being registered on the set.
		return result != null? result : getSharedInstance();
	}
	
	public static ResourceAdapterFactory getSharedInstance() {
		if(sharedInstance == null) {
			sharedInstance = new ResourceAdapterFactory();
		}
		
		return sharedInstance;
	}
	
	public static interface ResourceListener {

		void resourceSetAdded(ResourceSet resourceSet, Resource resource);
		
		void resourceSetRemoved(ResourceSet resourceSet, Resource resource);

		void resourceLoaded(Resource resource);

		void resourceUnloaded(Resource resource);

		void timeStampChanged(Resource resource, long oldTimeStamp, long newTimeStamp);

		void modifiedChanged(Resource resource, boolean newModified);
		
	}
	
	public void addListener(Resource resource, ResourceListener l) {
		// The adapter is created and attached on first use, so adding a listener is what starts
		// the observation of the resource.
		getOrCreateAdapter(resource, ListenerAdapter.class).addListener(l);
	}

	public void removeListener(Resource resource, ResourceListener l) {
		// Only an existing adapter is looked up, so removing a listener from an unobserved
		// resource attaches nothing.
		ListenerAdapter a = getExistingAdapter(resource, ListenerAdapter.class);
		if(a != null) {
			a.removeListener(l);
		}
	}
	
	public void addListener(ResourceSet resourceSet, ResourceListener l) {
		getOrCreateAdapter(resourceSet, ListenerAdapter.class).addListener(l);
	}

	public void removeListener(ResourceSet resourceSet, ResourceListener l) {
		ListenerAdapter a = getExistingAdapter(resourceSet, ListenerAdapter.class);
		if(a != null) {
			a.removeListener(l);
		}
	}
	
	public interface ListenerAdapter extends Adapter {

		void addListener(ResourceListener l);
		
		void removeListener(ResourceListener l);
		
	}
	
	protected static class ListenerAdapterBase extends NotificationHandlerAdapter implements ListenerAdapter {
		
		/**
		 * Created lazily. With identity comparison, adding the same listener twice keeps a single
		 * entry, while equal but distinct listeners are both kept.
		 */
		private ListenerList listeners;
	
		public ListenerAdapterBase() {
			super();
		}

		public boolean isAdapterForType(Object type) {
			// These adapters are found by existing-adapter lookups only under the ListenerAdapter
			// key.
			return type == ListenerAdapter.class;
		}
		
		/**
		 * Also serves as the on and off switch, because the notifiers ignore events while there
		 * are no listeners.
		 */
		protected boolean isNotificationRequired() {
			return listeners != null && !listeners.isEmpty();
		}

		public void addListener(ResourceListener l) {
			if(listeners == null) {
				listeners = new ListenerList(ListenerList.IDENTITY);
			}
			
			listeners.add(l);
		}

		public void removeListener(ResourceListener l) {
			if(listeners != null) {
				listeners.remove(l);
			}
		}
		
		protected void notifyResourceSetAdded(ResourceSet source, Resource target) {
			// The listener array is copied before the loop, so a listener may add or remove
			// listeners during its callback without disturbing the iteration.
			Object[] ls = listeners != null ? listeners.getListeners() : new Object[0];
			for(int i = 0; i < ls.length; i++) {
				((ResourceListener) ls[i]).resourceSetAdded(source, target);
			}
		}
		
		protected void notifyResourceSetRemoved(ResourceSet source, Resource target) {
			Object[] ls = listeners != null ? listeners.getListeners() : new Object[0];
			for(int i = 0; i < ls.length; i++) {
				((ResourceListener) ls[i]).resourceSetRemoved(source, target);
			}
		}
		
		protected void notifyResourceLoaded(Resource source) {
			Object[] ls = listeners != null ? listeners.getListeners() : new Object[0];
			for(int i = 0; i < ls.length; i++) {
				((ResourceListener) ls[i]).resourceLoaded(source);
			}
		}

		protected void notifyResourceUnloaded(Resource source) {
			Object[] ls = listeners != null ? listeners.getListeners() : new Object[0];
			for(int i = 0; i < ls.length; i++) {
				((ResourceListener) ls[i]).resourceUnloaded(source);
			}
		}
		
		protected void notifyTimeStampChanged(Resource source, long oldTimeStamp, long newTimeStamp) {
			Object[] ls = listeners != null ? listeners.getListeners() : new Object[0];
			for(int i = 0; i < ls.length; i++) {
				((ResourceListener) ls[i]).timeStampChanged(source, oldTimeStamp, newTimeStamp);
			}
		}

		protected void notifyModifiedChanged(Resource source, boolean newModified) {
			Object[] ls = listeners != null ? listeners.getListeners() : new Object[0];
			for(int i = 0; i < ls.length; i++) {
				((ResourceListener) ls[i]).modifiedChanged(source, newModified);
			}
		}

	}
	
	private class ResourceSetNotifier extends ListenerAdapterBase {
		
		@Override
		public void addListener(ResourceListener l) {
			// The set's current resources are adapted only when the set had no listeners before.
			// Their notifiers can then forward load and change events up to this adapter.
			if(!isNotificationRequired()) {
				adaptResources();
			}
		
			super.addListener(l);
		}
		
		protected void adaptResources() {
			for(Iterator<?> i = ((ResourceSet) getTarget()).getResources().iterator(); i.hasNext();) {
				Resource r = (Resource) i.next();
				// getOrCreateAdapter leaves unchanged any resource that already has a notifier.
				ResourceAdapterFactory.this.getOrCreateAdapter(r, ListenerAdapter.class);
			}
		}

		@Override
		public void notifyChanged(Notification notification) {
			if(isNotificationRequired()
					&& !notification.isTouch()) {
				// Only changes to the resources list are handed to the superclass handling. Touch
				// events and changes to other features are dropped.
				switch(notification.getFeatureID(null)) {
				case ResourceSet.RESOURCE_SET__RESOURCES:
					super.notifyChanged(notification);
				}
			}
		}

		@Override
		protected void handleRemove(Notification notification, Object oldValue) {
			this.notifyResourceSetRemoved((ResourceSet) notification.getNotifier(), (Resource) oldValue);
		}

		@Override
		protected void handleAdd(Notification notification, Object newValue) {
			this.notifyResourceSetAdded((ResourceSet) notification.getNotifier(), (Resource) newValue);
		}
		
	}
	
	private class ResourceNotifier extends ListenerAdapterBase {

		@Override
		public void notifyChanged(Notification notification) {
			// Only SET and UNSET events count, so ADD and REMOVE events are ignored even on the
			// listed features.
			if(!notification.isTouch()
					&& (notification.getEventType() == Notification.SET || notification.getEventType() == Notification.UNSET)
					&& isRelevant(notification)) {
				Resource res = (Resource) notification.getNotifier();
				
				switch(notification.getFeatureID(null)) {
				case Resource.RESOURCE__RESOURCE_SET:
					// A resource moved between sets is reported as a removal from the old set,
					// followed by an addition to the new set.
					if(notification.getOldValue() != null) {
						notifyResourceSetRemoved((ResourceSet) notification.getOldValue(), res);
					}
					if(notification.getNewValue() != null) {
						notifyResourceSetAdded((ResourceSet) notification.getNewValue(), res);
					}
					break;

				case Resource.RESOURCE__IS_LOADED:
					if(notification.getNewBooleanValue()) {
						notifyResourceLoaded(res);
					} else {
						notifyResourceUnloaded(res);
					}
					break;

				case Resource.RESOURCE__TIME_STAMP:
					notifyTimeStampChanged(res, notification.getOldLongValue(), notification.getNewLongValue());
					break;

				case 3: // modified flag of the resource
					notifyModifiedChanged(res, notification.getNewBooleanValue());
					break;
				}
			}
		}
		
		@Override
		protected void notifyResourceLoaded(Resource source) {
			super.notifyResourceLoaded(source);
			
			// After its own listeners, the set's listeners are also told, but only when the set's
			// adapter has listeners of its own.
			ListenerAdapterBase notifier = getSetNotifier(source);
			if(notifier != null) {
				notifier.notifyResourceLoaded(source);
			}
		}

		private ListenerAdapterBase getSetNotifier(Resource resource) {
			ResourceSet resourceSet = resource.getResourceSet();
			if(resourceSet != null) {
				// The cast relies on the set's ListenerAdapter having been created by this factory
				// as a ListenerAdapterBase.
				ListenerAdapterBase notifier = (ListenerAdapterBase) ResourceAdapterFactory.this.getExistingAdapter(resourceSet, ListenerAdapter.class);
				if(notifier != null && notifier.isNotificationRequired()) {
					return notifier;
				}
			}
			
			return null;
		}
		
		@Override
		protected void notifyModifiedChanged(Resource source, boolean newModified) {
			super.notifyModifiedChanged(source, newModified);
			
			ListenerAdapterBase notifier = getSetNotifier(source);
			if(notifier != null) {
				notifier.notifyModifiedChanged(source, newModified);
			}
		}

		@Override
		protected void notifyTimeStampChanged(Resource source, long oldTimeStamp, long newTimeStamp) {
			super.notifyTimeStampChanged(source, oldTimeStamp, newTimeStamp);
			
			ListenerAdapterBase notifier = getSetNotifier(source);
			if(notifier != null) {
				notifier.notifyTimeStampChanged(source, oldTimeStamp, newTimeStamp);
			}
		}

		@Override
		protected void notifyResourceUnloaded(Resource source) {
			super.notifyResourceUnloaded(source);
			
			ListenerAdapterBase notifier = getSetNotifier(source);
			if(notifier != null) {
				notifier.notifyResourceUnloaded(source);
			}
		}

		/**
		 * With its own listeners, every event counts. Without them, events other than a set change
		 * are still processed while the resource belongs to a set, so they can reach the set's
		 * listeners. A set change on its own is then dropped.
		 */
		private boolean isRelevant(Notification notification) {
			if(isNotificationRequired()) {
				return true;
			} else if(notification.getFeatureID(null) != Resource.RESOURCE__RESOURCE_SET) {
				Resource res = (Resource) notification.getNotifier();
			
				return res != null && res.getResourceSet() != null;
			} else {
				return false;
			}
		}
		
	}
	
	/**
	 * The type is the key handed to isAdapterForType; adaptNew creates the adapter through
	 * createAdapter and adds it to the notifier's adapters.
	 */
	public ListenerAdapter getOrCreateAdapter(Notifier notifier, Object type) {
		ListenerAdapter result = getExistingAdapter(notifier, type);
		return result != null? result : (ListenerAdapter) adaptNew(notifier, type);
	}
	
	public ListenerAdapter getExistingAdapter(Notifier notifier, Object type) {
		return (ListenerAdapter) EcoreUtil.getExistingAdapter(notifier, type);
	}
	
	public ListenerAdapter getDefaultExistingAdapter(Notifier target) {
		return getExistingAdapter(target, getDefaultTypeKey(target));
	}
	
	protected ListenerAdapter createDefaultAdapter(Notifier notifier) {
		return createAdapterForType(notifier, getDefaultTypeKey(notifier));
	}
	
	protected Object getDefaultTypeKey(Notifier notifier) {
		// Any notifier that is not a ResourceSet is treated as a Resource.
		return notifier instanceof ResourceSet? ResourceSet.class : Resource.class;
	}

	protected ListenerAdapter createAdapterForType(Notifier notifier, Object type) {
		// The ListenerAdapter key is turned into the concrete kind according to the notifier's
		// type; for example, a ResourceSet yields a ResourceSetNotifier. Any other key yields
		// null.
		if(type == ListenerAdapter.class) {
			type = getDefaultTypeKey(notifier);
		}
		
		return
			type == ResourceSet.class?
				createResourceSetAdapter((ResourceSet) notifier) :
				type == Resource.class?
					createResourceAdapter((Resource) notifier) :
					null;
	}
	
	protected ListenerAdapter createResourceAdapter(Resource notifier) {
		// The notifier argument is not used here; the adapter's target is set when the adapter is
		// added to the notifier's adapters.
		return new ResourceNotifier();
	}

	protected ListenerAdapter createResourceSetAdapter(ResourceSet notifier) {
		return new ResourceSetNotifier();
	}

	@Override
	protected Adapter createAdapter(Notifier target, Object type) {
		return createAdapterForType(target, type);
	}

	@Override
	protected Adapter createAdapter(Notifier target) {
		return createDefaultAdapter(target);
	}

	@Override
	public Adapter adapt(Notifier target, Object type) {
		// Every adapt call goes through getOrCreateAdapter, so repeated calls for the same
		// notifier and key return the adapter that is already attached.
		return getOrCreateAdapter(target, type);
	}

}
