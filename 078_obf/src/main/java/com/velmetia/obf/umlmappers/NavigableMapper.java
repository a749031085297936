package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.PropertyEdge;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;

import org.eclipse.uml2.uml.Property;

public class NavigableMapper
extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		mapNavigable( (Property) element.getElement(), (PropertyEdge) element.getTarget() );
	}

	protected void mapNavigable( Property element, PropertyEdge edge )
	{
		// Set only on change, so remapping an unchanged property fires no change notification.
		if ( edge.isNavigable() != element.isNavigable() )
		{
			edge.setNavigable(element.isNavigable() );
		}
	}

}
