/*
 * Shows a tabbed property sheet that refreshes whenever an operation is done, undone or redone in
 * the OperationExecutor's history. It routes selection changes, refreshes, tab updates, part
 * activation and section calls through runDirect, which runs them at once on the calling thread.
 * The history listener is created lazily, registered in the constructor and removed in dispose.
 * When an editing domain is set, each tab's sections are wrapped. The part recorded by
 * selectionChanged supplies the undo context and decides whether part activation re-applies that
 * part's selection.
 */
package com.velmetia.obf.propertysheet;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editing.TransactionUtils;

import java.util.Iterator;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.ITabDescriptor;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabContents;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;

/**
 * A <code>TabbedPropertySheetPage</code> bound to a transactional editing domain that refreshes
 * itself on operation history changes.
 */
public class TransactionalTabbedPropertySheetPage extends TabbedPropertySheetPage {

	/**
	 * May be null; then tabs keep their unwrapped sections and every override calls super
	 * directly.
	 */
	private final TransactionalEditingDomain editingDomain;

	/**
	 * Add and remove must receive the same instance, which is why both go through
	 * getHistoryListener.
	 */
	private IOperationHistoryListener historyListener;

	/**
	 * Set by each selectionChanged call and cleared in dispose; getUndoContext and
	 * handlePartActivated read it.
	 */
	private IWorkbenchPart activePart;

	public TransactionalTabbedPropertySheetPage(TransactionalEditingDomain editingDomain,
			ITabbedPropertySheetPageContributor tabbedPropertySheetPageContributor) {
		super(tabbedPropertySheetPageContributor);

		this.editingDomain = editingDomain;

		// The page listens from construction until dispose, so a page that is never disposed stays
		// registered in the shared history.
		hookListeners();
	}

	private void hookListeners() {
		OperationExecutor.getInstance().getOperationHistory().addOperationHistoryListener(getHistoryListener());
	}

	/**
	 * The undo context to restrict selection of the undo and redo actions for.
	 * 
	 * @return the undo context, or <code>null</code> if unrestricted
	 */
	protected IUndoContext getUndoContext() {
		IUndoContext result = null;
		if (getActivePart() != null) {
			// A part with no IUndoContext adapter gives null, leaving undo and redo unrestricted.
			Object context = getActivePart().getAdapter(IUndoContext.class);
			if (context != null) {
				result = (IUndoContext) context;
			}
		}
		return result;
	}

	/**
	 * Returns the active part for this page. May return <code>null</code>.
	 */
	public IWorkbenchPart getActivePart() {
		return activePart;
	}

	/**
	 * Disposes of the page. Unhooks the workspace undo history listener.
	 * 
	 * @override
	 */
	public void dispose() {
		// Unhooking has to happen before the field is cleared, or getHistoryListener would create
		// a new listener and the registered one would stay attached.
		unhookListeners();
		historyListener = null;
		activePart = null;

		super.dispose();

		// The page's control is disposed here if super.dispose left it alive.
		final Control control = getControl();
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}

	private void unhookListeners() {

		// do not dispose of the workspace undo-hisory listener.

		OperationExecutor.getInstance().getOperationHistory().removeOperationHistoryListener(getHistoryListener());
	}

	/**
	 * 
	 * @override
	 */
	public void makeContributions(IMenuManager menuManager, IToolBarManager toolBarManager,
			IStatusLineManager statusLineManager) {
		// Adds nothing beyond the inherited contributions.
		super.makeContributions(menuManager, toolBarManager, statusLineManager);
	}

	/**
	 * Returns the operation history listener, creating it on first use.
	 * 
	 * @return the operation history listener
	 */
	private IOperationHistoryListener getHistoryListener() {
		if (historyListener == null) {
			historyListener = new IOperationHistoryListener() {
				public void historyNotification(final OperationHistoryEvent event) {
					final int eventType = event.getEventType();
					// Other history events, such as about-to-execute or operation-added, are
					// ignored, so only completed changes trigger a refresh.
					if (eventType == OperationHistoryEvent.DONE || eventType == OperationHistoryEvent.UNDONE
							|| eventType == OperationHistoryEvent.REDONE) {
						refreshIfVisible();
					}
				}
			};
		}
		return historyListener;
	}

