package com.velmetia.obf.modelcommands;

import java.util.Iterator;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;

/**
 * I bind the source classifier to the template signature of the target
 * classifier through an anonymous binding class that the source specializes.
 */
public class CreateTemplateBindingCommand extends LinkCommand<TemplateBinding> {

	public CreateTemplateBindingCommand(DiagramEditor domain) {
		super(Messages.CreateTemplateBindingCommand_0, domain, ElementTypeIcons.templateBindingIcon);
	}

	public void doExecute() {
		Object subClassifier = getContext().getElementFor(getSource());
		// Both ends must resolve to classifiers. Either check throws before the model is touched.
		if( !(subClassifier instanceof Classifier) ){
			throw new IllegalArgumentException(Messages.CreateTemplateBindingCommand_1);
		}
		Classifier sub = (Classifier) subClassifier;
		Object superClassifier = getContext().getElementFor(getTarget());
		if( !(superClassifier instanceof Classifier) ){
			throw new IllegalArgumentException(Messages.CreateTemplateBindingCommand_2);
		}
		Classifier sup = (Classifier) superClassifier;

		/* identify the signature we are binding */
		TemplateSignature templateSignature = sup.getOwnedTemplateSignature();
		// A target without a template signature cannot be bound. Only a warning is logged, no
		// result is set and the companion commands do not run.
		if( templateSignature==null ){
			UmlLabLogger.getInstance().warn(Messages.CreateTemplateBindingCommand_3, new NullPointerException(), new Object[0]);
			return;
		}

		Class anonymousBindingClass = UMLFactory.eINSTANCE.createClass();
		// For example, a target named "List" gives "List__anonymousBindingClass".
		anonymousBindingClass.setName(sup.getName()+"__anonymousBindingClass");
		
		anonymousBindingClass.setPackage(sup.getNearestPackage());
		TemplateBinding bind = anonymousBindingClass.createTemplateBinding(templateSignature);
		// Creates one substitution per formal parameter of the signature; no actual values are
		// set.
		for (Iterator<TemplateParameter> templateParameters = templateSignature.getOwnedParameters().iterator(); templateParameters.hasNext();) {
			TemplateParameter token = templateParameters.next();
			final TemplateParameterSubstitution substitution = bind.createParameterSubstitution();
			substitution.setFormal(token);
		}
		//create a generalization
		Generalization generalization = UMLFactory.eINSTANCE.createGeneralization();
		generalization.setGeneral(anonymousBindingClass);
		// Setting the specific end makes sub own the generalization, so sub now specializes the
		// binding class.
		generalization.setSpecific(sub);

		//force a model change
		getContext().updateElement(sub);
		
		// The result is the binding itself, not the binding class or the generalization.
		setResult(bind);
		executeCompanionCommands();
	}
}
