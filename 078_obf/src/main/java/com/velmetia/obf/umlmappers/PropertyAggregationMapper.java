package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.PropertyEdge;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;

import org.eclipse.uml2.uml.Property;

public class PropertyAggregationMapper
extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		mapAggregation( (Property) element.getElement(), (PropertyEdge) element.getTarget() );
	}

	protected void mapAggregation( Property element, PropertyEdge edge )
	{
		AggregationKind aggKind = null;
		
		// Translates the UML aggregation into the diagram's own enum. Any value not listed leaves
		// aggKind null, and that null is then written to the edge.
		switch ( element.getAggregation().getValue() )
		{
		case org.eclipse.uml2.uml.AggregationKind.NONE:
			aggKind = AggregationKind.NONE; break;
		case org.eclipse.uml2.uml.AggregationKind.SHARED:
			aggKind = AggregationKind.SHARED; break;
		case org.eclipse.uml2.uml.AggregationKind.COMPOSITE:
			aggKind = AggregationKind.COMPOSITE; break;
		}

		// EMF setters notify even when the value is the same, so the value is set only when it
		// changes.
		if ( edge.getAggregation() != aggKind )
		{
			edge.setAggregation( aggKind );
		}
	}

}
