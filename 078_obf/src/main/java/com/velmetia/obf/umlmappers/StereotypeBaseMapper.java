/*
 * Attaches a stereotype instance's diagram attribute to the compartment that shows the
 * stereotype's base element. That compartment is found through UMLUtil.getBaseElement and the
 * mapping context's findVisual. If it already holds another attribute for the same model element,
 * this entry is queued for removal instead of being attached. Otherwise the attribute's item is
 * set to the compartment, or to null when no compartment is found.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeBaseMapper extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		EObject srcElement = element.getElement();
		NamedAttribute stereotypeInstance = (NamedAttribute) element.getDiagramItem();
		AttributeCompartment stereotypeBaseFigure = null;
		Element baseElement = UMLUtil.getBaseElement( srcElement );
		if ( baseElement != null )
		{
			DiagramObject o = element.getMapping().findVisual( baseElement, AttributeCompartment.class );
			if ( o != null )
			{
				stereotypeBaseFigure = (AttributeCompartment) o ;
			}
		}

		boolean setBase = true;
		if ( stereotypeBaseFigure != null )
		{
			for ( Iterator i = stereotypeBaseFigure.getAdornments().iterator(); i.hasNext(); )
			{
				NamedAttribute stereotype = (NamedAttribute) i.next();
				if ( stereotype != stereotypeInstance
				  && stereotype.getModelElement() == stereotypeInstance.getModelElement() )
				{
					// Removal is queued rather than done at once, and the scan stops at the first
					// duplicate found.
					element.getMapping().queueEntryRemoval( element );
					setBase = false;
					break;
				}
			}
		}
		
		if ( setBase && stereotypeInstance.getItem() != stereotypeBaseFigure )
		{
			stereotypeInstance.setItem( stereotypeBaseFigure );
		}
	}

}
