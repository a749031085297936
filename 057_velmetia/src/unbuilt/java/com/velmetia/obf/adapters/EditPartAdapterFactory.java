/*
 * Adapts edit parts to the model objects, figures and handle sources behind them. getAdapter
 * returns the object itself when its runtime class is exactly the requested type, and otherwise
 * defers to the static findAdapter. findAdapter tests the requested type in a fixed order:
 * ChildModel subtypes, then selectable figures, then handle sources for association edit parts,
 * then the UML and EMF types reached through ModelUtil. A request that matches none of these
 * yields null.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.comments.AssociationEditPart;
import com.velmetia.obf.figures.FigureWrapper;
import com.velmetia.obf.handles.SelectionHandleSource;
import com.velmetia.diagrams.editparts.ModelUtil;
import com.velmetia.obf.selection.SelectableFigure;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.Type;

public class EditPartAdapterFactory implements IAdapterFactory {

	private final static Class<?>[] ADAPTER_TYPES = new Class[]{
		Element.class,
		EObject.class,
		Type.class,
		ChildModel.class,
		SelectableFigure.class
	};

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// the object already has exactly the requested type
		if (adaptableObject != null && adaptableObject.getClass() == adapterType)
			return adaptableObject;
		return findAdapter(adaptableObject, adapterType);
	}

	/**
	 * Provides an adapter-finding facility for static use.
	 */
	public static Object findAdapter(Object adaptableObject, Class<?> adapterType) {
		
		// Any ChildModel subtype is answered only from an edit part's model and never falls
		// through to the later checks. A non-edit-part, or a model of another type, gives null
		// here.
		if (ChildModel.class.isAssignableFrom(adapterType)) {
			if (adaptableObject instanceof EditPart) {
				Object mde = ((EditPart)adaptableObject).getModel();
				return adapterType.isInstance(mde)
					? mde
					: null;
			}
			return null;
		}
		
		if (adapterType == SelectableFigure.class && adaptableObject instanceof GraphicalEditPart) {
			IFigure fig = ((GraphicalEditPart)adaptableObject).getFigure();
			// A wrapped figure is unwrapped once before the SelectableFigure test, so the
			// selectable figure inside a FigureWrapper is what comes back.
			if (fig instanceof FigureWrapper) fig = ((FigureWrapper) fig).getWrappedFigure();
			return fig instanceof SelectableFigure
				? fig
				: null;
		}
		
		// Each call returns a new provider bound to this edit part.
		if (adaptableObject instanceof AssociationEditPart && adapterType == SelectionHandleSource.class) {
			return new SelectionHandleProvider((AssociationEditPart)adaptableObject);
		}
		
		// Every branch below compares adapterType exactly, so at most one can match and their
		// order does not change the result.
		if (adaptableObject instanceof EditPart) {
			Object mde = ModelUtil.getModelElement((EditPart)adaptableObject);
			if (adapterType == Element.class && mde instanceof Element) {
				return mde;
			}
			if (adapterType == Type.class && mde instanceof Type) {
				return mde;
			}
			if (adapterType == TemplateSignature.class && mde instanceof TemplateSignature) {
				return mde;
			}
			if (adapterType == EObject.class && mde instanceof EObject) {
				return mde;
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
