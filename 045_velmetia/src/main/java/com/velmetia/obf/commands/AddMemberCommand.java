package com.velmetia.obf.commands;

import java.util.List;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;
import com.velmetia.obf.classifieradapters.NestedClassifiers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;

/**
 * Command for adding a new Operation, Attribute or nested Classifier to a
 * class in the UML Metamodel.
 *
 */
public class AddMemberCommand extends EditorCommand {

	/**
	 * Class or Interface which owns the member
	 */
	private final Classifier owner;

	/**
	 * The runtime type of member picks the target list: operations, attributes or nested
	 * classifiers. Members of any other type are ignored.
	 */
	private final EObject member;

	/**
	 * Creates a new member addition command.
	 * 
	 * @param domain Editing domain, in which the operation is to be
	 *            executed
	 * @param owner Class which owns the new member
	 * @param member New member, i.e. either Operation, Property or Classifier
	 */
	public AddMemberCommand(DiagramEditor domain, Classifier owner, EObject member) {
		// The label goes to the superclass first, as Java requires; null arguments are rejected
		// before any field is set.
		super(Messages.AddMemberCommand_0, domain);

		if (owner == null) {
			throw new IllegalArgumentException(Messages.AddMemberCommand_1);
		}
		if (member == null) {
			throw new IllegalArgumentException(Messages.AddMemberCommand_2);
		}

		this.owner = owner;
		this.member = member;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		if (member instanceof Operation) {
			Operation operation = (Operation) member;
			EList<Operation> operations = owner.getOperations();
			// The contains check keeps repeated execution from adding the same operation twice.
			if (!operations.contains(operation)) {
				operations.add(operation);
			}
		} else if (member instanceof Property) {
			Property property = (Property) member;
			EList<Property> attributes = owner.getAttributes();
			if (!attributes.contains(property)) {
				attributes.add(property);
			}
			
			// for an association end, the opposite end is typed with the owner
			Property endProp = property.getOtherEnd();
			// A property with no opposite end is only added as an attribute, and no type is
			// changed.
			if(endProp!=null) {
				endProp.setType(owner);
			}
		} else if (member instanceof Classifier) {
			Classifier classifier = (Classifier) member;
			// The classifier is added to the list returned by the helper, so this relies on that
			// list being the owner's own nested classifier list.
			List<Classifier> nestedClassifiers = NestedClassifiers.getNestedClassifiers2(owner);
			if (!nestedClassifiers.contains(classifier)) {
				nestedClassifiers.add(classifier);
			}
		}
	}

}
