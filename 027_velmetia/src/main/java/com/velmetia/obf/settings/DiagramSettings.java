package com.velmetia.obf.settings;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.util.ModelUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Package;

/**
 * What a class diagram has been set to show: the package chosen as its root.
 */
public class DiagramSettings {

	/**
	 * The package the diagram shows when one was chosen, that is when it is not the outermost
	 * package of its model; <code>null</code> while the diagram shows the whole model.
	 */
	public static Package getSettings(DiagramEditor editor) {
		EObject shown = editor.getDiagram().getModelElement();
		if (shown instanceof Package && ModelUtil.getRootPackage((Package) shown) != shown) {
			return (Package) shown;
		}
		return null;
	}
}
