/*
 * Appends a new public operation to the classifier behind an owner node. The operation is named
 * from the owner's current operation count and typed Void when a root package can be found.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.diagrams.ClassifierNode;

public class CreateOperationCommand extends RequestCommandBase<Operation>
{
	private final ClassifierNode owner;

	public CreateOperationCommand(DiagramEditor editingDomain, ClassifierNode owner)
	{
		super(Messages.CreateOperationCommand_0, editingDomain, ElementTypes.OPERATION, owner);
		// A null owner is refused at construction, before execution could use it.
		if (owner == null)
		{
			throw new IllegalArgumentException(Messages.CreateOperationCommand_1);
		}
		this.owner = owner;
	}

	@Override
	public void doExecute()
	{
		Classifier2 umlOwner = (Classifier2) getDiagramModel().toModelElement(owner);

		Operation op = UMLFactory.eINSTANCE.createOperation();
		// Example: an owner that already has 2 operations gets an operation named m2.
		op.setName("m" + umlOwner.getOperations().size()); //$NON-NLS-1$
		op.setVisibility(VisibilityKind.PUBLIC_LITERAL);
		
		// The type is looked up only when rootPackage returns a package; otherwise the operation
		// stays untyped.
		if (CastUtils.rootPackage(umlOwner) != null)
		{
			op.setType(CastUtils.rootPackage(umlOwner).getOwnedType("Void")); //$NON-NLS-1$
		}
		setNewElement(op);
		umlOwner.getOperations().add(op);
	}
}
