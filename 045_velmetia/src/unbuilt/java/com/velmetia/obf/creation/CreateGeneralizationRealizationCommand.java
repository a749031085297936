package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.command.RelationshipCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;

/**
 * A generic creation command that either creates an interface realization or generalization relationship
 * between two classifiers in a UML model.  The type of relationship is chosen based on the user-specified
 * target and source classifiers: if the target is an interface and the source is not an interface, and
 * the source can implement interfaces, then an interface realization is created; in all other cases where
 * the source and target are compatible with a generalization relationship, a generalization relationship
 * is created.
 */
public class CreateGeneralizationRealizationCommand extends RelationshipCommandBase<DirectedRelationship>
{
	public CreateGeneralizationRealizationCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreateGeneralizationRealizationCommand_0, editingDomain, ElementTypes.GENERALIZATION_REALIZATION);
	}
	
	/**
	 * If neither branch matches, such as when an end is not a Classifier, nothing is created, no
	 * view is added and no exception is thrown.
	 */
	@Override
	public void doExecute()
	{
		Object sourceUMLElem = getDiagramModel().toModelElement(getSourceView());
		Object targetUMLElem = getDiagramModel().toModelElement(getTargetView());
		
		// Consider the case where the target is an interface, and the source is not an interface,
		// so that an interface realization can be established
		if (targetUMLElem instanceof Interface && 
				!(sourceUMLElem instanceof Interface) && 
				sourceUMLElem instanceof BehavioredClassifier)
		{
			// An Interface source never takes this branch. Interface-to-interface therefore falls
			// through and yields a Generalization.
			InterfaceRealization newInterfaceRealization = UMLFactory.eINSTANCE.createInterfaceRealization();
			Interface targetInterface = (Interface) targetUMLElem;
			BehavioredClassifier implementingClassifierModel = (BehavioredClassifier) sourceUMLElem;
			
			newInterfaceRealization.setContract(targetInterface);
			// Setting the implementing classifier also makes the source classifier the owner of
			// the realization.
			newInterfaceRealization.setImplementingClassifier(implementingClassifierModel);
			setNewElement(newInterfaceRealization);
			
			addView(newInterfaceRealization);
			refreshConnections();
		}
		// Otherwise, the generic generalization relationship is created
		else if (sourceUMLElem instanceof Classifier && targetUMLElem instanceof Classifier)
		{
		    Generalization newGeneralization = UMLFactory.eINSTANCE.createGeneralization();
		    Classifier targetUMLClass = (Classifier) targetUMLElem;
		    Classifier sourceUMLClass = (Classifier) sourceUMLElem;
		    
		    // The source becomes the specific end and the target the general end. setSpecific
		    // makes the source classifier own the generalization.
		    newGeneralization.setGeneral(targetUMLClass);
		    newGeneralization.setSpecific(sourceUMLClass);
			setNewElement(newGeneralization);
			
			addView(newGeneralization);
			refreshConnections();
		}
	}
}
