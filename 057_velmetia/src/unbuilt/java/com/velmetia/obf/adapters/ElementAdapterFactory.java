/*
 * Adapts a diagram edit part to the package that its diagram editor resolves as the model package.
 * Element requests get that package as is. Profile and Model requests get it only when it is of
 * that kind. Everything else, including any other adaptable object, yields null.
 */
package com.velmetia.obf.adapters;

import com.velmetia.comments.AbstractDiagramEditPart;
import com.velmetia.diagrams.editparts.ModelUtil;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

public class ElementAdapterFactory implements IAdapterFactory {

	private final static Class<?>[] ADAPTER_TYPES = new Class[]{
		Element.class,
		Profile.class,
		Model.class
	};
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 */
	public Object getAdapter(Object object, Class adapterType) {
		if (object instanceof AbstractDiagramEditPart) {
			if (adapterType == Element.class) {
				return ModelUtil.getDiagramEditor((AbstractDiagramEditPart)object).resolveModelPackage();
			} else if (adapterType == Profile.class || adapterType == Model.class) {
				Package owner = ModelUtil.getDiagramEditor(
						(AbstractDiagramEditPart)object).resolveModelPackage();
				if (adapterType == Profile.class && owner instanceof Profile) {
					return owner;
				} 
				if (adapterType == Model.class && owner instanceof Model) {
					return owner;
				}
			}
		}
		return null;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class<?>[] getAdapterList() {
		return ADAPTER_TYPES;
	}

}