	/**
	 * Refresh the property sheet.
	 */
	void refreshIfVisible() {
		if (getControl() != null) {
            // The listener runs on the thread that changed the history; asyncExec moves the
            // refresh to the display thread, after that notification returns.
            getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again when the runnable runs, since the control may have been
					// disposed or hidden after scheduling; with no current tab there is nothing to
					// refresh.
					if (!getControl().isDisposed() && getControl().isVisible() && getCurrentTab() != null) {
						refresh();
					}
				}
			});
		}
	}

	@Override
	public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
		this.activePart = part;

		
		// The same split appears in refresh, updateTabs and handlePartActivated: with a domain and
		// no active transaction the call goes through runDirect, otherwise straight to super; both
		// paths run synchronously on the current thread.
		if (editingDomain != null && !TransactionUtils.isInTransaction(editingDomain)) {
			runDirect(new Runnable() {
				@Override
				public void run() {
					TransactionalTabbedPropertySheetPage.super.selectionChanged(part, selection);
				}
			});
		}
		else {
			super.selectionChanged(part, selection);
		}
	}

	@Override
	public void refresh() {
		
		if (editingDomain != null && !TransactionUtils.isInTransaction(editingDomain)) {
			runDirect(new Runnable() {
				@Override
				public void run() {
					TransactionalTabbedPropertySheetPage.super.refresh();
				}
			});
		}
		else {
			super.refresh();
		}
	}

	@Override
	protected void updateTabs(final ITabDescriptor[] descriptors) {
		
		if (editingDomain != null && !TransactionUtils.isInTransaction(editingDomain)) {
			runDirect(new Runnable() {
				@Override
				public void run() {
					TransactionalTabbedPropertySheetPage.super.updateTabs(descriptors);
				}
			});
		}
		else {
			super.updateTabs(descriptors);
		}
	}

	@Override
	protected void handlePartActivated(final IWorkbenchPart part) {
		if (editingDomain != null && !TransactionUtils.isInTransaction(editingDomain)) {
			runDirect(new Runnable() {
				/*
				 * Re-applies the current selection of the activated part if it is empty or
				 * contains UML elements, then activates the part.
				 */
				@Override
				public void run() {
					// The selection is re-applied only when the activated part is the one from the
					// last selectionChanged.
					if (getActivePart() == part) {
						Object service = part.getSite().getService(ISelectionService.class);
						if (service != null) {
							final ISelection selection = ((ISelectionService) service).getSelection();
							// A non-empty selection holding no UML element is not re-applied, so
							// it never reaches selectionChanged from here.
							if (selection != null && (selection.isEmpty() || containsElement(selection))) {
								selectionChanged(part, selection);
							}
						}
					}
					// Runs whether or not the selection was re-applied.
					handlePartActivatedAndRefresh(part);
				}

				private boolean containsElement(ISelection selection) {
					if (selection instanceof IStructuredSelection) {
						for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
							final Object next = it.next();
							// An element counts if it is a UML Element itself or adapts to one;
							// the first match ends the scan.
							if ((next instanceof Element) || (next instanceof IAdaptable && ((IAdaptable) next)
								.getAdapter(Element.class) != null)) {
								return true;
							}
						}
					}
					return false;
				}
			});
		}
		else {
			handlePartActivatedAndRefresh(part);
		}
	}

	final void handlePartActivatedAndRefresh(IWorkbenchPart part) {
		super.handlePartActivated(part);

		// Refreshes only when the activated part is a PropertySheet currently showing this page
		// and the page's control is visible.
		boolean visible = part instanceof PropertySheet
			&& ((PropertySheet) part).getCurrentPage() == TransactionalTabbedPropertySheetPage.this
			&& getControl().isVisible();

		if (visible && getCurrentTab() != null) {
			refresh();
		}
	}

	/**
	 * Wraps each <code>ISection</code> of the created tab.
	 * 
	 * @override
	 */
	protected TabContents createTab(ITabDescriptor descriptor) {
		// Without an editing domain the sections stay unwrapped.
		if (editingDomain == null) {
			return super.createTab(descriptor);
		}

		TabContents result = super.createTab(descriptor);

		// wrap all nested ISections
		ISection[] sections = result.getSections();
		for (int i = 0; i < sections.length; i++) {
			// Replaced in place in the array, then written back with setSections so the tab uses
			// the wrappers.
			sections[i] = wrapSection(sections[i]);
		}
		result.setSections(sections);
		return result;
	}

	private ISection wrapSection(final ISection section) {
		return new ISection() {
			
			// Set by dispose, so a later refresh call is dropped instead of reaching the disposed
			// section.
			private boolean disposed;

			@Override
			public boolean shouldUseExtraSpace() {
				return section.shouldUseExtraSpace();
			}

			@Override
			public void setInput(final IWorkbenchPart part, final ISelection selection) {
				
				// The section wrappers check the default transaction state rather than this page's
				// editingDomain.
				if (TransactionUtils.isInTransactionDefault()) {
					section.setInput(part, selection);
				}
				else {
					runDirect(new Runnable() {
						@Override
						public void run() {
							section.setInput(part, selection);
						}
					});
				}
			}

			@Override
			public void refresh() {

				if (disposed) {
					return;
				}
				if (TransactionUtils.isInTransactionDefault()) {
					section.refresh();
				}
				else {
					runDirect(new Runnable() {
						@Override
						public void run() {
							section.refresh();
						}
					});
				}
			}

			@Override
			public int getMinimumHeight() {
				return section.getMinimumHeight();
			}

			@Override
			public void dispose() {
				disposed = true;

				section.dispose();
			}

			@Override
			public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
				// Control creation, sizing and extra-space queries pass straight to the wrapped
				// section.
				section.createControls(parent, aTabbedPropertySheetPage);
			}

			@Override
			public void aboutToBeShown() {
				if (TransactionUtils.isInTransactionDefault()) {
					section.aboutToBeShown();
				}
				else {
					runDirect(new Runnable() {
						@Override
						public void run() {
							section.aboutToBeShown();
						}
					});
				}
			}

			@Override
			public void aboutToBeHidden() {
				
				if (TransactionUtils.isInTransactionDefault()) {
					section.aboutToBeHidden();
				}
				else {
					runDirect(new Runnable() {
						@Override
						public void run() {
							section.aboutToBeHidden();
						}
					});
				}
			}
		};
	}

	/**
	 * Runs the runnable synchronously on the caller's thread; every transaction-dependent branch
	 * above goes through here.
	 */
	private void runDirect(Runnable r) {
		r.run();
	}
}
