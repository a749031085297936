/*
 * Adapts edit parts to model and figure types. getAdapter returns the object itself when its exact
 * class is the one requested, and otherwise hands off to resolveAdapter, which tries its branches
 * in a fixed order: DiagramObject subtypes come from the edit part's model, NamedFigure comes from
 * the figure, LabelProvider2 comes from association parts, and Element, Type, TemplateSignature
 * and EObject come from the model element found by DiagramUtils. Any request that matches no
 * branch gets null.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editparts.AssociationEditPart;
import com.velmetia.obf.geometry.NamedFigure;
import com.velmetia.obf.labels.LabelProvider2;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.Type;

/**
 * Provides the DiagramObject attribute of a given edit part.
 */
public class EditPartAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] adapterList = new Class<?>[] {
		Element.class, EObject.class, Type.class, DiagramObject.class, NamedFigure.class
	};

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// The test is on the exact class, not on assignability, so a subclass instance asked for
		// its superclass still goes on to resolveAdapter.
		if ((adaptableObject != null) && adaptableObject.getClass() == adapterType) {
			return adaptableObject;
		}
		return resolveAdapter(adaptableObject, adapterType);
	}

	public static Object resolveAdapter(Object adaptableObject, Class<?> adapterType) {
		// Any DiagramObject subtype is answered from the edit part's model, and only when the
		// model is an instance of the requested subtype. A null model gives null.
		if (DiagramObject.class.isAssignableFrom(adapterType)) {
			// A DiagramObject request on an object that is not an EditPart returns null without
			// reaching the later branches.
			if (adaptableObject instanceof EditPart) {
				EditPart editPart = (EditPart) adaptableObject;
				Object model = editPart.getModel();
				return adapterType.isInstance(model) ? model : null;
			}
		} else if (adapterType == NamedFigure.class && adaptableObject instanceof GraphicalEditPart) {
			IFigure figure = ((GraphicalEditPart)adaptableObject).getFigure();
			// An overlay wraps the real figure, so the content figure is checked for NamedFigure
			// instead of the wrapper.
			if (figure instanceof OverlayFigure) {
				figure = ((OverlayFigure)figure).getContentFigure();
			}
			return (figure instanceof NamedFigure) ? figure : null;
		} else if (adaptableObject instanceof AssociationEditPart && adapterType == LabelProvider2.class) {
			// Each request creates a new ConnectionLabelProvider, and nothing is cached between
			// calls.
			return new ConnectionLabelProvider((AssociationEditPart)adaptableObject);
		} else if (adaptableObject instanceof EditPart) {
			// DiagramObject and NamedFigure requests are handled above, so for them the model
			// element is never consulted.
			Object modelElement = DiagramUtils.getModelElementOf((EditPart)adaptableObject); 
			if ((adapterType == Element.class) && (modelElement instanceof Element)) {
				return modelElement;
			} else if ((adapterType == Type.class) && (modelElement instanceof Type)) {
				return modelElement;
			} else if (adapterType == TemplateSignature.class) {
                if (modelElement instanceof TemplateSignature) {
                    return modelElement;
                }
            } else if ((adapterType == EObject.class) && (modelElement instanceof EObject)) {
				return modelElement;
			}
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return adapterList;
	}
}
