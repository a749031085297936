/*
 * Inserts a given collection of UML elements into a diagram editor, optionally lays out the new
 * edit parts or their connections, and then selects the elements. doExecute first asks
 * DiagramUtils to insert the elements. Then, when connection selection is requested and auto
 * layout is enabled for the editor, it sends a layout request through the command history.
 * addElementsAsync runs the same command as a background job through OperationExecutor and passes
 * the combined status to a log the caller supplies.
 */
package com.velmetia.commands;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.logging.StatusLog;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.uml2.uml.Element;

public final class AddElementsCommand extends
		UmlCommand<AddElementsCommand.AddElementsParameters> {

	public static class AddElementsFactory extends
			UmlCommandFactory<AddElementsCommand, AddElementsParameters> {

		@Override
		public AddElementsCommand create(AddElementsParameters params) {
			return new AddElementsCommand(params);
		}

	}

	public static class AddElementsParameters extends UmlCommandArguments {

		private final DiagramEditor editingContext;
		private final Collection<? extends Element> elements;
		private final boolean autoLayout;
		private final Point location;
		private final boolean selectConnections;

		/**
		 * Convenience form that places the elements at (50,50) with autoLayout off.
		 */
		public AddElementsParameters(DiagramEditor editingContext,
				Collection<? extends Element> elements, boolean selectConnections) {
			this(editingContext, elements, new Point(50, 50), false,
					selectConnections);
		}

		public AddElementsParameters(DiagramEditor editingContext,
				Collection<? extends Element> elements, Point location,
				boolean autoLayout, boolean selectConnections) {
			this.editingContext = editingContext;
			this.elements = elements;
			this.location = location;
			this.autoLayout = autoLayout;
			this.selectConnections = selectConnections;
		}
	}

	public AddElementsCommand(AddElementsParameters params) {
		super("Add elements to diagram", params); //$NON-NLS-1$
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		// convert accepts a null monitor. The insertion child gets one tick per element, so 5
		// elements take 5 ticks.
		SubMonitor progress = SubMonitor.convert(monitor);
		Collection<? extends Element> elements = getData().elements;
		final DiagramEditor editingContext = getData().editingContext;
		DiagramUtils.insertElementsIntoDiagram(elements, editingContext,
				getData().location, getData().autoLayout, progress
						.newChild(elements.size()));
		if (getData().selectConnections
				&& LayoutPlugin.isAutoLayoutEnabled(editingContext)) {
			GraphicalViewer viewer = AdapterUtil.getAdapter(
					editingContext, GraphicalViewer.class);
			Collection<GraphicalEditPart> eps = new LinkedHashSet<GraphicalEditPart>();
			// With several elements their own edit parts are laid out; with exactly one, only that
			// element's source and target connections are, not its node.
			boolean singleElement = elements.size() == 1;
			if (!singleElement) {
				for (Element e : elements) {
					addEditPartToCollection(eps, e, viewer, editingContext);
				}
			} else {
				Element e = elements.iterator().next();
				Object node = editingContext.getLayout().mapElement(e, null,
						false);
				Object second = viewer.getEditPartRegistry().get(node);
				if (second instanceof GraphicalEditPart) {
					GraphicalEditPart ep = (GraphicalEditPart) second;
					eps.addAll(ep.getSourceConnections());
					eps.addAll(ep.getTargetConnections());
				}
			}
			// Nothing is laid out when no edit part or connection was found.
			if (!eps.isEmpty()) {
				LayoutRequest layoutRequest = new LayoutRequest();
				// The layout is marked partial whenever the viewer's content edit part has at
				// least one child.
				layoutRequest
						.setPartial(!((GraphicalViewer) editingContext
								.getAdapter(GraphicalViewer.class))
								.getRootEditPart().getContents().getChildren()
								.isEmpty());
				layoutRequest.setSingleElement(singleElement);
				layoutRequest.setEditParts(eps);
				CommandHistory.execute(editingContext, layoutRequest);
			}
		}
		// Display.getCurrent is non-null only on a UI thread, where selection happens at once;
		// from other threads it is posted with asyncExec to the standard display.
		if (Display.getCurrent() != null) {
			DiagramUtils.selectEditParts(editingContext, elements, true, true);
		} else {
			DisplayUtil.getStandardDisplay().asyncExec(new Runnable() {
				public void run() {
					DiagramUtils.selectEditParts(editingContext, elements,
							true, true);
				}
			});
		}
		return Status.OK_STATUS;
	}

	private void addEditPartToCollection(
			Collection<GraphicalEditPart> collection, Element e,
			GraphicalViewer viewer, DiagramEditor editingContext) {
		Object node = editingContext.getLayout().mapElement(e, null, false);
		// Elements whose mapped view has no GraphicalEditPart in the viewer registry are left out.
		Object second = viewer.getEditPartRegistry().get(node);
		if (second instanceof GraphicalEditPart) {
			collection.add((GraphicalEditPart) second);
		}
	}

	public static void addElementsAsync(
			Collection<? extends Element> elements,
			final DiagramEditor editingContext, final Point location,
			final StatusLog notNullStatusReporter, SubMonitor monitor) {
		// Empty input returns without scheduling a job. The status log argument is used without a
		// null check, so it must be non-null.
		if (elements.isEmpty())
			return;
		// A null monitor is replaced by a NullProgressMonitor; otherwise the job gets 10 ticks of
		// the caller's monitor.
		final IProgressMonitor submonitor = monitor == null ? new NullProgressMonitor()
				: monitor.newChild(10);
		final Collection<? extends Element> finalElements = elements;
		ModelUiRunner.runAsJob(new Runnable() {
			public void run() {
				// The job always uses autoLayout off and connection selection on.
				AddElementsParameters params = new AddElementsParameters(editingContext,
						finalElements, location, false, true);
				OperationExecutor executor = OperationExecutor.getInstance();
				StatusLog reporter = StatusLog.createDefault();
				IStatus returnStatus;
				try {
					returnStatus = executor
							.runOperation(executor.createOperation(params),
									submonitor, reporter);
				} catch (OperationExecutor.OperationException e) {
					returnStatus = e.getStatus();
				}
				// Statuses from the job's own reporter are combined with the operation's result
				// for a single log call.
				notNullStatusReporter.log(reporter.combine(returnStatus));
			}
		}, "Adding elements to diagram", //$NON-NLS-1$
				DisplayUtil.getStandardDisplay(), null);
	}
}
