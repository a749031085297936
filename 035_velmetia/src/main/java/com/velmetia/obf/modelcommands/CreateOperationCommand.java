/*
 * Adds a new public operation to the classifier behind a diagram element. doExecute resolves the
 * model classifier, names the operation from the current operation count, gives it a return type
 * when a root package exists, records the result and appends it through ClassifierUtil.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.uml.diagrams.classifier.Classifier2;

/**
 * I create a public Operation in a Classifier2.
 */
public class CreateOperationCommand extends ElementCommand<Operation> {

	private final Classifier2 ownerClassifier;
	public CreateOperationCommand(DiagramEditor domain, Classifier2 ownerClassifier) {
		super(Messages.CreateOperationCommand_0, domain, ElementTypeIcons.operationIcon, ownerClassifier);
		// A null owner is rejected here, so doExecute can dereference ownerClassifier without a
		// check.
		if( ownerClassifier==null ){
			throw new IllegalArgumentException(Messages.CreateOperationCommand_1);
		}
		this.ownerClassifier = ownerClassifier;
	}

	public void doExecute() {
		Classifier classifier = (Classifier) UmlLabPlugin.resolve(ownerClassifier.getModelElement());
		Operation operation = UMLFactory.eINSTANCE.createOperation();
		// The suffix is the number of operations before the add; a classifier with 2 operations
		// yields m2.
		operation.setName("m"+classifier.getOperations().size());
		operation.setVisibility(VisibilityKind.PUBLIC_LITERAL);
		// The return type is whatever the root package owns under the name Void; without a root
		// package the type stays unset.
		if( ClassifierUtil.getRootPackage(classifier)!=null ){
			operation.setType(ClassifierUtil.getRootPackage(classifier).getOwnedType("Void"));
		}
		setResult(operation);
		ClassifierUtil.getOwnedOperations(classifier).add(operation);
	}
}
