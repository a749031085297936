/*
 * Opens the association editing dialog for the first selected model edit part and fills its type
 * choices from the current diagram. resolveTypes walks every diagram node and maps each classifier
 * node to its model element through the editor's mapper. It collects the elements it finds and
 * logs one message that names every node it could not map.
 */
package com.velmetia.obf.actions;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.obf.association.AssociationDialog;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.ui.AbstractSelectionAction;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.ModelEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.mapping.ModelMapper;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.diagrams.classifier.ClassifierElement;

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

public class EditAssociationAction extends AbstractSelectionAction {

	@Override
	public void run(IAction action) {
		ISelection selection = getSelection();
		if (selection == null || selection.isEmpty()) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			Object selected = ((IStructuredSelection) selection).getFirstElement();
			if (!(selected instanceof ModelEditPart)) {
				return;
			}
			ModelEditPart selectedEditPart = (ModelEditPart) selected;
			Association association = (Association) DiagramUtils.getModelElementOf(selectedEditPart);
			DiagramEditor domain = DiagramUtils.getEditorOf(selectedEditPart);
			AssociationDialog assocDialog = new AssociationDialog(getShell(), domain, association);
			// Opening without blocking lets the lines below set the types and refresh while the
			// dialog is already showing. With blocking, they would run only after the dialog
			// closed.
			assocDialog.setBlockOnOpen(false);
			assocDialog.open();
			Diagram diagram = domain.getDiagram();
			ModelMapper mapper = domain.getMapper();
			assocDialog.setTypes(resolveTypes(diagram, mapper));
			assocDialog.refresh();
		}
	}

	protected Type[] resolveTypes(Diagram diagram, ModelMapper mapper) {
		List<Type> lookedup = new ArrayList<Type>();
		// Created lazily, so it stays null when every classifier node maps.
		LinkedList<ClassifierElement> notFound = null;
		for (Iterator<DiagramNode> iterator = diagram.getElements().iterator(); iterator.hasNext();) {
			DiagramNode element = iterator.next();
			// Nodes that are not classifier elements are skipped completely; they add no type and
			// are not counted as missing.
			if (element instanceof ClassifierElement) {
				Classifier2 lookup = (Classifier2) mapper.lookup(element);
				if (lookup != null) {
					lookedup.add(lookup);
				} else {
					if (notFound == null) {
						notFound = new LinkedList<ClassifierElement>();
					}
					notFound.add((ClassifierElement) element);
				}
			}
		}
		if (notFound != null && !notFound.isEmpty()) {
			String names = "";
			// Builds a quoted, comma-separated list, e.g. nodes A and B give "A", "B". The
			// separator is left out after the last element, found by an identity check.
			for (ClassifierElement string : notFound) {
				names += "\"" + string.getName() + "\"";
				if (string != notFound.getLast()) {
					names += ", ";
				}
			}
			UmlLabLogger.getInstance().log(Messages.EditAssocAction_0, new IllegalStateException(), new Object[]{names});
		}
		return lookedup.toArray(new Type[0]);
	}

}
