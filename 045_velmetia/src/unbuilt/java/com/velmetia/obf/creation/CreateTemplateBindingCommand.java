package com.velmetia.obf.creation;

import java.util.Iterator;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.command.RelationshipCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.log.ErrorLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;

/**
 * A Command that creates a template binding between the source and target of this relationship.  Both
 * ends must be Classifiers and the target must own a TemplateSignature.  The binding is owned by an
 * anonymous class in the target's package; the source classifier gets a generalization to that class.
 */
public class CreateTemplateBindingCommand extends RelationshipCommandBase<TemplateBinding>
{
	public CreateTemplateBindingCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreateTemplateBindingCommand_0, editingDomain, ElementTypes.TEMPLATE_BINDING);
	}

	@Override
	public void doExecute()
	{
		// Get the source classifier
		Object sourceUmlElem = getDiagramModel().toModelElement(getSourceView());
		// Both ends must be Classifiers. Either failure throws before any model change.
		if (!(sourceUmlElem instanceof Classifier))
		{
			throw new IllegalArgumentException(Messages.CreateTemplateBindingCommand_1);
		}
		Classifier sourceClassifier = (Classifier) sourceUmlElem;
		
		// Get the target classifier, which owns the template signature
		Object targetUmlElem = getDiagramModel().toModelElement(getTargetView());
		if (!(targetUmlElem instanceof Classifier))
		{
			throw new IllegalArgumentException(Messages.CreateTemplateBindingCommand_2);
		}
		Classifier targetClassifier = (Classifier) targetUmlElem;
		
		TemplateSignature templateSignature = targetClassifier.getOwnedTemplateSignature();
		// A target without a template signature only logs a warning. Nothing is created and no new
		// element is recorded.
		if (templateSignature == null)
		{
			ErrorLogger.getDefault().warning(Messages.CreateTemplateBindingCommand_3,
					new NullPointerException(), new Object[0]);
			return;
		}
		
		// Create an anonymous class in the target's package that is bound to the template signature
		org.eclipse.uml2.uml.Class newClass = UMLFactory.eINSTANCE.createClass();
		// The name is derived from the target, e.g. "List" gives "List__anonymousBindingClass". It
		// is not passed through uniqueName.
		newClass.setName(targetClassifier.getName() + "__anonymousBindingClass"); //$NON-NLS-1$
		// The class is placed in the target's nearest package.
		newClass.setPackage(targetClassifier.getNearestPackage());
		
		// The template binding is owned by the new Class
		TemplateBinding templateBinding = newClass.createTemplateBinding(templateSignature);
		
		// Now add the parameter substitutions
		List<TemplateParameter> parameters = templateSignature.getOwnedParameters();
		// One substitution is created per formal parameter, with the actual values left unset.
		for (Iterator<TemplateParameter> iterator = parameters.iterator(); iterator.hasNext();)
		{
			TemplateParameter templateParameter = (TemplateParameter) iterator.next();
			templateBinding.createParameterSubstitution().setFormal(templateParameter);
		}
		
		// Next, create the generalization from the source classifier to the new class
		Generalization generalization = UMLFactory.eINSTANCE.createGeneralization();
		generalization.setGeneral(newClass);
		// setSpecific makes the source classifier own the generalization to the bound class.
		generalization.setSpecific(sourceClassifier);
		
		// Unlike the other relationship commands, no addView is called here, so the binding gets
		// no view of its own.
		getDiagramModel().suppressViews(sourceClassifier);
		
		setNewElement(templateBinding);
		
		refreshConnections();
	}
}
