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
 * The common basis for action delegates in the UmlLab UI plug-in.
 */
public abstract class AbstractActionDelegate implements IActionDelegate,
        IEditorActionDelegate, IObjectActionDelegate, IViewActionDelegate,
        IWorkbenchWindowActionDelegate {

    /**
     * Holds whichever window, editor, view or part was set last; each typed getter returns null
     * when the stored object is a different kind.
     */
    private IAction action;
    private ISelection selection;
    private Object activePart;

    /**
     * Access the workbench <tt>window</tt> if one has been stored.
     * 
     * @return the <tt>IWorkbenchWindow</tt>. Returns <tt>null</tt> if the
     *         stored part is not a workbench window.
     */
    protected IWorkbenchWindow getWindow() {
        return (activePart instanceof IWorkbenchWindow) ? (IWorkbenchWindow) activePart
            : null;
    }

    /**
     * Standard IWorkbenchWindowActionDelegate init method. <tt>window</tt>
     * is
     * stored for future reference.
     * 
     * @param window the <tt>IWorkbenchWindow</tt> for the action.
     */
    public void init(IWorkbenchWindow window) {
        setPart(window);
    }

    /**
     * Sets the active part. <tt>part</tt> is stored for future reference.
     * 
     * @param part the active part to be used by other methods.
     */
    protected void setPart(Object part) {
        activePart = part;
    }

    /**
     * Access the stored part as <tt>activeEditor</tt>.
     * 
     * @return the active {@link IEditorPart} or <tt>null</tt> if the stored
     *         part is not an editor.
     */
    protected IEditorPart getActiveEditor() {
        return (activePart instanceof IEditorPart) ? (IEditorPart) activePart
            : null;
    }

    /**
     * Standard IEditorActionDelegate method. <tt>action</tt> and
     * <tt>targetEditor</tt> are stored for future reference via getters.
     * 
     * @param action the {@link IAction} for the action delegate.
     * @param targetEditor the <tt>IEditorPart</tt> for the action.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        setAction(action);
        setPart(targetEditor);
    }

    /**
     * Access the stored part as workbench part.
     * 
     * @return the <tt>activePart</tt> of the workbench.
     */
    protected IWorkbenchPart getActivePart() {
        return (activePart instanceof IWorkbenchPart) ? (IWorkbenchPart) activePart
            : null;
    }

    /**
     * Standard IObjectActionDelegate method. <tt>action</tt> and
     * <tt>targetPart</tt> are stored for future reference via getters.
     * 
     * @param action the {@link IAction} for the action delegate.
     * @param targetPart the <tt>IWorkbenchPart</tt> for the action.
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        setAction(action);
        // Assigns the field directly instead of calling setPart, so subclass overrides of setPart
        // do not run on this path.
        activePart = targetPart;
    }

    /**
     * Access the active <tt>view</tt> of the workbench.
     * 
     * @return the stored part as {@link IViewPart}, or <tt>null</tt> if it
     *         is not a view.
     */
    protected IViewPart getActiveView() {
        return (activePart instanceof IViewPart) ? (IViewPart) activePart
            : null;
    }

    /**
     * Standard IViewActionDelegate <tt>init</tt> method. <tt>view</tt>
     * is
     * stored for future reference.
     * 
     * @param view the <tt>IViewPart</tt> for the action.
     */
    public void init(IViewPart view) {
        setPart(view);
    }

    /**
     * Dispose the part of this action delegate.
     */
    public void dispose() {
        // Only the part is cleared; the stored action and selection remain.
        setPart(null);
    }

    /**
     * Stores the <tt>action</tt> and runs it.
     * 
     * @param action the {@link IAction} to store and run.
     * @param event Ignored - event information is not used by this class.
     */
    public void runWithEvent(IAction action, Event event) {
        setAction(action);
        // The event is dropped, so subclasses only need to implement run(IAction).
        run(action);
    }

    /**
     * Standard IActionDelegate <tt>selectionChanged</tt> method.
     * <tt>action</tt> and
     * <tt>selection</tt> are stored.
     * 
     * @param action the {@link IAction} for the selection.
     * @param selection the <tt>ISelection</tt> for the action.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        setAction(action);
        this.selection = selection;
    }

    /**
     * Access the selection which is stored by
     * {@link #selectionChanged(IAction, ISelection)}.
     * 
     * @return the selection or <tt>null</tt> if there is none yet.
     */
    protected ISelection getSelection() {
        return selection;
    }

    /**
     * Access the selection as a <tt>IStructuredSelection</tt> which is
     * stored by
     * {@link #selectionChanged(IAction, ISelection)}. The selection could
     * still
     * be empty after this.
     * 
     * @return the selection as {@link IStructuredSelection} or <tt>null</tt>
     *         if there is none yet.
     */
    protected IStructuredSelection getStructuredSelection() {
        return (selection instanceof IStructuredSelection) ? (IStructuredSelection) selection
            : null;
    }

    /**
     * Access the selection as an <tt>ITreeSelection</tt> which is
     * stored by
     * {@link #selectionChanged(IAction, ISelection)}. The selection could
     * still
     * be empty after this.
     * 
     * @return the selection as {@link ITreeSelection} or <tt>null</tt> if
     *         there is none yet.
     */
    protected ITreeSelection getTreeSelection() {
        return (selection instanceof ITreeSelection) ? (ITreeSelection) selection
            : null;
    }

    /**
     * Access the selection as an <tt>IStructuredSelection</tt> which is
     * stored by
     * {@link #selectionChanged(IAction, ISelection)}; possibly filtered by
     * <tt>{@linkplain #isSelectable(Object)}</tt>. The selection could still
     * be empty after this.
     * 
     * @param filter Whether to filter the selection by <tt>isSelectable</tt>.
     * @return the selection as filtered {@link IStructuredSelection} or
     *         <tt>null</tt> if there is none yet.
     */
    protected IStructuredSelection getFilteredStructuredSelection(boolean filter) {
        return filter ? filterStructured(getStructuredSelection())
            : getStructuredSelection();
    }

    /**
     * A null input gives null, and an empty input is returned unchanged. The original instance is
     * also returned when every element passes.
     */
    private IStructuredSelection filterStructured(IStructuredSelection input) {
        if (input == null) {
            return null;
        }

        if (input.isEmpty()) {
            return input;
        }

        List<Object> filtered = new ArrayList<Object>(input.size());
        // Set when at least one element is dropped; only then is a new selection built. For
        // example, [a, b, c] with b rejected gives a new selection [a, c].
        boolean addedAny = false;

        for (Object next : input) {
            if (isSelectable(next)) {
                filtered.add(next);
            } else {
                addedAny = true;
            }
        }

        return addedAny ? new StructuredSelection(filtered) : input;
    }

    /**
     * Access the selection as an <tt>ITreeSelection</tt> which is
     * stored by
     * {@link #selectionChanged(IAction, ISelection)}; possibly filtered by
     * <tt>{@linkplain #isSelectable(Object)}</tt>. The selection could still
     * be empty after this.
     * 
     * @param filter Whether to filter the selection by <tt>isSelectable</tt>.
     * @return the selection as filtered {@link ITreeSelection} or
     *         <tt>null</tt> if there is none yet.
     */
    protected ITreeSelection getFilteredTreeSelection(boolean filter) {
        return filter ? filterTree(getTreeSelection())
            : getTreeSelection();
    }

    /**
     * Compacts the paths in place: next is the write index, and it stays -1 until the first
     * rejected path.
     */
    private ITreeSelection filterTree(ITreeSelection input) {
        if (input == null) {
            return null;
        }

        if (input.isEmpty()) {
            return input;
        }

        TreePath[] paths = input.getPaths();
        // For example, with [p0, p1, p2, p3] and only p1 rejected: next becomes 1 at p1, then p2
        // and p3 are moved down, giving [p0, p2, p3] with next equal to 3.
        int next = -1;
        int i;

        for (i = 0; i < paths.length; i++) {
            TreePath next2 = paths[i];
            boolean selectable = isSelectable(next2.getLastSegment());

            if (selectable) {
                // Before any rejection, selectable paths are already in their final slots and need
                // no move.
                if (next != -1) {
                    paths[next++] = next2;
                }
            } else {
                if (next == -1) {
                    // the selectable paths before this one are already in place
                    next = i;
                }
            }
        }

        if (next != -1) {
            // compact filtered array
            if (next == 0) {
                paths = EMPTY_PATHS;
            } else {
                TreePath[] newPaths = new TreePath[next];
                System.arraycopy(paths, 0, newPaths, 0, newPaths.length);
                paths = newPaths;
            }

            return new TreeSelection(paths);
        }

        // No path was rejected, so the original selection instance is returned.
        return input;
    }

    /**
     * Access the <tt>action</tt> that should be processed by the delegate
     * when run.
     * 
     * @return action <tt>null</tt> if not initialized yet.
     */
    protected IAction getAction() {
        return action;
    }

    /**
     * Sets the <tt>action</tt> that should be processed by the delegate
     * when run.
     * 
     * @param newAction is stored in the delegate.
     */
    protected void setAction(IAction newAction) {
        action = newAction;
    }

    /**
     * A predicate to determine whether some object in the current selection is
     * selectable. The default implementation accepts all objects.
     * 
     * @param object the object in the proposed selection
     * 
     * @return <tt>true</tt> if the object is selectable; <tt>false
     *  </tt> otherwise
     */
    protected boolean isSelectable(Object object) {
        // With this default, both filter methods return their input unchanged.
        return true;
    }

    /**
     * Shared zero-length array for an all-rejected tree selection.
     */
    private static final TreePath[] EMPTY_PATHS = {};
}
