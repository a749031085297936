package com.velmetia.umllab.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * A root implementation of UI action delegates that provides convenient access
 * to context, for those that require that.
 */
public abstract class AbstractActionDelegate
		implements IActionDelegate, IEditorActionDelegate, IObjectActionDelegate, IViewActionDelegate, IWorkbenchWindowActionDelegate {

	/**
	 * An ever-useful constant indicating no path selections, instead of always
	 * re-creating an empty {@code TreePath[]}.
	 */
	private static final TreePath[] EMPTY_PATHS = new TreePath[0];

	/** The action presented by the UI. */
	private IAction action;

	/**
	 * The current selection in the UI.  When this selection is in fact an {@link IStructuredSelection} or
	 * an {@link ITreeSelection}, the derived classes can use additional API available on that interface
	 * to designate specific results from the view in which they wish to operate.
	 * 
	 * @see #getTreeSelection()
	 * @see #getStructuredSelection()
	 */
	private ISelection selection;

	/**
	 * The window or part that the delegate currently works for.
	 */
	private Object activePart;


	/**
	 * Default protected no-arguments constructor for use in subclasses.
	 */
	protected AbstractActionDelegate() {
		super();
	}

	/**
	 * activePart holds one target at a time, and each typed getter returns null when it holds
	 * another kind.
	 */
	protected IWorkbenchWindow getActiveWindow() {
		return (activePart instanceof IWorkbenchWindow)
				? (IWorkbenchWindow)activePart
				: null;
	}

	public void init(IWorkbenchWindow window) {
		setActiveTarget(window);
	}

	/**
	 * Sets the active target (a window, editor or view).
	 *
	 * @param target a new target (may be {@code null})
	 */
	protected void setActiveTarget(Object target) {
		this.activePart = target;
	}

	protected IEditorPart getActiveEditor() {
		return (activePart instanceof IEditorPart)
			? (IEditorPart)activePart
			: null;
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		setAction(action);
		setActiveTarget(targetEditor);
	}

	protected IWorkbenchPart getActivePart() {
		return (activePart instanceof IWorkbenchPart)
			? (IWorkbenchPart)activePart
			: null;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		setAction(action);
		// Assigns the field directly rather than through setActiveTarget, so overrides of
		// setActiveTarget are not called for part changes.
		this.activePart = targetPart;
	}

	protected IViewPart getActiveView() {
		return (activePart instanceof IViewPart)
			? (IViewPart) activePart
			: null;
	}

	public void init(IViewPart view) {
		setActiveTarget(view);
	}

	public void dispose() {
		setActiveTarget(null);
	}

	/**
	 * The event is ignored; subclasses see only the action.
	 */
	public void runWithEvent(IAction action, Event event) {
		this.setAction(action);
		run(action);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.setAction(action);
		this.selection = selection;
	}

	protected ISelection getSelection() {
		return selection;
	}

	protected IStructuredSelection getStructuredSelection() {
		return (selection instanceof IStructuredSelection)
			? (IStructuredSelection)selection
			: null;
	}

	protected ITreeSelection getTreeSelection() {
		return (selection instanceof ITreeSelection)
			? (ITreeSelection)selection
			: null;
	}

	protected IStructuredSelection getFilteredStructuredSelection(boolean consolidate) {
		// With consolidate false the raw selection is returned unfiltered, and it may be null.
		return consolidate
			? filterStructuredSelection(getStructuredSelection())
			: getStructuredSelection();
	}

	/**
	 * Null stays null and an empty selection is returned as is. When every element is acceptable
	 * the same instance comes back; otherwise a new selection holds only the acceptable elements,
	 * in order.
	 */
	private IStructuredSelection filterStructuredSelection(IStructuredSelection sel) {
		IStructuredSelection result;

		if (sel == null) {
			result = null;
		} else if (sel.isEmpty()) {
			result = sel;
		} else {
			// only if we find any non-acceptable elements, we produce a new selection
			List<Object> acceptable = new ArrayList<Object>(sel.size());
			
			// True once at least one element has been rejected.
			boolean copied = false;

			for (Object o : sel) {
				if (isAcceptable(o)) {
					acceptable.add(o);
				} else {
					copied = true;
				}
			}
			
			if (copied) {
				result = new StructuredSelection(acceptable);
			} else {
				result = sel;
			}
		}
		
		return result;
	}

	protected ITreeSelection getFilteredTreeSelection(boolean consolidate) {
		return consolidate
			? filterTreeSelection(getTreeSelection())
			: getTreeSelection();
	}

	/**
	 * Accepted paths are compacted toward the front of the array. For [A, x, B, y, C] with x and y
	 * rejected, the count becomes 1 at x, B moves to index 1 and C to index 2, giving [A, B, C].
	 */
	private ITreeSelection filterTreeSelection(ITreeSelection sel) {
		ITreeSelection result;
		if (sel == null) {
			result = null;
		} else if (sel.isEmpty()) {
			result = sel;
		} else {
			// only if we find any non-acceptable elements, we produce a new selection
			TreePath[] paths = sel.getPaths();
			// -1 means no rejected path has been seen yet. After that it is both the next write
			// index and the number of accepted paths.
			int acceptableCount = -1;
			
			for (int i = 0; i < paths.length; i++) {
				TreePath next = paths[i];
				
				// Acceptance is decided by each path's last segment, the selected element itself.
				if (isAcceptable(next.getLastSegment())) {
					if (acceptableCount != -1) {
						// move the path down to the acceptable count and increment acceptable count
						paths[acceptableCount++] = next;
					}
				} else {
					if (acceptableCount == -1) {
						// all paths before this one were acceptable and stay in place
						acceptableCount = i;
					}
				}
			}
			
			if (acceptableCount != -1) {
				TreePath[] acceptable;
				// If every path is rejected the result is an empty TreeSelection, not null.
				if (acceptableCount == 0) {
					acceptable = EMPTY_PATHS;
				} else {
					acceptable = new TreePath[acceptableCount];
					System.arraycopy(paths, 0, acceptable, 0, acceptableCount);
				}
				
				result = new TreeSelection(acceptable);
			} else {
				result = sel;
			}
		}
		
		return result;
	}

	/**
	 * Queries whether the action should permit the specified {@code element}
	 * to be one of the subjects. Subclasses override this to restrict the
	 * filtered selections.
	 *
	 * @param element an element from the user's selection or whatever
	 *
	 * @return whether the {@code element} is acceptable to the action
	 */
	protected boolean isAcceptable(Object element) {
		// The default accepts everything, so filtering returns the selection unchanged.
		return true;
	}

	/**
	 * Obtains the action that is using me.
	 * @return my action
	 */
	protected IAction getAction() {
		return action;
	}

	/**
	 * Sets the action that is using me.
	 * @param action my action
	 */
	protected void setAction(IAction action) {
		this.action = action;
	}
}
