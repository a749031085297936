/*
 * Points a diagram dependency edge at the visuals of its UML dependency's first client and first
 * supplier.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.diagrams.mapper.DiagramMapper;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class DependencyMapper extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		DiagramMapper mappingContext = element.getMapping();

		Dependency srcElement = (Dependency) element.getElement();
		
		com.velmetia.diagrams.Dependency tgtEdge = (com.velmetia.diagrams.Dependency) element.getDiagramItem();

		// partially mapping the edge can be a problem if editors
		// that use edges only work for complete edges.
		
		if ( ! srcElement.getClients().isEmpty() )
		{
			// Only the first client is used. An empty client list leaves the from end unchanged.
			// Otherwise findVisual's result is set as it is, even null when the client has no
			// DiagramElement on this diagram.
			tgtEdge.setFromElement( mappingContext.findVisual( srcElement.getClients().get( 0 ), DiagramElement.class ) );
		}

		if ( ! srcElement.getSuppliers().isEmpty() )
		{
			// Same rule for the to end: the first supplier is used, and an empty list leaves the
			// to end as it was.
			tgtEdge.setToElement( mappingContext.findVisual( srcElement.getSuppliers().get( 0 ), DiagramElement.class ) );
		}
	}

}
