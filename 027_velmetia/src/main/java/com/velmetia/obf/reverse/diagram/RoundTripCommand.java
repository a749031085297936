package com.velmetia.obf.reverse.diagram;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.roundtrip.RoundTripResult;
import com.velmetia.obf.types.TypeCollector;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.obf.util.ModelUtil;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;

/**
 * A {@link ReverseEngineeringBase} implementation which adds the reverse
 * engineered elements to the diagram of a given editor.
 *
 *
 */
@SuppressWarnings("restriction")
public class RoundTripCommand extends AbstractRoundTripOperation<RoundTripCommand.RoundTripConfig> {

	/**
	 * The title shown in messages.
	 */
	private static final String ROUND_TRIP_TITLE = "Round-Trip-Engineering into Diagram";

	/**
	 * Maximum number of diagram elements before alert the user for it.
	 */
	public static final int MAX_DIAGRAM_ELEMENTS = 75;

	/**
	 * The factory for this command type.
	 *
	 *
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<RoundTripCommand, RoundTripConfig> {

		/**
		 * Creates new {@link RoundTripCommand} instances.
		 */
		@Override
		public RoundTripCommand create(RoundTripConfig config) {
			return new RoundTripCommand(config);
		}
	}

	/**
	 * Input configuration for {@link RoundTripCommand}.
	 *
	 */
	public static class RoundTripConfig extends AbstractRoundTripOperation.RoundTripConfig {

		/**
		 * The {@link DiagramEditor} to add the elements to.
		 */
		private final DiagramEditor diagramEditor;

		/**
		 * The {@link Point} to place the elements at.
		 */
		private final Point location;

		public RoundTripConfig(List<FileModel> includedTypes,
				DiagramEditor diagramEditor, Point location) {
			// Only the included types go to the base configuration. The editor and location are
			// kept here for the insertion step.
			super(includedTypes, false);

			this.diagramEditor = diagramEditor;
			this.location = location;
		}

		public DiagramEditor getDiagramEditor() {
			return diagramEditor;
		}

		public Point getLocation() {
			return location;
		}
	}

	/**
	 * Creates a new {@link RoundTripCommand} with the given {@link RoundTripConfig}.
	 *
	 * @param config The {@link RoundTripConfig} to run this command with.
	 */
	public RoundTripCommand(RoundTripConfig config) {
		super(ROUND_TRIP_TITLE, config);
	}

	/**
	 * Runs reverse engineering and adds the resulting elements to the
	 * diagram of the configured editor.
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor,
			IAdaptable collapsedHint) throws CoreException {
		// 90 of 100 ticks go to the base reverse engineering. The rest of the monitor is passed to
		// the element insertion.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		MultiStatus status = new MultiStatus("com.velmetia.codegen.reverse.ui", IStatus.OK, getLabel(), null);

		// run reverse engineering
		IStatus result = super.doExecute(progress.newChild(90), collapsedHint);
		status.merge(result);
		// if the command was canceled: stop immediately
		if(result == null || result.getSeverity() == IStatus.CANCEL) {
			// A null result is treated like a cancel.
			return status;
		}

		RoundTripResult reverseResults = getResult();
		// Without a result there is nothing to insert.
		if(reverseResults == null) {
			return status;
		}

		// retrieve the resulting elements to add them to the diagram
		List<Element> failedFiles = reverseResults.getAllElements();
		// Only the elements in getAllElements() are inserted. When that list is empty, neither the
		// root package nor the diagram is changed.
		if(failedFiles.isEmpty()) {
			return status;
		}

		// get the given element to use for roundtripping
		RoundTripConfig conf = getData();
		
		final DiagramEditor diagramEditor = conf.getDiagramEditor();

		// show the default root package instead of the whole model
		if(diagramEditor.getDiagram().getModelElement() instanceof Model) {
			// Replaced only when the diagram currently shows the whole Model, so a package already
			// chosen by the user stays.
			Package root =
					findCommonRootPackage(ModelUtil.findRoot(diagramEditor.getPackage()));
			if(root != null) {
				final Package finalRoot = root;
				// The diagram's model element is changed on the UI thread.
				UiRunner.run(new Runnable() {
					public void run() {
						diagramEditor.getDiagram().setModelElement(finalRoot);
					}
				}, "Setting root package");
			}
		}

		Point location = conf.getLocation();
		DiagramUtils.insertElementsIntoDiagram(TypeCollector.collect(failedFiles, false),
				diagramEditor, location, false, progress);

		return status;
	}

	/**
	 * Resolves the currently used root package.
	 *
	 * @param nullableMonitor The progress monitor.
	 *
	 * @return The resolved root {@link Package} or <code>null</code>.
	 */
	protected Package resolveModel(IProgressMonitor nullableMonitor) {
		// The root is looked up from the editor's root resource, not from a model file.
		return ModelUtil.findRoot(getData().getDiagramEditor().getPackage());
	}
}
