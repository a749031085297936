/*
 * Creates a UML Class nested inside the classifier behind a diagram element. doExecute resolves
 * the owner's model element when it runs, creates and names the class, records it as the result
 * and then appends it to the owner's nested classifiers.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.uml.diagrams.classifier.Classifier2;

/**
 * I create a class nested in a class or an interface.
 */
public class CreateNestedClassCommand extends ElementCommand<Class> {

	/**
	 * Diagram-side owner; its model element is resolved on each execution, not when the command is
	 * built.
	 */
	private Classifier2 ownerClassifier;

	/**
	 * I need to know which classifier to create the class inside.
	 */
	public CreateNestedClassCommand(ClassDiagramEditor editor, Classifier2 ownerClassifier) {
		super(Messages.CreateNestedClassCommand_0, editor, ElementTypeIcons.classIcon, ownerClassifier);
		this.ownerClassifier = ownerClassifier;
	}

	public void doExecute() {
		Classifier owner = (Classifier) UmlLabPlugin.resolve(ownerClassifier.getModelElement());
		Class nestedClass = UMLFactory.eINSTANCE.createClass();
		// The name is made unique against the editor's package, not against the owner classifier
		// that will hold the class.
		nestedClass.setName(UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewInnerClassDefaultName, true));
		setResult(nestedClass);

		// Only Class and Interface owners receive the new class; for any other classifier kind the
		// result is still set but the class is added to no owner.
		if( owner instanceof Class ){
			((Class)owner).getNestedClassifiers().add(nestedClass);
		}else if( owner instanceof Interface ){
			((Interface)owner).getNestedClassifiers().add(nestedClass);
		}
	}
}
