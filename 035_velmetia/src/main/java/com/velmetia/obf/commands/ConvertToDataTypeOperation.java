package com.velmetia.obf.commands;


import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.gefcommands.ReplaceClassifierCommand;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.umlutil.ReferenceFinder;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.mapper.DiagramMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditDomain;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Converts a classifier to a data type.
 * <p>
 * If any attribute of the classifier takes part in an association, the conversion is refused with an error status.
 * </p>
 * <p>
 * Otherwise, associations of properties referencing the classifier as their type are destroyed and the classifier
 * is converted to the target type.
 * </p>
 */
public class ConvertToDataTypeOperation extends ConvertOperation<ConvertToDataTypeOperation.Parameters> {

	/**
	 * If classifier is null, the operation does nothing. editor and diagram may be null so that
	 * only the model is converted.
	 */
	public static class Parameters extends UmlCommand.UmlCommandArguments {

		final Classifier classifier;
		final DiagramEditor editor;
		final DiagramElement diagram;
		final EClass targetType;

		public Parameters(Classifier classifier, DiagramEditor editor, DiagramElement diagram) {
			// The target type defaults to a UML data type.
			this(classifier, editor, diagram, UMLPackage.Literals.DATA_TYPE);
		}

		/**
		 * Creates the {@link Parameters} to convert the given classifier.
		 * 
		 * @param classifier
		 *            the classifier to convert.
		 * @param editor
		 *            the editor in which the conversion happens.
		 * @param diagram
		 *            the root diagram of the classifier that will be rendered with the new notation afterwards.
		 * @param targetType
		 *            the {@link EClass} of the type to convert to
		 */
		public Parameters(Classifier classifier, DiagramEditor editor, DiagramElement diagram, EClass targetType) {
			this.classifier = classifier;
			this.editor = editor;
			this.diagram = diagram;
			this.targetType = targetType;
		}
	}

	public static class Factory extends UmlCommand.UmlCommandFactory<ConvertToDataTypeOperation, Parameters> {
		@Override
		public ConvertToDataTypeOperation create(Parameters parameters) {
			return new ConvertToDataTypeOperation(parameters);
		}
	}

	public ConvertToDataTypeOperation(Parameters parameters) {
		super("Convert to Data Type", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws OperationExecutor.OperationException {
		Classifier classifier = getData().classifier;
		if (classifier == null)
			return Status.OK_STATUS;

		// getAllAttributes includes inherited attributes, so an association on an inherited
		// attribute also refuses the conversion. Nothing has been changed when this error is
		// returned.
		for (Property p : classifier.getAllAttributes()) {
			if (p.getAssociation() != null) {
				return new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef",
						"Cannot convert classifier '" + classifier.getQualifiedName()
								+ "' to a data type as it has associations to other classifiers.");
			}
		}

		// find the references to the classifier as a type
		ReferenceFinder rf = ReferenceFinder.find(classifier);
		// Only references through TypedElement.type are collected. Each entry is an element whose
		// type is the classifier.
		List<?> list = rf.referencesTo(UMLPackage.Literals.TYPED_ELEMENT__TYPE);
		// fix all referrers by deleting their associations (if the referencing element is a property)
		Set<EObject> diagramParents = new HashSet<EObject>();
		// Typed elements other than properties are skipped. Only a property's association is
		// destroyed, and its type reference stays.
		for (Object o : list) {
			if (o instanceof Property) {
				Property property = (Property) o;
				// remember the containing namespace
				diagramParents.add(property.getNamespace());
				Association a = property.getAssociation();
				// remove the association
				if (a != null)
					a.destroy();
			}
		}

		// Change type of classifier to data type
		Type dataType = ClassifierUtil.convert(classifier, getData().targetType);
		// The associations are already destroyed and the classifier converted at this point.
		// Without an editor the method returns OK here.
		DiagramEditor editor = getData().editor;
		if (editor != null) {
			DiagramMapper diagramChanges = editor.getLayout();
			// the views of all (possibly formerly) containing namespaces are brought up to date
			for (EObject parent : diagramParents)
				diagramChanges.queueUpdate(parent);

			DiagramElement diagram = getData().diagram;
			if (diagram != null) {
				Object oldParent = diagram.eContainer() != null ? diagram.eContainer() : editor.getResolvedDiagram();
				// The new part is created under the same parent as the old part.
				Object newParent = oldParent;
				// A kind that the class diagram draws (an enumeration) gets a view; data and
				// primitive types have no diagram class, and the mapper hands back the type itself.
				Object created = diagramChanges.getOrCreateElement(dataType, newParent);
				DiagramElement newDiagram = created instanceof DiagramElement ? (DiagramElement) created : null;
				if (newDiagram != null)
					newDiagram.setStyle(diagram.getStyle());
				EditDomain editDomain = (EditDomain) editor.getAdapter(EditDomain.class);
				// The replace command takes the old view out; the old parent's views are brought up
				// to date and process() applies the queued changes.
				editDomain.getCommandStack().execute(new ReplaceClassifierCommand(editor, dataType));
				diagramChanges.queueUpdate(oldParent);
				diagramChanges.process();
				// Rerouting needs the edit part of newDiagram, so it runs after process().
				if (newDiagram != null)
					rerouteConnections(editor, newDiagram, monitor, info);
			}
		}
		return Status.OK_STATUS;
	}
}
