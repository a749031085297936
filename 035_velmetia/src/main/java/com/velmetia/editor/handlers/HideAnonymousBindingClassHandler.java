/*
 * Marks each selected template binding by storing a fresh Diagram object under the
 * hideAnonymousBindingClass key in its visual attribute properties; the presence of that entry is
 * the flag. execute collects the selected edit parts with getSelectedEditParts and acts only on
 * TemplateBindingEditPart instances. isEnabled always returns false, so the command framework
 * treats this handler as disabled.
 */
package com.velmetia.editor.handlers;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.obf.editparts.TemplateBindingEditPart;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for setting the HideAnonymousBindingClass HiddenFlag on the currently selected template bindings.
 */
public class HideAnonymousBindingClassHandler extends AbstractHandler {

	/**
	 * Key in the visual attribute property map; code reading the flag has to use this exact
	 * string.
	 */
	public final static String HIDE_ANONYMOUS_BINDING_KEY = "hideAnonymousBindingClass";

	@Override
	public Object execute(ExecutionEvent event) {

		CompoundCommand commands = new CompoundCommand();
		Collection<EditPart> editParts = getSelectedEditParts(event);

		for (EditPart editPart : editParts) {
			if (editPart instanceof TemplateBindingEditPart) {
				// Precondition: a TemplateBindingEditPart's model is a TemplateBinding2, or
				// this cast throws.
				TemplateBinding2 templateBindingModel = (TemplateBinding2)editPart.getModel();
				Diagram hiddenFlag = templateBindingModel.getVisualAttributeProperties().get(HIDE_ANONYMOUS_BINDING_KEY);
				// A binding that already has an entry keeps it, so running twice leaves the stored
				// object unchanged.
				if(hiddenFlag == null){
					hiddenFlag = DiagramsFactory.eINSTANCE.createDiagram();
					// The property map of the model is changed directly inside the loop rather
					// than through a command.
					templateBindingModel.getVisualAttributeProperties().put(HIDE_ANONYMOUS_BINDING_KEY, hiddenFlag);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isEnabled(){
		// A constant false, independent of the selection or the active editor.
		return false;
	}

	protected ClassDiagramEditor getClassDiagramEditor(ExecutionEvent event) {
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		if (part instanceof ClassDiagramEditor) {
			return (ClassDiagramEditor) part;
		}
		// Throws instead of returning null when the active editor is not a ClassDiagramEditor, so
		// callers never receive null.
		throw new RuntimeException("Classdiagram editor could not be obtained");
	}

	protected Collection<EditPart> getSelectedEditParts(ExecutionEvent event) {
		// A LinkedHashSet keeps selection order and drops an edit part that appears twice.
		Collection<EditPart> editParts = new LinkedHashSet<EditPart>();

		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// A selection that is not structured yields an empty set, and entries that are not edit
		// parts are skipped.
		if (selection instanceof IStructuredSelection) {
			Iterator<?> iterator = ((IStructuredSelection)selection).iterator();
			while (iterator.hasNext()) {
				Object o = iterator.next();
				if (o instanceof EditPart) {
					editParts.add((EditPart)o);
				}
			}
		}
		return editParts;
	}

}
