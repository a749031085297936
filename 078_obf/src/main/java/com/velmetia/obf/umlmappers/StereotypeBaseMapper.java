package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.StereotypeInstance;
import com.velmetia.diagrams.StereotypeView;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Links a stereotype instance to the diagram view of the element the stereotype is applied to.
 */
public class StereotypeBaseMapper extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		EObject srcElement = element.getElement();
		StereotypeInstance stereotypeInstance = (StereotypeInstance) element.getTarget();
		StereotypeView stereotypeBaseFigure = null;
		// If there is no base element, or it has no view, the base ends up null.
		Element baseElement = UMLUtil.getBaseElement( srcElement );
		if ( baseElement != null )
		{
			DiagramElement o = element.getContext().findTarget( baseElement, StereotypeView.class );
			if ( o != null )
			{
				stereotypeBaseFigure = (StereotypeView) o ;
			}
		}

		boolean setBase = true;
		if ( stereotypeBaseFigure != null )
		{
			for ( Iterator i = stereotypeBaseFigure.getStereotypes().iterator(); i.hasNext(); )
			{
				StereotypeInstance stereotype = (StereotypeInstance) i.next();
				// When another instance on the same view already represents this model element,
				// this handle is discarded and its base is left as it is.
				if ( stereotype != stereotypeInstance
				  && stereotype.getModelElement() == stereotypeInstance.getModelElement() )
				{
					element.getContext().discard( element );
					setBase = false;
					break;
				}
			}
		}
		
		if ( setBase && stereotypeInstance.getBase() != stereotypeBaseFigure )
		{
			stereotypeInstance.setBase( stereotypeBaseFigure );
		}
	}

}
