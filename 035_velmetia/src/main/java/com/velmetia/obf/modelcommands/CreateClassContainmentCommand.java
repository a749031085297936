/*
 * Nests the classifier behind the target edit part inside the classifier behind the source edit
 * part, which must be a UML class or interface. Both ends must be set through the setters before
 * execution. A missing end or model element is logged with a new IllegalStateException instead of
 * being thrown, and the model is left unchanged.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.Generalization2;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;

public class CreateClassContainmentCommand extends ElementCommand<Generalization2>
{
	private AbstractModelElementEditPart sourceEnd;
	private AbstractModelElementEditPart targetEnd;
	
	public CreateClassContainmentCommand(final ClassDiagramEditor editor)
	{
		super(Messages.CreateClassContainmentCommand_0, editor);
	}

	public void setSourceEnd(final AbstractModelElementEditPart sourceEnd)
	{
		this.sourceEnd = sourceEnd;
	}

	public void setTargetEnd(final AbstractModelElementEditPart targetEnd)
	{
		this.targetEnd = targetEnd;
	}
	
	public void doExecute()
	{
		if (sourceEnd != null && targetEnd != null)
		{
			// Both model elements are cast to Classifier, so edit parts for other element kinds
			// throw ClassCastException here.
			final Classifier owner = (Classifier)DiagramUtils.getModelElementOf(sourceEnd);
			final Classifier child = (Classifier)DiagramUtils.getModelElementOf(targetEnd);
			
			if (owner != null && child != null)
			{
				if (owner instanceof org.eclipse.uml2.uml.Class)
				{
					final org.eclipse.uml2.uml.Class _class = (org.eclipse.uml2.uml.Class)owner;
					// Adding child to nestedClassifiers moves it out of its previous container,
					// since an EMF containment list gives an object a single parent.
					_class.getNestedClassifiers().add(child);
				}
				else if (owner instanceof Interface)
				{
					// An owner that is neither a class nor an interface is skipped without any log
					// entry.
					final Interface intf = (Interface)owner;
					intf.getNestedClassifiers().add(child);
				}
			}
			else
			{
				UmlLabLogger.getInstance().log(Messages.CreateClassContainmentCommand_2, new IllegalStateException(), new Object[0]);
			}
		}
		else
		{
			UmlLabLogger.getInstance().log(Messages.CreateClassContainmentCommand_1, new IllegalStateException(), new Object[0]);
		}
	}
}
