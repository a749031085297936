/*
 * Background job that lays out a GEF diagram and applies the result as one command on the editor's
 * command stack. A request carries the editor and the routing options, and runLayout either
 * schedules the job through JobManager or hands it to the manager with a monitor and a log.
 * doExecute refreshes the edit parts on the UI thread, then builds an EditPartLayout with a
 * provider chosen for its graph model and computes the layout input. It applies the layout on a
 * separate LayoutThread while polling for cancellation. A finished thread's command is executed,
 * optionally animated, and runs longer than 300 ms are logged with the graph size.
 */
package com.velmetia.obf.layoutjob;

import com.velmetia.obf.computation.Computation;
import com.velmetia.obf.concurrent.BlockingRunner;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.jobs.AbstractJob;
import com.velmetia.obf.jobs.JobManager;
import com.velmetia.obf.jobs.JobUtil;
import com.velmetia.diagrams.layout.EditPartLayout;
import com.velmetia.diagrams.layout.GraphPreviewCanvas;
import com.velmetia.diagrams.layout.LayoutMessage;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.diagrams.layout.LayoutProvider;
import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.obf.saveables.ModelUiRunner;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.draw2d.Animation;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LayoutJob extends AbstractJob<LayoutJob.LayoutRequest> {
	
	/**
	 * Input for job.
	 * 
	 */
	public static class LayoutRequest extends AbstractJob.Request {
		/**
		 * The editor the layout is performed for.
		 */
		public final GraphicalEditor editor;

		/**
		 * Options for the layout
		 */
		public final RoutingOptions layoutOptions;

		/**
		 * Constructor for a layout request.
		 * 
		 * @param editor
		 *            editor the layout is performed for
		 */
		public LayoutRequest(GraphicalEditor editor,
				RoutingOptions layoutOptions) {
			this.editor = editor;
			this.layoutOptions = layoutOptions;
		}
	}

	/**
	 * A factory for the layout job.
	 * 
	 * 
	 */
	public static final class LayoutJobFactory extends
			AbstractJob.Factory<LayoutJob, LayoutJob.LayoutRequest> {
		@Override
		public LayoutJob create(
				final LayoutJob.LayoutRequest request) {
			return new LayoutJob(request);
		}
	}

	/**
	 * Threshold in milliseconds above which doExecute logs the duration: a run of 450 ms is
	 * logged, one of exactly 300 ms is not.
	 */
	private static final int LONG_LAYOUT_MS = 300;

	protected LayoutJob(final LayoutJob.LayoutRequest request) {
		super("Layout Diagram", request);
	}

	public static void runLayout(GraphicalEditor editor,
			RoutingOptions layoutOptions) {
		LayoutRequest request = new LayoutRequest(editor,
				layoutOptions);
		// Returns at once; the job runs later under the rule from getRule.
		JobUtil.toJob(JobManager.getInstance().createJob(request)).schedule();
	}

	public static void runLayout(GraphicalEditor editor,
			RoutingOptions layoutOptions, IProgressMonitor monitor,
			StatusLog diag) throws JobManager.JobFailedException {
		LayoutRequest request = new LayoutRequest(editor,
				layoutOptions);
		JobManager manager = JobManager.getInstance();
		// Unlike the method above, this hands the caller's monitor and status log to the manager's
		// runJob, which can throw JobFailedException.
		manager.runJob(manager.createJob(request), monitor, diag);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		final SubMonitor subMonitor = SubMonitor.convert(monitor);
		final GraphicalEditor editor = getRequest().editor;
		final RoutingOptions layoutOptions = getRequest().layoutOptions;

		// Start time for the duration check at the end, which therefore covers the refresh, the
		// computation, the waiting and any cancellation.
		long step = System.currentTimeMillis();
		
		List children = ((RootEditPart) editor.getAdapter(EditPart.class)).getContents().getChildren();

		 // Refresh the UI elements directly.
		 editor.getSite().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				for (Iterator<?> iterator = children.iterator(); iterator
						.hasNext();) {
					EditPart editPart = (EditPart) iterator.next();
					editPart.refresh();
				}

				Object editorAdapter = editor
						.getAdapter(GraphicalViewer.class);

				if (editorAdapter != null) {
					((GraphicalViewer) editorAdapter)
							.flush();
				}
			}
		});

		// Made after the refresh: the model keeps the nodes and connections that it first reads
		// (for the provider's choice), which the UI thread may still be adding before it.
		final EditPartLayout layout = createLayoutModel(layoutOptions);
		
		// The selectable flag follows the debug-windows setting and is read again on every run.
		layoutOptions.setSelectable(LayoutPlugin.isDebugWindowsEnabled());

		// Computing the interim results
		subMonitor.subTask("Calculating layout");
		@SuppressWarnings("rawtypes")
		Computation<Object> comp = new Computation<Object>() {
			public Object calculate() {
				return layout.doLayout(layoutOptions);
			}
		};
		
		// The result of layout.doLayout becomes the input that the layout thread applies.
		Object layoutInput = BlockingRunner.run(comp)
				.getResult();

		LayoutThread thread = new LayoutThread(layout, layoutInput,
				layoutOptions);
		thread.start();

		// Polling every 100 ms means cancellation is noticed within about that time; the loop also
		// ends when the thread dies, whether it finished or threw.
		while (!subMonitor.isCanceled() && thread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Task cancelled while the layout is still running
		if (subMonitor.isCanceled() && thread.isAlive()) {
			subMonitor.subTask("Cancel layout process");
			thread.stop();
		}

		// finished is set only after applyLayout returns, so a thread that was stopped or threw
		// applies nothing.
		if (thread.isFinished()) {
			final Command command = thread.getResultCommand();
			final GraphicalViewer viewer = (GraphicalViewer) editor
					.getAdapter(GraphicalViewer.class);

			Control control = viewer.getControl();

			// The control is checked here and again inside the runnable, because the editor may
			// close between scheduling and running.
			if (control != null && !control.isDisposed()) {
				ModelUiRunner.runAsJob(new Runnable() {
					public void run() {
						Control control = viewer.getControl();

						if (control != null && !control.isDisposed()) {
							// markBegin records the figure positions before the command, so that
							// Animation.run animates them to the new layout; begun only where it is
							// run, so a job that applies no layout (its thread failed on parts that
							// an undo removed, or the editor closed) leaves no animation begun.
							if (layoutOptions.getVisible()) {
								Animation.markBegin();
							}
							((CommandStack) editor.getAdapter(CommandStack.class))
									.execute(command);

							// Lays out the diagram visually
							if (layoutOptions.getVisible()) {
								Animation.run();
							}

							// Debug preview shells open only after the command has run.
							logLayoutStates(editor, layout);
						}
					}
				}, "Layout diagram", editor.getSite().getShell().getDisplay(),
						null);
			}
		}

		long duration = System.currentTimeMillis() - step;

		// Check time and log long-running layouts
		if (duration > LONG_LAYOUT_MS) {
			// Counts come from the layout model; for example, a 450 ms run over 12 nodes and 15
			// connections logs the arguments 450, 12 and 15.
			ConnectionPolicy graphDefinition = layout.getModel();
			int nodes = graphDefinition.getChildren().size();
			int edges = graphDefinition.getConnections().size();

			StatusLog.getInstance().logMessageArgs(LayoutMessage.LAYOUT_DURATION,
					new Object[] { duration, nodes, edges });
		}

		// The cancel status is returned whenever the monitor was cancelled, even if the thread had
		// already finished and its command was queued.
		return subMonitor.isCanceled() ? Status.CANCEL_STATUS
				: Status.OK_STATUS;
	}

	/**
	 * Builds the layout model from the viewer's contents edit part; the registry picks a provider
	 * for the resulting graph model, and the provider receives the options as feedback before it
	 * is attached.
	 */
	private EditPartLayout createLayoutModel(RoutingOptions layoutOptions) {
		final LayoutRequest request = getRequest();
		GraphicalEditPart diagramEditPart = (GraphicalEditPart) ((RootEditPart) request.editor
				.getAdapter(EditPart.class)).getContents();
		EditPartLayout layout = new EditPartLayout(diagramEditPart);

		final ConnectionPolicy graphDef = layout.getModel();
		final LayoutProvider provider = LayoutPlugin.getInstance()
				.getLayoutRegistry().findProvider(graphDef);
		provider.setFeedback(layoutOptions);
		layout.setProvider(provider);
		return layout;
	}

	/**
	 * Only when debug windows are enabled, opens two preview shells: the provider cache before the
	 * layout and the provider graph model after it.
	 */
	private void logLayoutStates(final GraphicalEditor editor,
			EditPartLayout layout) {

		if (LayoutPlugin.isDebugWindowsEnabled()) {
			String labelBefore = layout.getLabel() + " - Layout -> Before";
			showDiagramShell(editor, layout.getProviderCache(), labelBefore);
			String labelAfter = layout.getLabel() + " - Layout -> After";
			showDiagramShell(editor, layout.getProviderGraphModel(),
					labelAfter);
		}
	}

	/**
	 * Opens a separate top-level shell on the editor's display, filled by a preview canvas with a
	 * 10-pixel margin.
	 */
	private void showDiagramShell(final GraphicalEditor editor,
			final GraphPolicy<?, ?> graph, String title) {
		Shell shell = new Shell(editor.getSite().getShell().getDisplay());
		shell.setText(title);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		shell.setLayout(layout);

		GraphPreviewCanvas.create(shell, graph);

		shell.open();
	}

	/**
	 * A new rule on each call is enough, because conflicts are decided by editor identity, not by
	 * rule identity.
	 */
	@Override
	public ISchedulingRule getRule() throws CoreException {
		return new EditorSchedulingRule(getRequest().editor);
	}

	@Override
	protected AbstractJob.JobKind jobKind() {
		return AbstractJob.JobKind.LAYOUT;
	}
}
