/*
 * Attaches to a resource set as an EMF adapter and presents the set's loaded resources as
 * workbench saveables. getSaveables snapshots the resource list and adapts each resource to a
 * Saveable under the lifecycle listener key. notifyChanged maps add, set and remove notifications
 * on the set to postOpen, preClose and postClose calls on that same listener. The nested Factory
 * creates these adapters for resource sets, taking the key from the adaptation type.
 */
package com.velmetia.obf.saveables;

import com.velmetia.obf.editor.ResourceSaveable;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.Saveable;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.util.AdapterUtil;

public class ResourceSetSaveablesAdapter	implements Adapter, ISaveablesSource {
	/**
	 * Shared empty result for every case where no resource yields a saveable.
	 */
	private static final Saveable[] EMPTY_SAVEABLES = new Saveable[0];
	/**
	 * Holds the first Factory constructed, whether through getFactory, directly, or as a subclass.
	 */
	private static Factory			factory;
	private final ResourceSet		 resourceSet;
	/**
	 * Key for the per-resource saveable adapters and receiver of lifecycle events. It is never
	 * null, because the constructor falls back to the default listener.
	 */
	protected final ResourceSaveable.SaveablesLifecycleListener listener;

	public static Factory getFactory() {
		if (factory == null) {
			factory = new Factory();
		}
		return factory;
	}

	/**
	 * Looks up by ISaveablesSource.class, which isAdapterForType matches only for adapters built
	 * with the default listener, so adapters with a custom key are not found here.
	 */
	public static ResourceSetSaveablesAdapter findAdapter(ResourceSet resourceSet) {
		return (ResourceSetSaveablesAdapter)EcoreUtil.getAdapter(resourceSet
			.eAdapters(), ISaveablesSource.class);
	}

	ResourceSetSaveablesAdapter(ResourceSaveable.SaveablesLifecycleListener key, ResourceSet rs) {
		listener = key != null ? key : ResourceSaveable.getDefaultLifecycleListener();
		resourceSet = rs;
	}

	protected void addSaveables(final Saveable[] saves) {
		listener.postOpen(this, saves);
	}

	/**
	 * The prompt flag is passed to preClose. handleNotification ignores the returned
	 * answer.
	 */
	protected boolean addSaveablesPrompted(final Saveable[] saves, boolean prompt) {
		return listener.preClose(this, saves, prompt);
	}

	/**
	 * removeSaveables and closeSaveables both send postClose to the listener.
	 */
	protected void removeSaveables(final Saveable[] saves) {
		listener.postClose(this, saves);
	}

	protected void closeSaveables(final Saveable[] saves) {
		listener.postClose(this, saves);
	}

	public Saveable[] getSaveables() {
		List<Resource> resources;
		try {
			// Copies the list so toSaveables iterates a snapshot. If the list changes during the
			// copy, it retries once, then logs and returns an empty array.
			resources =  new ArrayList<>(resourceSet.getResources());
		} catch (ConcurrentModificationException e) {
			// try again, once
			try {
				resources =  new ArrayList<>(resourceSet.getResources());
			} catch (ConcurrentModificationException e2) {
				UmlLabLogger.getInstance().log("Unable to collect saveable models", e, new Object[0]);
				return new Saveable[0];
			}
		}
		return toSaveables(resources);
	}

	/**
	 * Keeps resource order and drops resources with no saveable, e.g. three resources with one
	 * unloaded give a two-element array.
	 */
	private Saveable[] toSaveables(List<Resource> resources) {
		if (resources.size() == 0) {
			return EMPTY_SAVEABLES;
		}
		List<Saveable> result = new ArrayList<>(resources.size());
		for (Resource next : resources) {
			Saveable nextSaveable = getSaveable(next);
			if (nextSaveable != null) {
				result.add(nextSaveable);
			}
		}
		return result.isEmpty() ? EMPTY_SAVEABLES : result.toArray(new Saveable[result
			.size()]);
	}

	protected Saveable getSaveable(Resource resource) {
		// Adaptation under the listener happens even for an unloaded resource; only the returned
		// value depends on isLoaded.
		Saveable saveable = AdapterUtil.adapt(resource, listener, Saveable.class);
		return resource.isLoaded() ? saveable : null;
	}

	/**
	 * Returns null rather than an empty array.
	 */
	public Saveable[] getActiveSaveables() {
		return null;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// Touch notifications and notifications from any notifier other than this set are ignored.
		if (!notification.isTouch() && notification.getNotifier() == resourceSet) {
			if (!isNotificationSuppressed()) {
				handleNotification(notification);
			}
		}
	}

	private boolean isNotificationSuppressed() {
		return false;
	}

