package com.velmetia.properties;

import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * A minimal abstract tabbed properties class with the ability to collect elements from the selection and map that to
 * types parameterized by a generic supertype.
 * 
 * @param <T>
 *            base type of model elements to collect from selection
 */
public abstract class ElementPropertySection<T> extends AbstractPropertySection {

	/**
	 * Final and refilled in place by loadElements, so subclasses always read the current selection
	 * through this list.
	 */
	protected final List<T> elements = new ArrayList<T>();
	protected TabbedPropertySheetPage tabbedPage;
	/**
	 * Insertion order is kept, so resumeListeners re-adds listeners in the order the widgets were
	 * paused.
	 */
	private Map<Widget, Map<Integer, Listener[]>> pausedListeners = new LinkedHashMap<Widget, Map<Integer, Listener[]>>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.ISection#createControls(org.eclipse.swt.widgets.Composite,
	 * org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The page is stored before super.createControls runs.
		this.tabbedPage = aTabbedPropertySheetPage;
		super.createControls(parent, aTabbedPropertySheetPage);
	}

	/**
	 * Notifies the page that labels have changed, if a page is set.
	 */
	protected void refreshLabels() {
		if (null != tabbedPage) {
			tabbedPage.labelProviderChanged(null);
		}
	}

	/**
	 * Gets the undo context for the part, if found.
	 * 
	 * @return IUndoContext or null if not found
	 */
	protected IUndoContext getUndoContext() {

		IUndoContext undoContext = null;

		// get the undo context for the part
		if (null != getPart()) {
			Object adapter = getPart().getAdapter(IUndoContext.class);
			if (null != adapter) {
				undoContext = (IUndoContext) adapter;
			}
		}

		return undoContext;
	}

	/**
	 * Returns the shared adapter factory. Subclasses override if specialized adapting is required.
	 * 
	 * @see com.velmetia.obf.model.PackageUtil
	 */
	protected AdapterFactory getAdapterFactory() {
		return UmlLabUtil.getInstance().getAdapterFactory();
	}

	/**
	 * Execute a set of commands by composing them. No command gives an OK status, a single command is executed as it
	 * is; otherwise a composite command is executed.
	 */
	protected IStatus executeCommands(String commandLabel, List<UmlCommandArguments> commands) {
		IStatus status = Status.OK_STATUS;
		switch (commands.size()) {
		case 0:
			break;
		case 1:
			status = executeCommandFor(commands.get(0));
			break;
		default:
			// Several commands are wrapped in one composite and executed as a single operation.
			// For example, 3 commands give one execution, not three.
			status = executeCommandFor(new CompositeOperation.Data(commandLabel, commands));
			break;
		}
		return status;
	}

	/**
	 * Executes an operation, if not null, given the target information from this environment.
	 * 
	 * @param operation
	 * @return a status object describing the result of the call; cancel, ok or error status is returned
	 */
	protected IStatus executeCommand(UmlCommand<?> operation) {
		// ensure that something was composed
		if (null == operation) {
			// A null operation gives a cancel status rather than an error.
			return Status.CANCEL_STATUS;
		}

		// apply the undo context
		IUndoContext undoContext = getUndoContext();
		if (undoContext != null) {
			// Adding the part's undo context places the operation in that part's undo history.
			operation.addContext(undoContext);
		}
		getPart().getSite().getShell();
		try {
			return OperationExecutor.getInstance().runOperation(operation, null, null);
		} catch (OperationException e) {
			// OperationException is rethrown unchecked, so callers only deal with the returned
			// status.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Executes an operation composed given the target information from this environment.
	 * 
	 * @param command
	 * @return a status object describing the result of the call; cancel, ok or error status is returned
	 */
	protected IStatus executeCommandFor(UmlCommandArguments command) {
		// ensure that something was composed
		if (null == command) {
			return Status.CANCEL_STATUS;
		}

		// Translate into undoable operation and then launch directly.
		UmlCommand operation = OperationExecutor.getInstance().createOperation(command);
		return executeCommand(operation);
	}

	/**
	 * Load the elements typed for the section by unwrapping the current selection against the type parameters. Subclass
	 * objects are selected as well.
	 */
	protected final void loadElements(ISelection selection, Class<T> filterType, Class<?> adapterType) {
		// Cleared first, so the list is empty when the selection is not structured or filterType
		// is null.
		elements.clear();
		List<T> list = new ArrayList<T>();
		if (filterType != null && selection instanceof IStructuredSelection) {
			for (Object x : ((IStructuredSelection) selection).toArray()) {
				T e = adaptElement(filterType, adapterType, x);
				if (e != null) {
					list.add(e);
				}
			}
		}
		elements.addAll(list);
	}

	/**
	 * Given an item in the selection, may or may not adapt as the desired type.
	 * 
	 * @param filterType
	 *            desired type to be returned
	 * @param adapterType
	 *            adapter type
	 * @param x
	 *            an object of unknown type
	 * 
	 * @return adapted object or null
	 */
	protected <X> X adaptElement(Class<X> filterType, Class<?> adapterType, Object x) {
		X e = null;
		// An item is taken only if it adapts to adapterType and that adapter is also a filterType.
		// Anything else gives null and is skipped by the callers.
		Object adapter = AdapterUtil.getAdapter(x, adapterType);
		if (null != adapter && filterType.isInstance(adapter)) {
			e = filterType.cast(adapter);
		}
		return e;
	}

	/**
	 * Select all objects given selection context. If the selection is not structured the list is empty.
	 * 
	 * @param selection
	 *            the selection to explore
	 * @param adapterClass
	 *            the type to load elements by
	 * @param adapterType
	 *            the base type by which to adapt
	 * @return a list of the adapted objects in the selection
	 */
	protected <X> List<X> selectAdapted(ISelection selection, Class<X> adapterClass, Class<?> adapterType) {
		// Same filtering as loadElements, but the result goes into a new list and elements is left
		// untouched.
		List<X> list = new ArrayList<X>();
		if (adapterClass != null && selection instanceof IStructuredSelection) {
			for (Object x : ((IStructuredSelection) selection).toArray()) {
				X e = adaptElement(adapterClass, adapterType, x);
				if (e != null) {
					list.add(e);
				}
			}
		}
		return list;
	}

	/**
	 * Return a reference to the part if it is a diagram editor.
	 * 
	 * @return reference to the editor or null if the part is not a diagram editor
	 */
	public DiagramEditor getDiagramEditor() {
		IWorkbenchPart part = getPart();
		return part instanceof DiagramEditor ? (DiagramEditor) part : null;
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onPause() {
	}

	/**
	 * Resumes widget listeners that were stored in {@link #pauseListeners(Widget, int)}.
	 */
	protected void resumeListeners() {
		// Listeners are re-added per widget and event type in the order they were stored, then
		// every stored entry is dropped.
		for (Widget w : pausedListeners.keySet()) {
			Map<Integer, Listener[]> listeners = pausedListeners.get(w);
			for (Integer i : listeners.keySet()) {
				for (Listener l : listeners.get(i)) {
					w.addListener(i, l);
				}
			}
			listeners.clear();
		}
		pausedListeners.clear();
	}

	/**
	 * Removes the current listeners of an event type from a widget and keeps them until
	 * {@link #resumeListeners()}.
	 * 
	 * @param widget
	 *            widget of interest
	 * @param type
	 *            type of listener category
	 */
	protected final void pauseListeners(Widget widget, int type) {
		Map<Integer, Listener[]> listeners = pausedListeners.get(widget);
		if (null == listeners) {
			listeners = new LinkedHashMap<Integer, Listener[]>();
			pausedListeners.put(widget, listeners);
		}
		// A second pause for the same widget and type is refused and logged. By then the widget
		// has no listeners of that type left, so repeating the pause would overwrite the saved
		// array with an empty one and lose the originals.
		if (!listeners.containsKey(type)) {
			// The fetched array is kept and is what resumeListeners re-adds.
			Listener[] listenerList = widget.getListeners(type);
			for (Listener listener : listenerList) {
				widget.removeListener(type, listener);
			}
			listeners.put(type, listenerList);
		} else {
			StatusLog
					.getCurrent()
					.log(
							new Status(IStatus.WARNING, "com.velmetia.diagrams.editor", //$NON-NLS-1$
									"Attempt to pause listeners for widget <" + widget + //$NON-NLS-1$
											"> but there are sleeping listeners for event type <" + type + ">"));//$NON-NLS-1$//$NON-NLS-2$
		}
	}

}
