/*
 * Stand-in for Mylyn 3 monitor UI (not served): the selection monitors and the selection
 * listeners, which hear the post selections of every workbench window.
 */
package org.eclipse.mylyn.monitor.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class MonitorUi {

	private static final List<AbstractUserInteractionMonitor> SELECTION_MONITORS = new CopyOnWriteArrayList<AbstractUserInteractionMonitor>();

	private static final List<ISelectionListener> POST_SELECTION_LISTENERS = new CopyOnWriteArrayList<ISelectionListener>();

	private static boolean windowsObserved;

	private static final ISelectionListener DISPATCHER = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			for (ISelectionListener listener : POST_SELECTION_LISTENERS) {
				listener.selectionChanged(part, selection);
			}
			for (AbstractUserInteractionMonitor monitor : SELECTION_MONITORS) {
				monitor.selectionChanged(part, selection);
			}
		}
	};

	private MonitorUi() {
	}

	/**
	 * The monitors that hear every post selection; the list may be changed.
	 */
	public static List<AbstractUserInteractionMonitor> getSelectionMonitors() {
		observeWindows();
		return SELECTION_MONITORS;
	}

	public static void addWindowPostSelectionListener(ISelectionListener listener) {
		observeWindows();
		POST_SELECTION_LISTENERS.add(listener);
	}

	public static void removeWindowPostSelectionListener(ISelectionListener listener) {
		POST_SELECTION_LISTENERS.remove(listener);
	}

	private static synchronized void observeWindows() {
		if (windowsObserved || !PlatformUI.isWorkbenchRunning()) {
			return;
		}
		windowsObserved = true;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
					window.getSelectionService().addPostSelectionListener(DISPATCHER);
				}
				workbench.addWindowListener(new IWindowListener() {
					public void windowOpened(IWorkbenchWindow window) {
						window.getSelectionService().addPostSelectionListener(DISPATCHER);
					}

					public void windowClosed(IWorkbenchWindow window) {
						window.getSelectionService().removePostSelectionListener(DISPATCHER);
					}

					public void windowActivated(IWorkbenchWindow window) {
					}

					public void windowDeactivated(IWorkbenchWindow window) {
					}
				});
			}
		});
	}
}
