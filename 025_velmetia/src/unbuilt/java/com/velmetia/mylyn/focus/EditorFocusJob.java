/*
 * Mylyn context listener that keeps a DiagramFocusState per diagram editor in step with the active
 * task context and drives diagram refreshes. scheduleUpdate posts a batch of events as a
 * DiagramFocusRunnable, and the per-editor runnables call handleContextEvent, which rebuilds or
 * patches that editor's state. Separately, a post-selection listener queues focused diagram
 * editors on the PendingFocusJob worker. Its run hands the queue over as pendingEditors for the
 * next scheduleUpdate and posts a refresh of those editors. States are created lazily and dropped
 * only by removeState.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.obf.context.ContextJob;
import com.velmetia.obf.context.ModelSelectionSupport;
import com.velmetia.obf.focus.FocusDiagramHelper;
import com.velmetia.obf.display.DisplayUtil;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.util.BundleUtil;
import com.velmetia.obf.util.ResourceUtil;
import com.velmetia.obf.workbench.EditorUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.mylyn.context.core.ContextChangeEvent;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.monitor.ui.MonitorUi;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.WorkbenchJob;
import org.eclipse.uml2.uml.Element;
import org.osgi.framework.Bundle;

/**
 * Context listener for resolving interest changes to the element that is being
 * edited.
 */
public class EditorFocusJob extends ContextJob {

	@SuppressWarnings("boxing")
	private class PendingFocusJob extends JobWorker {

		private List<DiagramEditor> queuedEditors;

		public PendingFocusJob(Bundle bundle, String name, int interest) {
			super(bundle, name, interest);
		}

		@Override
		public synchronized void submitPart(Object part) {
			if (part instanceof DiagramEditor) {
				queueEditor((DiagramEditor) part);
			} else {
				super.submitPart(part);
			}
		}

		/**
		 * A null list means no run is pending, so only the first editor since the last run
		 * schedules the job. Duplicates are ignored: selections in editors A, A, B queue [A, B].
		 */
		private void queueEditor(DiagramEditor editor) {
			if (queuedEditors == null) {
				schedule(getInterval());
				queuedEditors = new LinkedList();
			}
			if (!queuedEditors.contains(editor)) {
				queuedEditors.add(editor);
			}
		}

		@Override
		public boolean shouldRun() {
			if ((queuedEditors != null && !queuedEditors.isEmpty()) || super.shouldRun()) {
				return true;
			}
			return false;
		}

		/**
		 * Swaps the queue out under the same lock that submitPart holds and publishes it as
		 * pendingEditors. The display is the one recorded by contextChanged, or the default
		 * display when none was recorded.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {

			List<DiagramEditor> editors;
			synchronized (this) {
				if (queuedEditors != null) {
					editors = queuedEditors;
					queuedEditors = null;
				} else {
					editors = new LinkedList();
				}
				pendingEditors = editors;
			}

			final Display display = (EditorFocusJob.this.display == null) ? DisplayUtil.getDefaultDisplay()
					: EditorFocusJob.this.display;
			final List<DiagramEditor> editors2 = editors;

			super.run(monitor);
			// The refresh goes through two nested asyncExec calls, so it runs after whatever was
			// already queued on the display when the inner runnable was posted.
			display.asyncExec(new Runnable() {

				public void run() {
					display.asyncExec(new Runnable() {
						public void run() {
							refreshDiagrams(editors2);
						}
					});
				}

			});

			return Status.OK_STATUS;
		}

	}

	public EditorFocusJob() {
		super("Update editor focus", 300);
		registerEditorSelectionListener();
	}

	protected JobWorker createFocusJob(Bundle bundle, String name, int interest) {
		return new PendingFocusJob(bundle, name, interest);
	}

	@Override
	protected JobBase createPendingJob(Bundle bundle, String name, int interest) {
		return createFocusJob(bundle, name, interest);
	}

	private final Map<DiagramEditor, DiagramFocusState> diagramStates = new LinkedHashMap();
	/**
	 * Editors handed over by the last worker run and waiting for scheduleUpdate; it is written and
	 * claimed only inside synchronized blocks.
	 */
	private List<DiagramEditor> pendingEditors;
	/**
	 * Display of the thread that delivered the first context event since the last scheduleUpdate;
	 * null means the default display.
	 */
	private transient Display display;

	/**
	 * UI job that schedules only while its bundle is active, and reports both the bundle and
	 * BundleUtil.class as job families, so job-manager family queries such as find or cancel can
	 * select it.
	 */
	public abstract static class BundleWorkbenchJob extends WorkbenchJob {
		public BundleWorkbenchJob(Plugin plugin, String name) {
			this(plugin.getBundle(), name);
		}

		public BundleWorkbenchJob(Bundle bundle, String name) {
			super(name);
			this.bundle = bundle;
		}

