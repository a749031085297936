/*
 * For diagram edit parts, answers Element with the package resolved by the part's editor, and
 * answers Profile or Model with that same package only when it is of the requested kind. Any other
 * object or type gets null.
 */
package com.velmetia.obf.adapters;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

/**
 * Makes UML construct access to related diagram editor instances. For example, return
 * the resolved {@link Package} of the editor of a diagram part.  
 */
public class ElementAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] adapterList = new Class<?>[] {
		Element.class, Profile.class, Model.class
	};

	@SuppressWarnings("unchecked")
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adaptableObject instanceof AbstractDiagramEditPart) {
			if (adapterType == Element.class) {
				DiagramEditor editor = DiagramUtils.getEditorOf((AbstractDiagramEditPart)adaptableObject);
				// An Element request returns the resolved package with no kind check, and it
				// returns null if the editor has resolved none.
				return editor.getResolvedPackage();
			} else if ((adapterType == Profile.class) || (adapterType == Model.class)) {
				DiagramEditor editor = DiagramUtils.getEditorOf((AbstractDiagramEditPart)adaptableObject);
				Package pkg = editor.getResolvedPackage();
				// A Profile request on a package that is a Model, or the reverse, falls through to
				// null.
				if (((adapterType == Profile.class) && (pkg instanceof Profile)) ||
						((adapterType == Model.class) && (pkg instanceof Model))) {
					return pkg;
				}
			}
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return adapterList;
	}
}
