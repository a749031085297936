package com.velmetia.obf.adapters;

import com.velmetia.editor.DiagramEditor;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;

/**
 * Makes the Model instance assigned to diagram editor. 
 */
public class ModelPackageAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] adapterList = new Class<?>[] {
		Model.class, Package.class
	};

	@SuppressWarnings("unchecked")
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adaptableObject instanceof DiagramEditor) {
			DiagramEditor editor = (DiagramEditor)adaptableObject;
			if (adapterType == Model.class) {
				// A Model request answers the model that holds the resolved package, if it really
				// is a Model.
				Package pkg = editor.getResolvedPackage().getModel();
				if (pkg instanceof Model) {
					return pkg;
				}
			} else if (adapterType == Package.class) {
				// A Package request returns the resolved package unchanged.
				return editor.getResolvedPackage();
			}
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return adapterList;
	}
}
