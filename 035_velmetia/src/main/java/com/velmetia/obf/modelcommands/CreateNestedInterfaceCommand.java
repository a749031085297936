/*
 * Creates a UML Interface nested inside the classifier behind a diagram element. doExecute
 * resolves the owner's model element when it runs, creates the interface, records it as the result
 * and appends it to the owner's nested classifiers.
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
import com.velmetia.uml.diagrams.classifier.Classifier2;

/**
 * I create an interface nested in a class or an interface.
 */
public class CreateNestedInterfaceCommand extends ElementCommand<Interface> {

	/**
	 * Diagram-side owner; its model element is resolved in doExecute, not in the constructor.
	 */
	private Classifier2 ownerClassifier;

	/**
	 * I need to know which classifier to create the interface inside.
	 */
	public CreateNestedInterfaceCommand(ClassDiagramEditor editor, Classifier2 ownerClassifier) {
		super(Messages.CreateNestedInterfaceCommand_0, editor, ElementTypeIcons.interfaceIcon, ownerClassifier);
		this.ownerClassifier = ownerClassifier;
	}

	public void doExecute() {
		Classifier owner = (Classifier) UmlLabPlugin.resolve(ownerClassifier.getModelElement());
		Interface nestedInterface = UMLFactory.eINSTANCE.createInterface();
		// No UniqueNames lookup is made here, unlike the nested class command.
		nestedInterface.setName("");
		setResult(nestedInterface);
		
		// Only Class and Interface owners receive the interface; for other classifier kinds the
		// result is set but nothing holds it.
		if( owner instanceof Class ){
			((Class)owner).getNestedClassifiers().add(nestedInterface);
		}else if( owner instanceof Interface ){
			((Interface)owner).getNestedClassifiers().add(nestedInterface);
		}
	}
}