		@Override
		public boolean shouldSchedule() {
			return super.shouldSchedule() && BundleUtil.isActive(bundle);
		}

		@Override
		public boolean shouldRun() {
			return super.shouldSchedule() && BundleUtil.isActive(bundle);
		}
		
		public boolean belongsTo(Object family) {
			return (family == bundle || family == BundleUtil.class);
		}

		private final Bundle bundle;

	}

	/**
	 * Keeps the first non-null display of a batch; Display.getCurrent gives null off the UI
	 * thread, so the field can stay null.
	 */
	@Override
	public void contextChanged(ContextChangeEvent event) {
		if (display == null) {
			display = Display.getCurrent();
		}

		super.contextChanged(event);
	}

	/**
	 * Resets the recorded display so the next batch records its own. It also claims pendingEditors
	 * and leaves null behind, so each handed-over list goes to one batch only.
	 */
	public void scheduleUpdate(List<ContextChangeEvent> events) {

		List updatedEditors;
		Display display = (this.display == null) ? DisplayUtil.getDefaultDisplay() : this.display;
		this.display = null;

		synchronized (getWorker()) {
			updatedEditors = pendingEditors;
			pendingEditors = null;
		}

		display.asyncExec(new DiagramFocusRunnable(this, events, updatedEditors));
	}

	/**
	 * Null or empty input does nothing. Each editor gets its own runnable on the default display,
	 * which reads the extend-focus flag when it runs and applies focus from the editor's state,
	 * creating that state if needed.
	 */
	private void refreshDiagrams(List editors) {
		if (editors == null || editors.isEmpty()) {
			return;
		}

		// refresh all pending editors
		Display disp = DisplayUtil.getDefaultDisplay();
		for (Iterator it = editors.iterator(); it.hasNext();) {
			final DiagramEditor editor = (DiagramEditor) it.next();
			disp.asyncExec(new Runnable() {
				public void run() {
					boolean wasExtended = FocusDiagramHelper.isExtendFocusActive(editor);
					FocusDiagramHelper.focusContents(getOrCreateState(editor), wasExtended, null);
				}
			});
		}
	}

	private void registerEditorSelectionListener() {
		ISelectionListener l = new ISelectionListener() {
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				// Only selections in diagram editors with focus on, while a task context is
				// active, reach the worker queue.
				if (part instanceof DiagramEditor && ContextCore.getContextManager().isContextActive()
						&& FocusDiagramHelper.isFocusActive((DiagramEditor) part)) {
					getWorker().submitPart(part);
				}
			}
		};
		MonitorUi.addWindowPostSelectionListener(l);
	}

	/**
	 * First rebuilds the whole state from the event's context when needsRefresh finds differing
	 * counts. For interest and landmark events, uml2 elements that are still interesting are
	 * marked dirty and the others are removed. For deletions, uml2 elements are removed, and
	 * CLEARED empties the state. Dirty elements are then merged in; the result is true if anything
	 * changed.
	 */
	boolean handleContextEvent(DiagramEditor diagram, ContextChangeEvent event) {
		boolean refresh;
		Collection dirty = new LinkedHashSet();
		refresh = false;
		DiagramFocusState state = getOrCreateState(diagram);

		IInteractionContext ctx = event.getContext();
		if (state.needsRefresh(ctx)) {
			refresh = applyContext(ctx, state);
		}

		Resource rootResource = ResourceUtil.getResource(diagram.getModel()).eResource();
		switch (event.getEventKind()) {
		case CLEARED:
			// clearAll stands first so that it still runs when refresh is already true.
			refresh = state.clearAll() || refresh;
			dirty.clear();
			break;
		case INTEREST_CHANGED:
		case LANDMARKS_ADDED:
		case LANDMARKS_REMOVED:
			for (Iterator it2 = event.getElements().iterator(); it2.hasNext();) {
				IInteractionElement element = (IInteractionElement) it2.next();
				if (!"uml2".equals(element.getContentType())) {
					continue;
				}

				if (element.getInterest().isInteresting()) {
					dirty.add(element);
					continue;
				}

				dirty.remove(element);
				Element modelElement = ModelSelectionSupport.findElement(element, rootResource);
				if (modelElement != null) {
					state.removeElement(modelElement);
					refresh = true;
				}
			}
			break;
		case ELEMENTS_DELETED:
			for (Iterator it2 = event.getElements().iterator(); it2.hasNext();) {
				IInteractionElement element = (IInteractionElement) it2.next();
				if (!"uml2".equals(element.getContentType())) {
					continue;
				}

				dirty.remove(element);
				Element modelElement = ModelSelectionSupport.findElement(element, rootResource);
				if (modelElement != null) {
					state.removeElement(modelElement);
					refresh = true;
				}
			}
		}

		refresh |= updateFocusedElements(diagram, dirty);

		return refresh;
	}

