/*
 * Supplies the navigator tree with the editing domain's model through the transactional
 * adapter-factory content provider, and hands out a saveables provider when asked through
 * getAdapter. That provider looks up or creates a ResourceSetSaveablesAdapter on the domain's
 * resource set in doInit and gives it a dispatcher as its listener. The dispatcher queues
 * lifecycle events from any thread and replays them on the display thread as fire calls of
 * SaveablesProvider. Open, dirty and post-close events are batched behind one asyncExec, while a
 * pre-close is flushed with syncExec so that its veto can be returned to the caller. init keeps
 * the label provider, and inputChanged copies the viewer control's colors and font onto it.
 */
package com.velmetia.obf.navigator;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.util.AdapterUtil;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryContentProvider;
import com.velmetia.obf.saveables.ResourceSetSaveablesAdapter;
import com.velmetia.obf.editor.ResourceSaveable;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonContentProvider;
import org.eclipse.ui.navigator.ICommonLabelProvider;
import org.eclipse.ui.navigator.SaveablesProvider;

/** Content provider for the default TreeView.
 */
public class ContentProvider extends TransactionalAdapterFactoryContentProvider implements
		IAdaptable, ICommonContentProvider {

	/**
	 * Set in init only when the navigator's label provider is a
	 * TransactionalAdapterFactoryLabelProvider; while it is null, and after dispose, inputChanged
	 * copies no colors or font.
	 */
	private TransactionalAdapterFactoryLabelProvider labelProvider;

	/** Saveables provider for the resources of the editing domain's resource set.
	 */
	final class ModelSaveablesProvider extends SaveablesProvider {

		/**
		 * Null before doInit and after dispose; while it is null, getSaveables returns the shared
		 * empty array.
		 */
		private ResourceSetSaveablesAdapter resourceModel;
		/**
		 * Also the type key that getSaveable passes to EcoreUtil.getExistingAdapter to find a
		 * resource's saveable adapter.
		 */
		private SaveablesEventDispatcher listener;
		
		ModelSaveablesProvider() {
			// The display is fixed here: the viewer control's display, or the plugin default when
			// there is no viewer or its control is disposed.
			listener = new SaveablesEventDispatcher(getDisplay());
		}
		
		/** Queues saveables events and forwards them to the UI thread in batches.
		 */
		final class SaveablesEventDispatcher implements ResourceSaveable.SaveablesLifecycleListener {
			private Display display;
			/**
			 * Null means no flush is scheduled; the event that finds it null creates the list and
			 * posts the flush.
			 */
			private List<SaveablesLifecycleEvent> pendingEvents;

			SaveablesEventDispatcher(Display display) {
				this.display = display;
			}
			
			@Override
			public void postOpen(ISaveablesSource source, Saveable[] saveables) {
				// Events without a source are dropped.
				if (source == null) { return; }
				queueEvent(new SaveablesLifecycleEvent(ModelSaveablesProvider.this, 
						SaveablesLifecycleEvent.POST_OPEN, saveables, false));
			}

			@Override
			public void dirtyChanged(ISaveablesSource source,
					Saveable[] saveables) {				
				if (source == null) { return; }
				queueEvent(new SaveablesLifecycleEvent(ModelSaveablesProvider.this, 
						SaveablesLifecycleEvent.DIRTY_CHANGED, saveables, false));
			}

			@Override
			public boolean preClose(ISaveablesSource source,
					Saveable[] saveables, boolean force) {
				// Without a source nothing is dispatched and no veto is reported.
				if (source == null) { return false; }
				SaveablesLifecycleEvent provokingEvent2 = new SaveablesLifecycleEvent(
						ModelSaveablesProvider.this, SaveablesLifecycleEvent.PRE_CLOSE, saveables, force);
				// syncExec blocks until the display thread has dispatched this event together with
				// any earlier queued events, in order, so the veto is set before it is read below.
				queueAndFlush(provokingEvent2);

				// Holds the result of fireSaveablesClosing, stored on the event by dispatchEvent.
				return provokingEvent2.isVeto();
			}

			private void queueAndFlush(
					SaveablesLifecycleEvent provokingEvent2) {
				addPendingEvent(provokingEvent2);
				display.syncExec(new Runnable() {
					public void run() {
						flushPendingEvents();
					}
				});
			}

			@Override
			public void postClose(ISaveablesSource source,
					Saveable[] saveables) {
				if (source == null) { return; }
				queueEvent(new SaveablesLifecycleEvent(ModelSaveablesProvider.this, 
						SaveablesLifecycleEvent.POST_CLOSE, saveables, false));
			}
			
			/** Queue the event for later dispatching.
			 * Queuing policy:
			 * first event: no activity, start non-immediate asyncExec 
			 * later events: activity in progress, add event to pending queue
			 */
			private void queueEvent(SaveablesLifecycleEvent lifecycleEvent) {
				// After dispose the display is null, so later events are dropped.
				if (display == null) { return; }
				boolean isFirstPass;
				
				synchronized (this) {
					// Example: three dirty changes in a row; the first finds no list, creates it
					// and posts one asyncExec, the next two only append, and that single flush
					// dispatches all three in order.
					isFirstPass = pendingEvents == null;
					addPendingEvent(lifecycleEvent);
				}
				
				// The asyncExec is posted outside the lock, so the monitor is not held while the
				// display queue is touched.
				if (isFirstPass) {
					display.asyncExec(new Runnable() { public void run() {
						flushPendingEvents();
					}});
				} 
			}
	
			private synchronized void addPendingEvent(
					SaveablesLifecycleEvent lifecycleEvent) {
				if (pendingEvents == null) {
					pendingEvents = new ArrayList<SaveablesLifecycleEvent>();
				}
				pendingEvents.add(lifecycleEvent);
			}

			/** Called on the UI thread.
			 */
			void flushPendingEvents() {
				List<SaveablesLifecycleEvent> pend;
				
				// Swapping the list out under the lock lets events that arrive during dispatch
				// start a new list and their own flush.
				synchronized (this) {
					pend = pendingEvents;
					pendingEvents = null;
				}
				
				// The list can already be gone, for example when a pre-close syncExec drained it
				// before a posted async flush ran, or after dispose.
				if (pend == null) { return; }
				
				for (SaveablesLifecycleEvent lifecycleEvent : pend) {
					dispatchEvent(lifecycleEvent);
				}
			}
			
			private void dispatchEvent(SaveablesLifecycleEvent lifecycleEvent) {
				Saveable[] saveables = lifecycleEvent.getSaveables();
				switch (lifecycleEvent.getEventType()) {
				case SaveablesLifecycleEvent.POST_OPEN:
					fireSaveablesOpened(saveables);
					break;
				case SaveablesLifecycleEvent.PRE_CLOSE:
					// The veto is stored on the event so that preClose can return it.
					lifecycleEvent.setVeto(fireSaveablesClosing(saveables, lifecycleEvent.isForce()));
					break;
				case SaveablesLifecycleEvent.POST_CLOSE:
					fireSaveablesClosed(saveables);
					break;
				case SaveablesLifecycleEvent.DIRTY_CHANGED:
					fireSaveablesDirtyChanged(saveables);
					break;
				default:
					// Reached only for an event type other than the four handled above.
					throw new IllegalArgumentException("Unknown event type"); //$NON-NLS-1$
				}
				
			}
			
	
			public synchronized void dispose() {
				// make listener go dead
				display = null;
				// Discards undelivered events; a flush that is already posted then finds null and
				// does nothing.
				pendingEvents = null;
			}
		}

		/**
		 * Called from SaveablesProvider's init.
		 */
		protected void doInit() {
			// The dispatcher is passed to the adapter lookup on the editing domain's resource set;
			// getSaveable later finds per-resource adapters with the same object.
			resourceModel = AdapterUtil.getOrCreateAdapter(
					TransactionUtils.getEditingDomain().getResourceSet(), listener, ResourceSetSaveablesAdapter.class);
		}
		
		public Saveable[] getSaveables() {
			return (resourceModel != null) ? resourceModel.getSaveables() : EMPTY_SAVEABLES;
		}

		/**
		 * Expects a ResourceSaveable and returns only the UML packages among the resource's root
		 * objects; a resource whose roots are a Package and one non-package object yields one
		 * element.
		 */
		public Object[] getElements(Saveable saveable) {
			EList<EObject> contents = ((ResourceSaveable) saveable).getResource().getContents();
			List<org.eclipse.uml2.uml.Package> list = new ArrayList<org.eclipse.uml2.uml.Package>();
			
			for (Iterator<EObject> iter = contents.iterator(); iter.hasNext();) {
				EObject elem = iter.next();
				
				if (elem instanceof org.eclipse.uml2.uml.Package) {
					list.add((org.eclipse.uml2.uml.Package) elem);
				}
			}
			
			return list.toArray();
		}

		public Saveable getSaveable(Object element) {
			if (element instanceof org.eclipse.uml2.uml.Package) {
				// eDirectResource is non-null only for a package that is a root of its resource; a
				// nested package falls through and gets null.
				element = ((InternalEObject) element).eDirectResource();
			}
			
			if (element instanceof Resource) {
				Adapter adapter = EcoreUtil.getExistingAdapter((Resource) element, listener);
				return (adapter instanceof Saveable) ? (Saveable) adapter : null;
			}
			
			return null;
		}

		@Override
		public void dispose() {
			// The fields are cleared before disposing, and the nested finally blocks make sure the
			// dispatcher and super.dispose still run if an earlier dispose throws.
			final ResourceSetSaveablesAdapter resourceModel = this.resourceModel;
			final SaveablesEventDispatcher listener = this.listener;
			
			this.listener = null;
			this.resourceModel = null;
			
			try {
				resourceModel.dispose();
			} finally {
				try {
					listener.dispose();
				} finally {
					super.dispose();
				}
			}
		}
	}
	
	public ContentProvider() {
		super(TransactionUtils.getEditingDomain(), UmlLabUtil.getInstance().getAdapterFactory());
	}
	
	public void init(ICommonContentExtensionSite aConfig) {
		ICommonLabelProvider p = aConfig.getExtension().getLabelProvider();
		
		// Default colors and font are set only on an TransactionalAdapterFactoryLabelProvider.
		if (p instanceof TransactionalAdapterFactoryLabelProvider) {
			labelProvider = (TransactionalAdapterFactoryLabelProvider) p;
		} else {
			labelProvider = null;
		}
	}

	public void restoreState(IMemento aMemento) {
		
	}

	public void saveState(IMemento aMemento) {
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		super.inputChanged(viewer, oldInput, newInput);
		
		if (labelProvider != null) {
			// Colors and font are read only from a live control.
			if ((viewer != null) && !viewer.getControl().isDisposed()) {
				Control ctrl = viewer.getControl();
				
				labelProvider.setDefaultForeground(ctrl.getForeground());
				labelProvider.setDefaultBackground(ctrl.getBackground());
				labelProvider.setDefaultFont(ctrl.getFont());
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		labelProvider = null;
	}

	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == SaveablesProvider.class) {
			// A new provider is built on each request; none is cached here.
			return new ModelSaveablesProvider();
		}
		
		if (adapter == Viewer.class) {
			return viewer;
		}
		
		// Other adapter types go to the platform adapter manager.
		return AdapterManager.getDefault().getAdapter(this, adapter);
	}

	private static final Saveable[] EMPTY_SAVEABLES = new Saveable[0];

	Display getDisplay() {
		Viewer v = this.viewer;
		
		if (v != null) {
			try {
				return v.getControl().getDisplay();
			} catch (SWTException e) {
				// Only a disposed widget is tolerated; any other SWT error is rethrown.
				if (e.code != SWT.ERROR_WIDGET_DISPOSED) {
					throw e;
				}
			}
		}
		
		// Used when there is no viewer or its control is already disposed.
		return UmlLabPlugin.getDefaultDisplay();
	}
}
