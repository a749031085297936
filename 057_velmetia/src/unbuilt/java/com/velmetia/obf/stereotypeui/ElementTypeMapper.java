/*
 * Maps a selected object to the class that the tabbed property framework uses to pick sections. A
 * UML element adapted from the object wins, then the model of an edit part, then a tree item's
 * data; anything else goes to the default mapping.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;
import org.eclipse.uml2.uml.Element;

public class ElementTypeMapper extends AbstractTypeMapper {
	@Override
	public Class<?> mapType(Object object) {
		try {
			// Unwrap the EditPart, if possible, to get at the semantic element.
	        if (object instanceof IAdaptable) {
	        	
	        	IAdaptable adaptable = (IAdaptable) object;
	        	 
	        	Object secondParty = adaptable.getAdapter(org.eclipse.uml2.uml.Element.class);
	        	
	        	if (secondParty != null) {
	        		return secondParty.getClass();
	    		}
	        	else if (object instanceof EditPart) {
	        		// If the edit part's model is not an EObject, this cast throws and the handler
	        		// below returns the edit part's own class.
	        		EObject firstParty = (EObject) DiagramUtils.modelOf((EditPart)object);
		    	 
	        		if (firstParty != null) {
	        			return firstParty.getClass();
	        		}
	        		
	        		return super.mapType(object);
	        	}
	        	else {
	        		return super.mapType(object);
	        	}
	        } else if (object instanceof TreeItem) {
	            TreeItem item = (TreeItem) object;
	            return item.getData().getClass();
	        } else {
	            return super.mapType(object);
	        }
		}
		catch(ClassCastException cce) {
			// Fall back to the object's own class.
			return object == null ? null : object.getClass();
		}
	}

}
