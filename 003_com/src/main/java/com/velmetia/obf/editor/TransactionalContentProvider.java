package com.velmetia.obf.editor;

import com.velmetia.obf.problem.CommandExecutor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.emf.edit.ui.provider.NotifyChangedToViewerRefresh;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomainEvent;
import org.eclipse.emf.transaction.TransactionalEditingDomainListenerImpl;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryContentProvider;
import org.eclipse.emf.transaction.util.Adaptable;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * An adapter factory content provider that is integrated with the EMF Transaction
 * infrastructure.
 * <p>
 * Notifications that arrive from an active transaction on a thread other than the
 * viewer's display thread are not dispatched immediately; they are queued and
 * dispatched to the viewer when the transaction is closed.
 * </p>
 */
public class TransactionalContentProvider extends TransactionalAdapterFactoryContentProvider {

	/**
	 * The editing domain on which I dispatch and process notifications.
	 */
	private final InternalTransactionalEditingDomain editingDomain;

	/**
	 * A transaction listener that collects queued notifications that were received
	 * from within an active transaction and that could not be dispatched immediately.
	 * When the transaction closes, it dispatches them together with the stored
	 * viewer refresh action in the viewer's display thread.
	 */
	private final class RefreshListener extends
TransactionalEditingDomainListenerImpl {

		/** My queued notifications.  Null when inactive. */
		private List<Notification> notifications = null;

		/** The queued viewer refresh action. */
		private ViewerRefresh viewerRefresh = null;


		/**
		 * Queries the queued viewer refresh action.
		 */
		public synchronized ViewerRefresh getViewerRefresh() {
			return viewerRefresh;
		}

		/**
		 * Stores the queued viewer refresh action.  The return value tells whether
		 * no notifications are queued yet, i.e. whether the listener must be registered.
		 */
		public synchronized boolean trySetViewerRefresh(ViewerRefresh next) {
			// Registration is owed whenever no notification list exists, whether or not a refresh
			// was stored before.
			viewerRefresh = next;
			return notifications == null;
		}

		/**
		 * Queues notifications for later dispatch.  Returns whether the listener
		 * must be registered.
		 */
		public synchronized boolean queueNotification(Notification n) {
			boolean listenerNeedsRegistration = false;

			if(notifications == null) {
				notifications = new ArrayList<Notification>();
				// A new list asks for registration only when no refresh is stored. A stored
				// refresh means the listener was already requested by trySetViewerRefresh.
				listenerNeedsRegistration = (viewerRefresh == null);
			}

			notifications.add(n);
			return listenerNeedsRegistration;
		}

		@Override
		public void transactionClosed(TransactionalEditingDomainEvent event) {
			// de-register
			((TransactionalEditingDomain.Lifecycle)((Adaptable)event.getSource()).getAdapter(TransactionalEditingDomain.Lifecycle.class)).removeTransactionalEditingDomainListener(this);

			// Loops until both queues come back empty, so items queued by other threads during a
			// dispatch are also delivered.
			for(;;) {
				Control control = (viewer == null) ? null : viewer.getControl();
				if(isControlDisposed()) {
					return;
				}
				final List<Notification> list;
				final ViewerRefresh refresh;

				// Takes and clears both queues under the lock. A later queueNotification then sees
				// null and requests registration again.
				synchronized (this) {
					list = notifications;
					notifications = null;

					refresh = viewerRefresh;
					viewerRefresh = null;
				}

				// I don't need to refresh if I have no notifications
				if((list != null && !list.isEmpty()) || (refresh != null)) {

					// If the control is disposed, nothing more is dispatched
					if(isControlDisposed()) {
						return;
					}
					Display display = control.getDisplay();

					// Runs inline when there is no display or the caller is already on the display
					// thread; otherwise it is posted to that thread.
					if ((display == null) || (display == Display.getCurrent())) {
						dispatchNotifications(list, refresh);
					} else {
						display.asyncExec(new Runnable() {
							public void run() {
								getControl();
								// The control may be disposed between posting and running.
								if(!isControlDisposed()) {
									dispatchNotifications(list, refresh);
								}
							}
						});
					}
				} else /*No notifications, exit*/ {
					return;
				}
			}
		}


		/**
		 * Processes all queued notifications and the viewer refresh action.
		 */
		private void dispatchNotifications(List<Notification> list, ViewerRefresh refresh) {
			// Holds the viewer in a local so every refresh in this batch uses the same one.
			Viewer theViewer = viewer;

			// Last check whether we must really notify the viewer
			if(isControlDisposed()) { return; }
			// Apply all queued notifications
			if (list != null) {
				NotifyChangedToViewerRefresh notifier = new NotifyChangedToViewerRefresh();

				for(Notification notification : list) {
					notifier.refresh(theViewer,
							notification.getNotifier(),
							notification.getEventType(),
							notification.getFeature(),
							notification.getOldValue(),
							notification.getNewValue(),
							notification.getPosition());
				}
			}

			// Now the reported viewer refresh action, if one was queued
			if(refresh != null) {
				// Fire it
				refresh.run();
			}
		}
	}

