/*
 * Opens a class diagram for the active Mylyn task from a background workspace job. The job builds
 * the context package in a transaction, where subclasses add content through populateDiagram, and
 * checks that a task context is active. It then opens the editor on the UI thread and has the
 * focus listener focus the diagram; beforeLayout and afterLayout are empty hooks around that last
 * step.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.mylyn.focus.FocusPlugin;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.context.ContextModelUtil;
import com.velmetia.obf.focus.FocusDiagramUtil;
import com.velmetia.obf.ui.DisplayUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.uml2.uml.Package;

public abstract class AbstractTaskDiagramHandler extends AbstractHandler {

	/**
	 * Splits 151 ticks as 1 for fetching the context model, 50 for populateDiagram and 100 for the
	 * active-context check; returns null without that check if the monitor was already cancelled.
	 */
	protected Package buildDiagramPackage(IProgressMonitor monitor, final URI uri) throws CoreException {
		final SubMonitor subMonitor = SubMonitor.convert(monitor, 151);

		final TransactionUtils.ExecutionResult<Package> outcome = TransactionUtils.executeWithResult(new RunnableWithResult.Impl<Package>() {
			@Override
			public void run() {
				setResult(createPackage());
			}

			public Package createPackage() {
				if (subMonitor.isCanceled())
					return null;
				final Package pkg = ContextModelUtil.getContextModel();
				subMonitor.worked(1);
				final IProgressMonitor monitor = subMonitor.newChild(50);

				populateDiagram(monitor, pkg, uri);
				monitor.done();
				return pkg;
			}

		}, "Preparing Task-focussed Classdiagram");
		// Transaction failures become an ERROR CoreException carrying the caught exception as
		// cause; the monitor is completed first.
		if (outcome.getException() != null) {
			subMonitor.done();
			throw new CoreException(
					new Status(Status.ERROR, "com.velmetia.diagrams.classdiagram.mylyn", "Error preparing task-focussed Classdiagram", outcome.getException()));
		}

		Package pkg = outcome.getResult();
		if (pkg != null) {
			SubMonitor monitor2 = subMonitor.newChild(100);
			ensureActiveContext(pkg, monitor2);
			monitor2.done();
		}
		return pkg;
	}

	/**
	 * Checks that a task context is active before the diagram is opened.
	 * 
	 * @param pkg
	 *            the package prepared for the diagram
	 * @param subMonitor
	 *            the progress monitor
	 * @throws CoreException
	 *             if no task context is active
	 */
	protected void ensureActiveContext(Package pkg, SubMonitor subMonitor) throws CoreException {
		IInteractionContext context = ContextCore.getContextManager().getActiveContext();
		if (context == null) {
			throw new CoreException(
					new Status(Status.ERROR, "com.velmetia.diagrams.classdiagram.mylyn", "Unable to create context diagram: No task active!"));
		} else {
			FocusDiagramUtil.flushPendingWork();
		}
	}

	protected abstract void populateDiagram(IProgressMonitor monitor, Package pkg, URI uri);

	/**
	 * Returns null at once; the diagram is built and opened later by the scheduled job.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Display display = DisplayUtil.getStandardDisplay();
		BundleJob.BundleWorkspaceJob job = new BundleJob.BundleWorkspaceJob(FocusPlugin.getInstance(), "Opening Task-focussed Classdiagram") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				// 102 ticks: 51 for the build, 1 for opening the editor and 50 for focusing;
				// setWorkRemaining(51) makes the last two steps share exactly 51, whatever the
				// build consumed.
				SubMonitor subMonitor = SubMonitor.convert(monitor, 102);
				final URI uri = FocusDiagramUtil.getActiveContextUri();
				// A CoreException from the build, such as no active task, leaves runInWorkspace
				// and ends the job before any editor opens.
				buildDiagramPackage(subMonitor.newChild(51), uri);
				if (subMonitor.isCanceled())
					return Status.CANCEL_STATUS;
				subMonitor.setWorkRemaining(51);

				// The one-element array carries the editor out of the Runnable, which can only
				// capture final locals; syncExec waits until the UI thread has opened it.
				final IEditorPart[] editors = new IEditorPart[1];
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						editors[0] = openEditor(uri);
					}
				});
				subMonitor.worked(1);

				// Any other or null editor ends the job with OK status, skipping both hooks and
				// the focusing.
				if (editors[0] instanceof DiagramEditor) {
					final DiagramEditor editor = (DiagramEditor) editors[0];
					beforeLayout(editor);
					FocusPlugin.getInstance().getFocusListener().focusDiagram(editor, subMonitor.newChild(50), true,
							new Runnable() {

								public void run() {
									afterLayout(editor);
								}
							});
				}
				subMonitor.done();
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		return null;
	}

	protected void beforeLayout(DiagramEditor editor) {
		// DO NOTHING
	}

	protected void afterLayout(DiagramEditor editor) {
		// DO NOTHING
	}

	protected IEditorPart openEditor(final URI uri) {
		return DiagramUtils.openEditor(new ContextDiagramInput(uri),
				"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
	}

}
