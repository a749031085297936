package com.velmetia.obf.commands;


import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.gefcommands.ReplaceClassifierCommand;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.diagrams.DiagramElement;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditDomain;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Converts a classifier to a UML class. When an editor and a diagram are given, it also rebuilds
 * the diagram part for the new class.
 */
public class ConvertToClassOperation extends ConvertOperation<ConvertToClassOperation.Parameters> {

	public static class Parameters extends UmlCommand.UmlCommandArguments {

		public final Classifier classifier;
		public final DiagramEditor editor;
		private final DiagramElement diagram;

		/**
		 * Without an editor and a diagram, only the model element is converted and no diagram part
		 * is rebuilt.
		 */
		public Parameters(Classifier classifier) {
			this(classifier, null, null);
		}

		/**
		 * 
		 * @param classifier
		 *            the classifier to convert into a UML2 {@link org.eclipse.uml2.uml.Class UML2 class}.
		 * @param editor
		 *            the editor in which the conversion happens.
		 * @param diagram
		 *            the root diagram of the classifier that will be rendered with the class notation afterwards.
		 */
		public Parameters(Classifier classifier, DiagramEditor editor, DiagramElement diagram) {
			this.classifier = classifier;
			this.editor = editor;
			this.diagram = diagram;
		}
	}

	public static class Factory extends UmlCommand.UmlCommandFactory<ConvertToClassOperation, Parameters> {
		@Override
		public ConvertToClassOperation create(Parameters parameters) {
			return new ConvertToClassOperation(parameters);
		}
	}

	public ConvertToClassOperation(Parameters parameters) {
		super("Convert to Class", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws OperationExecutor.OperationException {
		Classifier classifier = getData().classifier;
		DiagramEditor editor = getData().editor;
		DiagramElement diagram = getData().diagram;
		// A null classifier does nothing and still reports OK.
		if (classifier != null) {
			// change type of classifier to class
			org.eclipse.uml2.uml.Class clazz = (org.eclipse.uml2.uml.Class) ClassifierUtil.convert(classifier,
					UMLPackage.Literals.CLASS);

			if (editor != null && diagram != null) {
				// The new part goes where the old one was: under its container, or under the root
				// container if it has none.
				Object oldParent = diagram.eContainer() != null ? diagram.eContainer() : editor.getResolvedDiagram();
				DiagramElement newDiagram = (DiagramElement) editor.getLayout().getOrCreateElement(clazz, oldParent);
				// The style (place and size) carries over so the layout survives the conversion;
				// the compartments are mapped from the new class's features.
				newDiagram.setStyle(diagram.getStyle());
				EditDomain editDomain = (EditDomain) editor.getAdapter(EditDomain.class);
				editDomain.getCommandStack().execute(new ReplaceClassifierCommand(editor, clazz));
				// The replace command takes the old view out first. The old parent's views are then
				// brought up to date before process() applies the queued changes.
				editor.getLayout().queueUpdate(oldParent);
				editor.getLayout().process();
				// Rerouting comes last because it looks up the new part's edit part in the viewer
				// registry.
				rerouteConnections(editor, newDiagram, monitor, info);
			}
		}
		return Status.OK_STATUS;
	}
}
