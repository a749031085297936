/*
 * Translates a UML property's aggregation kind into the diagram's own AggregationKind on the
 * association end, and sets it only when it changed.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.Property;

public class PropertyAggregationMapper
extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		mapAggregation( (Property) element.getElement(), (AssociationEnd) element.getDiagramItem() );
	}

	protected void mapAggregation( Property element, AssociationEnd edge )
	{
		AggregationKind aggKind = null;
		
		// The switch handles the three UML values NONE, SHARED and COMPOSITE; any other value
		// leaves aggKind null, which is then written to the edge if it differs.
		switch ( element.getAggregation().getValue() )
		{
		case org.eclipse.uml2.uml.AggregationKind.NONE:
			aggKind = AggregationKind.NONE; break;
		case org.eclipse.uml2.uml.AggregationKind.SHARED:
			aggKind = AggregationKind.SHARED; break;
		case org.eclipse.uml2.uml.AggregationKind.COMPOSITE:
			aggKind = AggregationKind.COMPOSITE; break;
		}

		if ( edge.getAggregationKind() != aggKind )
		{
			edge.setAggregationKind( aggKind );
		}
	}

}
