package com.velmetia.diagram.ui;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.transaction.DemultiplexingListener;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * An adapter class that notifies its subclasses when its target elements change.
 * <p>
 * It does not extend EContentAdapter, so the clients need to attach its instances to objects they are interested in, and detach them in order to avoid memory
 * leaks.
 * </p>
 */
public abstract class NotifyingAdapter extends AdapterImpl
{

	/**
	 * Aggregated pre-commit listener that forwards every notification of a transaction to the
	 * NotifyingAdapters attached to the changed notifier.
	 */
	private static class NotificationDemultiplexer extends DemultiplexingListener
	{

		@Override
		public boolean isPostcommitOnly()
		{
			return false;
		}

		@Override
		public boolean isAggregatePrecommitListener()
		{
			return true;
		}

		@Override
		public Command transactionAboutToCommit(ResourceSetChangeEvent event)
			throws RollbackException
		{
			TransactionalEditingDomain domain = event.getEditingDomain();
			List<Notification> eventsList = event.getNotifications();
			for (Notification notification : eventsList)
			{
				handleNotification(domain, notification);
			}
			// Returning null adds no trigger command to the transaction.
			return null;
		}

		protected void handleNotification(TransactionalEditingDomain domain, Notification notification)
		{
			Object source = notification.getNotifier();
			if (!(source instanceof Notifier))
			{
				return;
			}

			Notifier notifier = (Notifier) source;

			EList<Adapter> adaptersList = notifier.eAdapters();
			// Iterates over a copy, because dispatching can detach adapters and so change
			// eAdapters() during the loop.
			Adapter[] adapters = adaptersList.toArray(new Adapter[adaptersList.size()]);
			for (int i = 0; i < adapters.length; ++i)
			{
				Adapter adapter = adapters[i];

				if (!(adapter instanceof NotifyingAdapter))
				{
					continue;
				}

				// Skips adapters that an earlier dispatch in this loop detached from the notifier.
				if (!isAdapterAttached(adaptersList, i, adapter))
				{
					continue;
				}

				NotifyingAdapter contentAdapter = (NotifyingAdapter) adapter;
				contentAdapter.dispatchNotification(notification);
			}
		}

		/**
		 * Checks whether the adapter is still contained in the list, looking first at the given index,
		 * then before it and finally after it.
		 */
		private boolean isAdapterAttached(EList<Adapter> adaptersList, int startIndex, Adapter adapterToRemove)
		{
			// quick check to avoid going over the list (if no adapters were added)
			int listSize = adaptersList.size();
			// Checks the original index first, then earlier slots, which is where removals shift
			// it, then later ones. Comparison is by identity.
			if ((listSize > startIndex) && (adaptersList.get(startIndex) == adapterToRemove))
			{
				return true;
			}

			// search backwards from the start index
			for (int i = Math.min(startIndex, listSize) - 1; (i < listSize) && (i >= 0); --i)
			{
				if (adaptersList.get(i) == adapterToRemove)
				{
					return true;
				}
			}

			// search in the regular order - if new adapters were also added
			for (int i = startIndex + 1; i < listSize; ++i)
			{
				if (adaptersList.get(i) == adapterToRemove)
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * An empty notifier array.
	 */
	static Notifier[] EMPTY_NOTIFIERS = new Notifier[0];

	/**
	 * EObjects this Adapter is attached to
	 */
	private Set<EObject> attachedObjects;

	/**
	 * The dispatched notifications to concrete content adapters.
	 * 
	 * @param notification
	 *            The original notification
	 */
	public abstract void onNotification(final Notification notification);

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public final void notifyChanged(Notification notification)
	{
		dispatchNotification(notification);
	}

	/**
	 * Handles a notification: structural changes detach the adapter and refresh, then the notification
	 * is passed to {@link #onNotification(Notification)} on the display thread.
	 */
	final void dispatchNotification(final Notification notification)
	{
		try {
			// Touch notifications change nothing and are dropped before any refresh.
			if (notification.isTouch())
            {
                return;
            }
			// Keeps the attached set in sync when the adapter is removed from an object by any
			// code, not only by detachFrom.
			if (notification.getEventType() == Notification.REMOVING_ADAPTER)
            {
                getAttachedObjects().remove(notification.getNotifier());
                return;
            }
			switch (notification.getEventType())
			{
                case Notification.SET:
                    // Setting a reference can change which objects should be watched, so
                    // attachments are rebuilt. Attribute changes keep them.
                    if (notification.getFeature() instanceof EReference)
                    {
                        resetAndRefresh();
                    }
                    break;
                case Notification.ADD:
                case Notification.REMOVE:
                case Notification.ADD_MANY:
                case Notification.REMOVE_MANY:
                    resetAndRefresh();
                    break;
            }
			
			// Runs after any refresh, so the subclass already sees the new attachments. syncExec
			// blocks until onNotification returns on the display thread.
			DisplayUtil.getStandardDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					onNotification(notification);
				}
			});
			
		} catch (Exception e) {
			UmlLabLogger.getInstance().log(EditorMessages.ModelListener_0, e, new Object[0]);
		}
	}

	/**
	 * Detaches first so that refresh() re-attaches from an empty set.
	 */
	private final void resetAndRefresh()
	{
		detachAll();
		refresh();
	}

	/**
	 * Called after this adapter has been detached from all objects.
	 */
	public abstract void refresh();

	/**
	 * Attaches this Adapter to an EObject's eAdapters() list.
	 * 
	 * @param object
	 *            EObject to track
	 */
	public void attachTo(EObject object)
	{
		if (object == null)
		{
			return;
		}

		// Both checks keep the adapter and the object from being registered twice.
		if (!object.eAdapters().contains(this))
		{
			object.eAdapters().add(this);
		}

		if (!getAttachedObjects().contains(object))
		{
			getAttachedObjects().add(object);
		}
	}

	/**
	 * Detaches Adapter from the selected object
	 * 
	 * @param object
	 *            The object to detach from.
	 */
	public void detachFrom(EObject object)
	{
		if (object == null)
		{
			return;
		}

		if (object.eAdapters().contains(this))
		{
			object.eAdapters().remove(this);
		}
		getAttachedObjects().remove(object);
	}

	public void detachAll()
	{
		Set<? extends Notifier> aSet = getAttachedObjects();
		if (aSet == null)
		{
			return;
		}
		// Removing this adapter fires REMOVING_ADAPTER, which edits the set while the loop runs;
		// the array copy keeps the loop stable.
		Notifier[] array = aSet.toArray(new Notifier[aSet.size()]);
		for (Notifier notifier : array)
		{
			notifier.eAdapters().remove(this);
		}
		aSet.clear();
	}

	// ************* G E T T E R - S E T T E R ******************** //

	/**
	 * @return the attachedObjects
	 */
	protected Set<EObject> getAttachedObjects()
	{
		// Created on first use. A null passed to setAttachedObjects is replaced here as well.
		if (attachedObjects == null)
		{
			attachedObjects = new LinkedHashSet<EObject>();
		}

		return attachedObjects;
	}

	/**
	 * @param attachedObjects
	 *            the attachedObjects to set
	 */
	protected void setAttachedObjects(Set<EObject> attachedObjects)
	{
		this.attachedObjects = attachedObjects;
	}

}
