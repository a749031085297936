/*
 * Shows the UML model's navigator tree inside the page book of a LicenseView part and adds
 * in-place renaming, drag-and-drop moves, undo/redo and a sort toggle. Drags carry a selection
 * made only of Elements through LocalTransfer; the drop assistant builds a MoveElementsCommand in
 * validateDrop and runs it in handleDrop. Renaming goes through CellModifier, which creates a
 * TextEditCommand through OperationExecutor and runs it with executeCommand; editor activation
 * from the mouse is cancelled. The view registers as a command execution listener in
 * createPartControl and removes itself in dispose, and it reapplies the sort toggle's state after
 * each successful run of that command.
 */
package com.velmetia.obf.navigator;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.shiftqualifier.MoveElementsCommand;
import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.plugin.Messages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.plugin.UmlLabException;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.errordialog.ErrorReporter;
import com.velmetia.obf.save.OperationRunner;
import com.velmetia.obf.ui.DropEvents;
import com.velmetia.umllab.ui.licensing.LicenseView;
import com.velmetia.obf.propertysheet.TransactionalTabbedPropertySheetPage;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.CommonDragAdapterAssistant;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.navigator.CommonDropAdapterAssistant;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/** The default TreeView of the UML model.
 */
public class TreeView extends LinkingNavigator implements IExecutionListener,
		ITabbedPropertySheetPageContributor {

	/**
	 * Identifier of this view.
	 */
	public static final String VIEW_ID = "com.velmetia.umllab.views.treeview"; // $NON-NLS-1$

	public static class TreeDropAssistant extends CommonDropAdapterAssistant {
		/**
		 * Shared between the two drop callbacks: set only when validateDrop found an executable
		 * command, so handleDrop runs the command built for the last validated target.
		 */
		private MoveElementsCommand pendingCommand;
		
		@Override
		public IStatus validateDrop(Object target, int operation, TransferData transferType) {
			// Reset first, so a refused drop never leaves an earlier command to be executed.
			pendingCommand = null;
			
			DropTargetEvent event = getCurrentEvent();
			
			DropEvents.fillDropData(event);
			
			List<Element> source = DropEvents.selectedElements(event);
			
			// A null list of dragged elements refuses the drop.
			if (source == null) {
				return Status.CANCEL_STATUS;
			}
			
			// The drop target is assumed to be a UML Element.
			Element targetElement = (Element) target;
			
			// A drop onto one of the dragged elements is refused.
			if (source.contains(targetElement)) {
				return Status.CANCEL_STATUS;
			}
		
			try {
				// An UnsupportedOperationException from createOperation counts as no command, so
				// the drop is refused.
				MoveElementsCommand cmd = (MoveElementsCommand) OperationExecutor.getInstance().createOperation(
						new MoveElementsCommand.Parameters(source, targetElement));
				
				if (cmd != null && cmd.canExecute()) {
					pendingCommand = cmd;
					return Status.OK_STATUS;
				}
			} catch (UnsupportedOperationException e) {
				// no command for this drop
			}
			
			return Status.CANCEL_STATUS;
		}

		@Override
		public IStatus handleDrop(CommonDropAdapter dropAdapter, DropTargetEvent dropTargetEvent, Object target) {
			if (pendingCommand == null) {
				return Status.CANCEL_STATUS;
			}
			
			executeCommand(pendingCommand);
			
			// DROP_NONE tells the drag source that nothing moved, so it does not remove its items;
			// the command has already moved the elements.
			if (dropTargetEvent.detail == DND.DROP_MOVE) {	// report the drop as no move to the drag source
				dropTargetEvent.detail = DND.DROP_NONE;
			}

			return Status.OK_STATUS;
		}

		@Override
		public boolean isSupportedType(TransferData transferType) {
			// Only LocalTransfer data is accepted.
			if (!LocalTransfer.getInstance().isSupportedType(transferType)) {
				return false;
			}
			
			return true;
		}
	}
	
	public static class TreeDragAssistant extends CommonDragAdapterAssistant {
		private static final Transfer[] TRANSFER_TYPES = new Transfer[] { LocalTransfer.getInstance() };
		
		@Override
		public Transfer[] getSupportedTransferTypes() {
			return TRANSFER_TYPES;
		}

		@Override
		public boolean setDragData(DragSourceEvent anEvent, IStructuredSelection aSelection) {
			// A null or empty selection starts no drag.
			if (aSelection == null || aSelection.isEmpty()) {
				return false;
			}
			
			for (Iterator<?> iterator = aSelection.iterator(); iterator.hasNext();) {
				// One non-Element refuses the whole drag; two elements plus a resource return
				// false.
				if (!(iterator.next() instanceof Element)) {
					return false;
				}
			}
			
			// The whole selection is the transfer data.
			anEvent.data = aSelection;
			
			return true;
		}
	}
	
	/**
	 * Fills undo and redo of the model into the view's action bars each time the navigator fills
	 * them on a selection, since the navigator clears their global action handlers first (the view
	 * fills them once when it is created).
	 */
	public static class UndoRedoActionProvider extends CommonActionProvider {
		private UndoRedoActionGroup undoRedoGroup;

		@Override
		public void init(ICommonActionExtensionSite site) {
			// Assumes the navigator's view site is an ICommonViewerWorkbenchSite.
			undoRedoGroup = new UndoRedoActionGroup(((ICommonViewerWorkbenchSite) site.getViewSite()).getSite(),
					UmlLabPlugin.getInstance().getUndoContext(), false);
		}

		@Override
		public void fillActionBars(IActionBars actionBars) {
			undoRedoGroup.fillActionBars(actionBars);
		}
	}

	private final class CellModifier implements ICellModifier {
		public boolean canModify(Object element, String property) {
			// Creates a command only to test whether one exists; a null name is passed because
			// only the element matters here.
			return findCommand(element, null) != null;
		}

		/** Returns the name of the element, 
		 * or throws if the element cannot be renamed.
		 */
		public Object getValue(Object element, String property) {
			TextEditCommand cmd = findCommand(element, null);
			if (cmd != null) {
				String value = cmd.getCurrentValue();
				// An element without a current name is edited starting from an empty string.
				return (value != null) ? value : ""; //$NON-NLS-1$
			}

			// Reached when canModify would have returned false.
			throw new IllegalArgumentException(
					String.format(Messages.UMLLabTreeView_0, element));
		}

		public void modify(Object element, String property, Object value) {
			TextEditCommand cmd = findCommand(element, value);
			
			if (cmd != null) {
				try {
					// executeCommand wraps OperationException in a RuntimeException; the handler
					// below unwraps it and reports it, and any other runtime failure is rethrown.
					executeCommand(cmd);
				} catch (UmlLabException e) {
					ErrorReporter.getInstance().reportOperationError(e.getLocalizedMessage());
				} catch (RuntimeException e) {
					if (!(e.getCause() instanceof OperationExecutor.OperationException)) {
						throw e;
					}
					ErrorReporter.getInstance().reportOperationError(e.getCause().getLocalizedMessage());
				}
			} else {
				// The element could not be renamed; this is logged instead of thrown.
				UmlLabLogger.getInstance().logUnexpected(
						new IllegalStateException(Messages.UMLLabTreeView_1));
			}
		}

		/** Creates a name edit command for the element if it can be created. 
		 * 
		 * Otherwise, returns null.
		 * 
		 * @param element an NamedElement
		 * @param value the new name
		 */
		private TextEditCommand findCommand(Object element, Object value) {
			Object data = element; 
			// The modify callback can receive the tree item rather than the element, so its data
			// is unwrapped first.
			if (data instanceof TreeItem) {
				data = ((TreeItem) data).getData();
			}
			
			// Only named elements get a command; anything else returns null and cannot be edited.
			if (data instanceof NamedElement) {
				return (TextEditCommand) OperationExecutor.getInstance().createOperation(
						new TextEditCommand.TextEditParams((Element) data,
								(String) value));
			}

			return null;
		}
	}

	/** Runs the command through the operation runner.
	 */
	static void executeCommand(UmlCommand<?> cmd) {
		try {
			// An OperationException is rethrown unchecked, so the cell modifier and drop callbacks
			// need not declare it.
			OperationRunner.getInstance().runInWorkbench(cmd, null);
		} catch (OperationExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
	}

	private LicenseView diagramPart = new LicenseView();

	private ViewerComparator sortComparator;

	@Override
	public void dispose() {
		// Removed before disposing, so no toggle event reaches a disposed view; diagramPart is
		// then nulled, which makes setFocus skip the license refresh.
		getSite().getService(ICommandService.class).removeExecutionListener(this);
		
		diagramPart.dispose();
		diagramPart = null;
		
		super.dispose();
	}
	
	@Override
	public String getContributorId() {
		// The tabbed property sheet looks up its tab contributions by this id.
		return "com.velmetia.diagrams.classdiagram.gef.editors.Editor";
	}

	@Override
	protected Object getInitialInput() {
		return UmlLabPlugin.getInstance().getManagerService();
	}

	@Override
	public void createPartControl(Composite parent) {
		// The license part's control is created first, and the navigator is built inside its page
		// book.
		diagramPart.createPartControl(parent);
		super.createPartControl(diagramPart.getPageBook());
		
		CommonViewer viewer = getCommonViewer();
		diagramPart.setActiveControl(viewer.getControl());
		
		// Support editing of element names
		viewer.setCellEditors(new CellEditor[]{new TextCellEditor(viewer.getTree())});
		viewer.setCellModifier(new CellModifier ());
		viewer.setColumnProperties(new String[1]);
		
		installEditorFilter(viewer);
		
		// Filled once at creation; UndoRedoActionProvider refills them when the navigator clears
		// global handlers.
		new UndoRedoActionGroup(getViewSite(), UmlLabPlugin.getInstance().getUndoContext(), false).
			fillActionBars(getViewSite().getActionBars());
		
		// Activate context
		IContextService contextService = getSite().getService(IContextService.class);
		contextService.activateContext("com.velmetia.umllab.window.context");
		
		setLinkingEnabled(true);
		
		// Work out what the sorting should be
		sortComparator = new NamedElementSorter();
		
		ICommandService cmdService = getSite().getService(ICommandService.class);
		cmdService.addExecutionListener(this);
		
		org.eclipse.core.commands.Command cmd = cmdService.getCommand("com.velmetia.umllab.ui.views.treeview.toggleSortingCommand");
		// The initial order follows the stored state of the toggle command, which is assumed to
		// hold a Boolean.
		applySorting((Boolean) cmd.getState(RegistryToggleState.STATE_ID).getValue());
	}

	/** Cancels cell editor activation caused by mouse events.
	 */
	private void installEditorFilter(TreeViewer viewer) {
		viewer.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
			public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {}

			public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
				if (event.sourceEvent instanceof MouseEvent) {
					// Only non-mouse activation, such as keyboard or programmatic, may open the
					// name editor.
					event.cancel = true;
				}
			}

			public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {}

			public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {}
		});
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySheetPage.class) {
			// A new property sheet page is created on each request.
			return new TransactionalTabbedPropertySheetPage(TransactionUtils.getEditingDomain(), this);
		}

		if (adapter == IUndoContext.class) {
			return UmlLabPlugin.getInstance().getUndoContext(); 
		}
		
		if ((adapter == TreeViewer.class) || (adapter == Viewer.class)) {
			return getCommonViewer();
		}
		
		return super.getAdapter(adapter);
	}

	@Override
	public void setFocus() {
		super.setFocus();
		
		// Null after dispose.
		if (diagramPart != null) {
			diagramPart.refreshLicenseState();
		}
	}

	/** Retrieve the common viewer.
	 * 
	 * @deprecated Besser getCommonViewer() verwenden
	 */
	@Deprecated
	public TreeViewer getTreeViewer() {
		return getCommonViewer();
	}
	
	private void applySorting(boolean isToggled) {
		// A null comparator restores the order given by the content provider.
		getCommonViewer().setComparator(isToggled ? sortComparator : null);
	}
	
	public void postExecuteSuccess(String commandId, Object returnValue) {
		// Only the sort toggle is handled; its state has already changed when this is called, so
		// it is read again.
		if ("com.velmetia.umllab.ui.views.treeview.toggleSortingCommand".equals(commandId)) {
			ICommandService cmdService = getSite().getService(ICommandService.class);
			org.eclipse.core.commands.Command cmd = cmdService.getCommand(commandId);
			applySorting((Boolean) cmd.getState(RegistryToggleState.STATE_ID).getValue());
		}
	}

	public void notHandled(String commandId, NotHandledException exception) {}
	public void postExecuteFailure(String commandId, ExecutionException exception) {}
	public void preExecute(String commandId, ExecutionEvent event) {}
}
