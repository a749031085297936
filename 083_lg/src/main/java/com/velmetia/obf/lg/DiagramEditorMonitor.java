/*
 * Sets Activator.setEnabled to whether any class diagram editor in the workbench currently shows
 * input whose URI the context handler accepts. register attaches one WorkbenchTracker to the
 * workbench, to each existing window and to each page of those windows. The tracker also attaches
 * itself to windows and pages opened later. Each relevant event runs updateMonitoring, which
 * rescans the whole workbench rather than tracking changes. unregister detaches from the same
 * places so that register can attach a fresh tracker.
 */
package com.velmetia.obf.lg;

import com.velmetia.mylyn.bridge.Activator;
import com.velmetia.mylyn.uml.ContextUriHandler;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Follows workbench windows, pages and parts, and passes Activator.setEnabled whether any class
 * diagram editor currently shows diagram input.
 */
public class DiagramEditorMonitor {

    /**
     * Null while unregistered. One instance serves as window, page and part listener, and a
     * non-null value stops register from attaching twice.
     */
    private WorkbenchTracker tracker;

    private static final String EDITOR_ID = "com.velmetia.diagrams.classdiagram.gef.editors.Editor";

    /**
     * Register the listeners necessary to monitor the status of other IWorkbenchParts
     */
    public void register() {
        if (tracker == null) {
            tracker = new WorkbenchTracker();
            addListeners();
        }
    }

    /**
     * Remove any listeners that were added through this controller.
     */
    public void unregister() {
        // The field is read into a local and cleared first, so a later register sees null and
        // builds a new tracker, while removal still uses the old instance.
        WorkbenchTracker listener = tracker;
        if (listener != null) {
            tracker = null;
            IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.removeWindowListener(listener);
            for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
                window.removePageListener(listener);
                for (IWorkbenchPage page : window.getPages()) {
                    page.removePartListener(listener);
                }
            }
        }
    }

    /**
     * Expects tracker to be set already, as register does before calling this. Windows opened
     * later are picked up through windowOpened instead.
     */
    void addListeners() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.addWindowListener(tracker);
        for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
            addWindow(window);
        }
    }

    void addWindow(IWorkbenchWindow window) {
        window.addPageListener(tracker);
        for (IWorkbenchPage page : window.getPages()) {
            addPart(page);
        }
    }

    void addPart(IWorkbenchPage page) {
        page.addPartListener(tracker);
    }

    private boolean isDiagramInput(IEditorInput input) {
        // Input that does not adapt to an EMF URI gives null and counts as not diagram input, as
        // does a URI whose scheme the context handler rejects.
        URI file = input.getAdapter(URI.class);
        if (file != null) {
    	    if (ContextUriHandler.isSchemeUri(file)) {
    	        return true;
    	    }
    	}            
        return false;
    }

    private final class WorkbenchTracker implements IPageListener, IPartListener, IWindowListener, IWorkbenchListener {

        public void partOpened(IWorkbenchPart part) {
            updateMonitoring();
        }

        public void partClosed(IWorkbenchPart part) {
            updateMonitoring();
        }

        public void partBroughtToTop(IWorkbenchPart part) {
            // do nothing
        }

        public void partActivated(IWorkbenchPart part) {
            updateMonitoring();
        }

        public void partDeactivated(IWorkbenchPart part) {
            // do nothing
        }

        public void windowActivated(IWorkbenchWindow window) {
            updateMonitoring();
        }

        public void windowDeactivated(IWorkbenchWindow window) {
            // do nothing
        }

        /**
         * Closing a window or page starts no rescan here; the flag is recomputed by the next event
         * that calls updateMonitoring.
         */
        public void windowClosed(IWorkbenchWindow window) {
            // do nothing
        }

        /**
         * The new window gets a page listener and part listeners for its existing pages before the
         * recheck; otherwise its later part events would go unnoticed.
         */
        public void windowOpened(IWorkbenchWindow window) {
            addWindow(window);
            updateMonitoring();
        }

        public void pageActivated(IWorkbenchPage page) {
            updateMonitoring();
        }

        public void pageClosed(IWorkbenchPage page) {
            // do nothing
        }

        public void pageOpened(IWorkbenchPage page) {
            addPart(page);
            updateMonitoring();
        }

        /**
         * Detaches all listeners and returns true, so shutdown is not vetoed.
         */
        public boolean preShutdown(IWorkbench workbench, boolean forced) {
            unregister();
            return true;
        }

        public void postShutdown(IWorkbench workbench) {
            // do nothing
        }
    }

    /* package */ void updateMonitoring() {
        // Stops at the first window with a match, and setEnabled is called on every rescan even if
        // the result is unchanged. For example, with two windows where only the first holds a
        // matching editor, the result is true without the second window being examined.
        boolean hasDiagramEditor = false;
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            if (hasDiagramEditorInWindow(window)) {
                hasDiagramEditor = true;
                break;
            }
        }

        if (hasDiagramEditor) {
            enableMonitoring();
        } else {
            disableMonitoring();
        }
    }

    private boolean hasDiagramEditorInWindow(IWorkbenchWindow window) {
        for (IWorkbenchPage page : window.getPages()) {
            if (hasDiagramEditor(page)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDiagramEditor(IWorkbenchPage page) {
        for (IEditorReference editorReference : page.findEditors(null, EDITOR_ID, IWorkbenchPage.MATCH_ID)) {
            // Passing false leaves editors that are not yet instantiated unrestored, so they are
            // skipped and do not count until they are created.
            IEditorPart editor = editorReference.getEditor(false);
            if (editor == null) {
                continue;
            }
            if (isDiagramInput(editor.getEditorInput())) {
                return true;
            }
        }
        return false;
    }

    private void disableMonitoring() {
        Activator.setEnabled(false);
    }

    private void enableMonitoring() {
        Activator.setEnabled(true);
    }
}
