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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Converts a class or a data type to a UML interface. The constructors accept only those two
 * kinds.
 */
public class ConvertToInterfaceOperation extends ConvertOperation<ConvertToInterfaceOperation.Parameters> {

	public static class Parameters extends UmlCommand.UmlCommandArguments {

		public final Classifier classifier;
		public final DiagramEditor editor;
		private final DiagramElement diagram;

		/**
		 * Creates parameters without editor and diagram; the shell is not used.
		 * 
		 * @param clazz
		 *            the class to convert into an interface.
		 * @param dialogShell
		 *            unused.
		 */
		public Parameters(org.eclipse.uml2.uml.Class clazz, Shell dialogShell) {
			// Editor and diagram stay null here, so doExecute converts only the model element.
			this.classifier = clazz;
			this.editor = null;
			this.diagram = null;
		}

		/**
		 * 
		 * @param classifier
		 *            the classifier to convert into an interface.
		 * @param editor
		 *            the editor in which the conversion happens.
		 * @param diagram
		 *            the root diagram of the classifier that will be rendered with the interface notation afterwards.
		 */
		public Parameters(org.eclipse.uml2.uml.Class classifier, DiagramEditor editor, DiagramElement diagram) {
			this.classifier = classifier;
			this.editor = editor;
			this.diagram = diagram;
		}

		/**
		 * 
		 * @param dataType
		 *            the data type to convert into an interface.
		 * @param editor
		 *            the editor in which the conversion happens.
		 * @param diagram
		 *            the root diagram of the data type that will be rendered with the interface notation afterwards.
		 */
		public Parameters(DataType dataType, DiagramEditor editor, DiagramElement diagram) {
			this.classifier = dataType;
			this.editor = editor;
			this.diagram = diagram;
		}
	}

	public static class Factory extends UmlCommand.UmlCommandFactory<ConvertToInterfaceOperation, Parameters> {
		@Override
		public ConvertToInterfaceOperation create(Parameters parameters) {
			return new ConvertToInterfaceOperation(parameters);
		}
	}

	public ConvertToInterfaceOperation(Parameters parameters) {
		super("Convert to Interface", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws OperationExecutor.OperationException {
		Classifier classifier = getData().classifier;
		DiagramEditor editor = getData().editor;
		DiagramElement diagram = getData().diagram;
		// A null classifier leaves everything unchanged and reports OK. Otherwise the result of
		// ClassifierUtil.convert is cast to Interface, the EClass requested.
		if (classifier != null) {
			// Change type of classifier to interface
			Interface converted = (Interface) ClassifierUtil.convert(classifier, UMLPackage.Literals.INTERFACE);

			// Without both an editor and a diagram, only the model changes.
			if (editor != null && diagram != null) {
				Object oldParent = diagram.eContainer() != null ? diagram.eContainer() : editor.getResolvedDiagram();
				// The part created for an Interface is a diagram element, or this cast fails.
				DiagramElement newDiagram = (DiagramElement) editor.getLayout().getOrCreateElement(converted, oldParent);
				// The style (place and size) moves to the new part so its layout is kept; the
				// compartments are mapped from the interface's features.
				newDiagram.setStyle(diagram.getStyle());
				EditDomain editDomain = (EditDomain) editor.getAdapter(EditDomain.class);
				editDomain.getCommandStack().execute(new ReplaceClassifierCommand(editor, converted));
				// The replace command takes the old view out before the old parent's views are
				// brought up to date and process() applies the rest.
				editor.getLayout().queueUpdate(oldParent);
				editor.getLayout().process();
				// Rerouting looks up the new part in the viewer registry, so it comes after
				// process().
				rerouteConnections(editor, newDiagram, monitor, info);
			}
		}
		return Status.OK_STATUS;
	}
}