	/**
	 * Clears the state and refills it from the interesting uml2 elements. The result is true if at
	 * least one of them resolved to a model element, and always true for a null context.
	 */
	private boolean applyContext(IInteractionContext ctx, DiagramFocusState state) {
		boolean refresh;
		refresh = false;
		state.clearAll();
		if (ctx != null) {
			for (Iterator it2 = ctx.getInteresting().iterator(); it2.hasNext();) {
				IInteractionElement element = (IInteractionElement) it2.next();
				if (!"uml2".equals(element.getContentType())) {
					continue;
				}

				refresh |= state.updateElement(element) != null;
			}
		} else {
			refresh = true;
		}
		return refresh;
	}

	private boolean updateFocusedElements(DiagramEditor diagram, Collection dirty) {
		boolean refresh = false;
		DiagramFocusState state = getOrCreateState(diagram);
		for (Iterator it = dirty.iterator(); it.hasNext();) {
			IInteractionElement element = (IInteractionElement) it.next();
			if (!"uml2".equals(element.getContentType())) {
				continue;
			}

			if (state.updateElement(element) != null) {
				refresh = true;
			}
		}
		return refresh;
	}

	/**
	 * A new state copies the initial node contents and, when its counts disagree with the active
	 * context, is filled from that context before it is stored.
	 */
	private DiagramFocusState getOrCreateState(DiagramEditor diagram) {
		DiagramFocusState state = diagramStates.get(diagram);
		if (state == null) {

			// initialize contents
			state = new DiagramFocusState(diagram);
			state.initialize();

			// set focus based on current context
			IInteractionContext ctx = ContextCore.getContextManager().getActiveContext();
			if (state.needsRefresh(ctx)) {
				applyContext(ctx, state);
			}

			diagramStates.put(diagram, state);
		}
		return state;
	}

	/**
	 * Schedules one UI job per open diagram: editors with focus on are refocused, and for the rest
	 * the state, created if missing, is passed to removeState.
	 */
	public void focusOpenDiagrams() {
		List openDiagrams = EditorUtil.getOpenDiagrams();
		for (Iterator it = openDiagrams.iterator(); it.hasNext();) {
			final DiagramEditor editor = (DiagramEditor) it.next();
			final BundleWorkbenchJob job = new BundleWorkbenchJob(FocusPlugin.getInstance(), "Changing Diagram Focus") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (FocusDiagramHelper.isFocusActive(editor)) {
						focusDiagram(editor, monitor, FocusDiagramHelper.isExtendFocusActive(editor), null);
					} else {
						DiagramFocusState state = getOrCreateState(editor);
						removeState(state);
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
	}

	public void focusDiagram(DiagramEditor diagram, IProgressMonitor monitor, boolean extendFocus, Runnable plImpl) {
		focusDiagramState(getOrCreateState(diagram), monitor, extendFocus, plImpl);
	}

	/**
	 * Throws when no task context is active. Clears the state and rebuilds it from all interesting
	 * elements, with no uml2 filter, and updateElement skips those that don't resolve. With
	 * extendFocus set and focus required by the resource, FocusDiagramHelper.shutdown gets 100 of
	 * the 110 progress units; otherwise the remaining work is cut to the 10 used by the element
	 * loop.
	 */
	public void focusDiagramState(DiagramFocusState diagramState, IProgressMonitor monitor, boolean extendFocus,
			Runnable plImpl) {
		SubMonitor mon = SubMonitor.convert(monitor, 100 + 10);

		IInteractionContext activeContext = ContextCore.getContextManager().getActiveContext();
		if (activeContext == null) {
			throw new RuntimeException("Unable to focus diagram: No task active!");
		}

		diagramState.clearAll();

		Resource rs = diagramState.getDiagram().getRootElement().eResource();

		List interesting = activeContext.getInteresting();
		boolean focusRequired = extendFocus && ModelSelectionSupport.isFocusRequired(rs);

		if (focusRequired) {

			IProgressMonitor sub = mon.newChild(100);
			FocusDiagramHelper.shutdown();
			sub.done();

		} else {
			mon.setWorkRemaining(10);
		}

		IProgressMonitor sub = mon.newChild(10);
		sub.beginTask("Updating interest model", interesting.size());

		for (Iterator it = interesting.iterator(); it.hasNext();) {
			IInteractionElement el = (IInteractionElement) it.next();
			diagramState.updateElement(el);
			sub.worked(1);
		}
		sub.done();

		FocusDiagramHelper.focusContents(diagramState, extendFocus, plImpl);

		mon.done();
	}

	/**
	 * Hands the state to FocusDiagramHelper before removing it from the per-editor map.
	 */
	public void removeState(DiagramFocusState diagramState) {
		FocusDiagramHelper.focusDiagramContents(diagramState);

		// remove state
		diagramStates.remove(diagramState.getEditor());
	}

}
