/*
 * Copies a UML property's navigable flag onto the association end drawn for it, calling the setter
 * only when the two values differ.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.Property;

public class NavigableMapper
extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		mapNavigable( (Property) element.getElement(), (AssociationEnd) element.getDiagramItem() );
	}

	protected void mapNavigable( Property element, AssociationEnd edge )
	{
		if ( edge.isNavigable() != element.isNavigable() )
		{
			edge.setNavigable(element.isNavigable() );
		}
	}

}
