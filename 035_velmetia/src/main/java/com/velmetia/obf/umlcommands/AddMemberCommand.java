package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.umlutil.GeneralizationUtil;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;

/**
 * Handles adding operations, attributes and generalizations to a classifier,
 * unless they are already present.
 */
public class AddMemberCommand extends EditorCommand
{
	private final EObject member;
	private final Classifier owner;

	/**
	 * Create a command for adding a new member to some classifier 
	 * @param context the uml resolving context
	 * @param owner The owner to change. Must not be <code>null</code>
	 * @param member The newly created member. Must not be <code>null</code>
	 */
	public AddMemberCommand(DiagramEditor context, Classifier owner,
				EObject member)
	{
		super(Messages.AddMemberCommand_0, context);
		// Checked here so that execute can use both fields without null checks.
		if (owner == null)
		{
			throw new IllegalArgumentException(Messages.AddMemberCommand_1);
		}
		if (member == null)
		{
			throw new IllegalArgumentException(Messages.AddMemberCommand_2);
		}
		this.owner = owner;
		this.member = member;
	}

	/**
	 * @see org.eclipse.emf.common.command.Command#execute()
	 */
	public void execute()
	{
		// The member's type picks the branch. Members that are neither operation, property nor
		// classifier are ignored.
		if (member instanceof Operation)
		{
			Operation op = (Operation) member;
			EList operations = owner.getOperations();
			// The contains check keeps a repeated execute from adding the same operation twice.
			if (!operations.contains(op))
			{
				operations.add(op);
			}
		}
		else if (member instanceof Property)
		{
			// Check if this association role is already present
			Property association = (Property) member;
			EList attributes = owner.getAttributes();
			// Already present properties are not added again.
			if (!attributes.contains(association))
			{
				attributes.add(association);
			}
			// For an association end, the opposite end is retyped to the owner even when the
			// property was already present. Plain attributes have no other end and skip this step.
			if (association.getOtherEnd() != null)
			{
				association.getOtherEnd().setType(owner);
			}
		}
		else if (member instanceof Classifier)
		{
			Classifier generalizedClassifier = (Classifier) member;
			// The classifier is added to the owner's generalization list unless that list already
			// contains it.
			List list = GeneralizationUtil.getGenerals(owner);
			if (!list.contains(generalizedClassifier))
			{
				list.add(generalizedClassifier);
			}
		}
	}
}
