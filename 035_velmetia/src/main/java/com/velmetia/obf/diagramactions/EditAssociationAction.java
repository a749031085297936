package com.velmetia.obf.diagramactions;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.obf.actions.TargetPartActionDelegate;
import com.velmetia.obf.association.AssociationDialog2;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Type;

/**
 * Open the Dialog for editing the properties of an Association.
 */
public class EditAssociationAction extends TargetPartActionDelegate 
{
	/**
	 * run.
	 * @param action Dont have any use at all
	 */
	
	public void run(IAction action)
	{
		ISelection selection = getSelection();
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection)
		{
			Object firstElement = ((IStructuredSelection) selection)
					.getFirstElement();

			// Only edges are handled; any other first element leaves the action without effect.
			if (!(firstElement instanceof BaseConnectionEditPart))
			{
				return;
			}
			BaseConnectionEditPart part = (BaseConnectionEditPart) firstElement;

			Association association = (Association) DiagramUtils.getModelElementOf(part);
			DiagramEditor domain = DiagramUtils.getEditorOf(part);
			AssociationDialog2 dialog = 
				new AssociationDialog2(getShell(), domain, association);

			// With blocking off, open returns at once, so the type list below is filled into a
			// dialog that is already showing. With blocking on, these calls would only run after
			// the dialog closed.
			dialog.setBlockOnOpen(false);
			dialog.open();

			Type[] types = collectTypes(domain.getDiagram(), domain.getLayout());
			dialog.setTypes(types);
			dialog.refresh();
			return;
		}
	}

	/**
	 * collectTypes.
	 * @param diagram DiagramGraph
	 * @param resolver DiagramMapper
	 * @return Type[]
	 */
	protected Type[] collectTypes(DiagramGraph diagram, DiagramMapper resolver)
	{
		// Resolves every Classifier2 node of the diagram to its model classifier. Resolved ones
		// are returned in node order, and an empty diagram gives an empty array. Unresolved ones
		// are reported in a single log entry.
		List types = new ArrayList();
		// Created only when a node fails to resolve.
		LinkedList unresolved = null;
		for (Iterator iter = diagram.getNodes().iterator(); iter.hasNext();)
		{
			DiagramNode node = (DiagramNode) iter.next();
			if (node instanceof Classifier2)
			{
				Classifier classifier = (Classifier) resolver.getElementFor(node);
				if (classifier != null)
				{
					types.add(classifier);
				}
				else
				{
					if (unresolved == null)
					{
						unresolved = new LinkedList();
					}
					unresolved.add(((Classifier2) node));
				}
			}
		}
		if (unresolved != null && !unresolved.isEmpty())
		{
			// Nodes named A and B give "A", "B" with the quotes kept. The last node is found by
			// identity, so it gets no separator.
			String s = "";
			for (Iterator iterator = unresolved.iterator(); iterator.hasNext();)
			{
				Classifier2 c = (Classifier2) iterator.next();
				s += "\"" + c.getName() + "\"";
				if (c != unresolved.getLast())
				{
					s += ", "; //$NON-NLS-1$
				}
			}
			// Only logged; the exception supplies a stack trace and nothing is thrown.
			UmlLabLogger.getInstance().log(Messages.EditAssocAction_0, 
					new IllegalStateException(), new Object[]
			                                        {
					s
			                                        });
		}
		return (Type[]) types.toArray(new Type[0]);
	}
}
