package com.velmetia.obf.commands;


import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.gefcommands.ReplaceClassifierCommand;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.uml.diagrams.classifier.Classifier2;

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

		public final Classifier2 classifier;
		public final DiagramEditor editor;
		private final Classifier2 diagram;

		/**
		 * Without an editor and a diagram, only the model element is converted and no diagram part
		 * is rebuilt.
		 */
		public Parameters(Classifier2 classifier) {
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
		public Parameters(Classifier2 classifier, DiagramEditor editor, Classifier2 diagram) {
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
		Classifier2 classifier = getParameters().classifier;
		DiagramEditor editor = getParameters().editor;
		Classifier2 diagram = getParameters().diagram;
		// A null classifier does nothing and still reports OK.
		if (classifier != null) {
			// change type of classifier to class
			org.eclipse.uml2.uml.Class clazz = (org.eclipse.uml2.uml.Class) ClassifierUtil.convert(classifier,
					UMLPackage.Literals.CLASS);

			if (editor != null && diagram != null) {
				// The new part goes where the old one was: under its container, or under the root
				// container if it has none.
				Object oldParent = diagram.getContainer() != null ? diagram.getContainer() : diagram
						.getRootContainer();
				Classifier2 newDiagram = (Classifier2) editor.getDiagramChanges().create(clazz, oldParent, true);
				// The decoration context and child elements carry over so the layout and contents
				// survive the conversion.
				newDiagram.setStyle(diagram.getStyle());
				newDiagram.getElements().addAll(diagram.getElements());
				EditDomain editDomain = (EditDomain) editor.getAdapter(EditDomain.class);
				editDomain.getCommandStack().execute(new ReplaceClassifierCommand(editor, clazz));
				// The replace command runs first. The old parent's pending change is then removed
				// before process() applies the queued changes.
				editor.getDiagramChanges().remove(oldParent);
				editor.getDiagramChanges().process();
				// Rerouting comes last because it looks up the new part's edit part in the viewer
				// registry.
				rerouteConnections(editor, newDiagram, monitor, info);
			}
		}
		return Status.OK_STATUS;
	}
}