	/**
	 * The transaction listener that I register while I have scheduled notifications to
	 * dispatch.
	 */
	private final RefreshListener refreshListener = new RefreshListener();

	public TransactionalContentProvider(TransactionalEditingDomain editingDomain, AdapterFactory adapterFactory) {
		super(editingDomain, adapterFactory);
		// The domain must implement InternalTransactionalEditingDomain or this cast throws. A null
		// domain makes notifyChanged take the superclass path.
		this.editingDomain = (InternalTransactionalEditingDomain)editingDomain;
	}

	/**
	 * Queries whether my viewer's control is missing or disposed.
	 *
	 * @return whether my viewer is disposed.
	 */
	boolean isControlDisposed() {
		// A missing viewer, a missing control and a disposed control all count as disposed.
		Control control = getControl();
		if((control == null) || control.isDisposed()) {
			return true;
		}
		return false;
	}

	Control getControl() {
		Viewer v = viewer;
		return (v == null) ? null : v.getControl();
	}

	Display getDisplay() {
		Control control = getControl();

		if (control != null && !control.isDisposed()) {
			return control.getDisplay();
		} else {
			return null;
		}
	}

	/**
	 * Executes an EMF Transaction {@link RunnableWithResult runnable}.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T run(RunnableWithResult<? extends T> runnable) {
		// Unchecked cast: the caller's type argument is not verified against what the runnable
		// returns.
		return (T) CommandExecutor.run(runnable);
	}

	@Override
	public void notifyChanged(final Notification notification) {
		if(editingDomain == null) {
			super.notifyChanged(notification);
			return;
		}
		final Viewer theViewer = viewer;

		if (!isControlDisposed())
		{
			ViewerRefresh optimizedViewerRefresh = null;
			// Can optimize refresh?
			if (notification instanceof IViewerNotification) {
				// Reuses the refresh queued on the listener, so all viewer notifications of one
				// transaction fold into one ViewerRefresh.
				if (viewerRefresh == null) {
					viewerRefresh = refreshListener.getViewerRefresh();
					if(viewerRefresh == null)  {
						viewerRefresh = new ViewerRefresh(theViewer);
					}
				}
				// A false result means this refresh already holds earlier notifications and was
				// already scheduled. The notification has been merged into it, so nothing more is
				// sent.
				if(!viewerRefresh.addNotification((IViewerNotification)notification)) {
					return;
				}
				optimizedViewerRefresh = viewerRefresh;
			}

			// Is this on the transaction thread?
			InternalTransaction activeTxn = editingDomain.getActiveTransaction();

			if (activeTxn != null) {
				Thread ownerThread = activeTxn.getOwner();
				Control control = getControl();
				Display activeDisplay = (control == null) ? null : control.getDisplay();

				// Queues when the transaction belongs to a thread other than the control's display
				// thread, or when no display is known. Delivery then happens at transaction close.
				if ((activeDisplay == null) || (activeDisplay.getThread() != ownerThread)) {
					boolean mustRegisterListener;
					if (optimizedViewerRefresh == null) {
						mustRegisterListener = refreshListener.queueNotification(notification);
					} else {
						mustRegisterListener = refreshListener.trySetViewerRefresh(optimizedViewerRefresh);
					}
					// The listener is added at most once per batch; it removes itself in
					// transactionClosed.
					if (mustRegisterListener) {
						((TransactionalEditingDomain.Lifecycle)((Adaptable)editingDomain).getAdapter(TransactionalEditingDomain.Lifecycle.class)).addTransactionalEditingDomainListener(refreshListener);
					}
					return;
				}
			}

			// Deliver the notification to the viewer
			dispatchNotification(notification, optimizedViewerRefresh);
		}
	}

	private void dispatchNotification(final Notification notification,
			final ViewerRefresh optimized) {
		if(optimized != null) {
			Display display = getDisplay();
			if (display != null) {
				// The merged refresh always runs later on the display thread. It is dropped when
				// the control is already gone.
				display.asyncExec(optimized);
			}
		} else {
			final Viewer theViewer = viewer;
			// Plain notifications are handled synchronously on the calling thread.
			if(isControlDisposed()) { return; }

			NotifyChangedToViewerRefresh.handleNotifyChanged(theViewer,
					notification.getNotifier(),
					notification.getEventType(),
					notification.getFeature(),
					notification.getOldValue(),
					notification.getNewValue(),
					notification.getPosition());
		}
	}

}