	private void handleNotification(Notification notification) {
		switch (notification.getEventType()) {
		// Bulk additions go to postOpen in one call, possibly with an empty array when none yields
		// a saveable.
		case Notification.ADD_MANY :
			addSaveables(toSaveables((List<Resource>)notification.getNewValue()));
			break;
		// SET swaps one resource for another, so the old one is handled like REMOVE and then falls
		// through to ADD for the new one. REMOVE breaks before that point.
		case Notification.SET :
		case Notification.REMOVE :
			final Resource removed = (Resource)notification.getOldValue();
			// Only a loaded removed resource is offered to preClose and then closed.
			if (removed != null && removed.isLoaded()) {
				Saveable saveable = getSaveable(removed);
				if (saveable != null) {
					Saveable[] saves = new Saveable[]{saveable};
					addSaveablesPrompted(saves, !isSilent());
					removeSaveables(saves);
				}
			}
			if (notification.getEventType() == Notification.REMOVE) {
				break;
			}
		case Notification.ADD :
			final Resource added = (Resource)notification.getNewValue();
			// A resource is added before it loads: getSaveable attaches its saveable all the same,
			// which reports the loading, and answers one only for a loaded resource.
			if (added != null) {
				Saveable saveable = getSaveable(added);
				if (saveable != null) {
					Saveable[] saves = new Saveable[]{saveable};
					addSaveables(saves);
				}
			}
			break;
		case Notification.REMOVE_MANY :
			{
				// Removed resources are offered to preClose together, then closed together. Those
				// without a saveable were already dropped by toSaveables.
				final List<Resource> removedResources = (List<Resource>)notification
					.getOldValue();
				final boolean silent = isSilent();
				final Saveable[] removedSaveables = toSaveables(removedResources);
				addSaveablesPrompted(removedSaveables, !silent);
				removeSaveables(removedSaveables);
			}
		default :
			break;
		}
	}

	private boolean isSilent() {
		return false;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public ResourceSet getRootResourceSet() {
		return resourceSet;
	}

	/**
	 * Accepts only its own resource set or null. The target is fixed at construction, so nothing
	 * is stored.
	 */
	public void setTarget(Notifier newTarget) {
		if (newTarget != null && newTarget != resourceSet) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Matches the listener key itself, or ISaveablesSource.class when the key is the default
	 * listener. EcoreUtil relies on this to find an existing adapter for a given key.
	 */
	public boolean isAdapterForType(Object type) {
		boolean result = false;
		if (type == listener) {
			result = true;
		} else if (type == ISaveablesSource.class
			&& listener == ResourceSaveable.getDefaultLifecycleListener()) {
			result = true;
		}
		return result;
	}

	/**
	 * Detaches from the set first, then disposes the per-resource ResourceSaveable adapters
	 * registered under the same listener key.
	 */
	public void dispose() {
		resourceSet.eAdapters().remove(this);
		for (Iterator<Resource> iter = resourceSet.getResources().iterator(); iter
			.hasNext();) {
			Resource resource = iter.next();
			final Adapter existing = EcoreUtil.getExistingAdapter(resource,
				listener);
			if (existing != null && existing instanceof ResourceSaveable) {
				((ResourceSaveable)existing).dispose();
			}
		}
	}

	/**
	 * Reports the resource set as target, consistent with setTarget.
	 */
	public Notifier getTarget() {
		return getRootResourceSet();
	}

	/**
	 * Serves both EMF adaptation and the platform adapter manager, advertising only
	 * ISaveablesSource.
	 */
	public static class Factory extends AdapterFactoryImpl	implements IAdapterFactory {
		private static final Class<?>[] ADAPTER_TYPES = {ISaveablesSource.class};

		public Factory() {
			if (factory == null) {
				factory = this;
			}
		}

		/**
		 * Answers for ISaveablesSource.class and for any lifecycle listener used as a key, so one
		 * adapter per listener can exist on a set.
		 */
		public boolean isFactoryForType(Object type) {
			return type == ISaveablesSource.class
				|| type instanceof ResourceSaveable.SaveablesLifecycleListener;
		}

		@Override
		public Adapter adapt(Notifier target, Object type) {
			return super.adapt(target, type);
		}

		@Override
		protected Object resolve(Object object, Object type) {
			// Returning null means non-notifier objects are never adapted, not even to themselves.
			return null;
		}

		@Override
		protected Adapter createAdapter(Notifier target, Object data) {
			if (target instanceof ResourceSet) {
				ResourceSaveable.SaveablesLifecycleListener key = null;
				if (data instanceof ResourceSaveable.SaveablesLifecycleListener) {
					key = (ResourceSaveable.SaveablesLifecycleListener)data;
				}

				return createSaveablesAdapter(key, (ResourceSet)target);
			}
			return null;
		}

		/**
		 * Hook that subclasses override to return their own adapter type.
		 */
		protected ResourceSetSaveablesAdapter createSaveablesAdapter(ResourceSaveable.SaveablesLifecycleListener key, ResourceSet rset) {
			return new ResourceSetSaveablesAdapter(key, rset);
		}

		@Override
		protected Adapter createAdapter(Notifier target) {
			return this.createAdapter(target, null);
		}

		@Override
		public Object getAdapter(Object adaptableObject, Class adapterType) {
			return adapt(adaptableObject, adapterType);
		}
		public Class[] getAdapterList() {
			return ADAPTER_TYPES;
		}
	}


}
