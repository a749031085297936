package com.velmetia.properties;

import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;
import org.eclipse.uml2.uml.Element;

/**
 * Simple reflexive element to class type mapper. This is a simple utility intended mainly for the sake of display in
 * the properties view.
 * 
 */
public class ElementTypeMapper extends AbstractTypeMapper {

	/**
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper#mapType(Object).
	 * 
	 */
	public Class<?> mapType(Object input) {
		try {
			if (input instanceof IAdaptable) {
				// Maps to the adapter's concrete class, so tabs match the actual UML
				// implementation class.
				Object adapter = ((IAdaptable) input).getAdapter(Element.class);
				if (adapter != null) {
					return adapter.getClass();
				} else {
					// map an edit part to the type of its model element
					if (input instanceof EditPart) {
						// A model element that is not an EObject throws ClassCastException here,
						// which is handled below.
						EObject element = (EObject) DiagramUtils.getModelElementOf((EditPart) input);
						if (element != null) {
							return element.getClass();
						}
					}
					return super.mapType(input);
				}
			} else if (input instanceof TreeItem) {
				TreeItem item = (TreeItem) input;
				Object data = item.getData();
				return data.getClass();
			} else {
				return super.mapType(input);
			}
		} catch (ClassCastException ex) {
			// Any ClassCastException falls back to the input's own class; null input gives null.
			return input == null ? null: input.getClass();
		}
	}

}
