package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.ClassifierView;
import com.velmetia.diagrams.DependencyEdge;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;
import com.velmetia.obf.mapping.MappingContext;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class DependencyMapper extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		MappingContext mappingContext = element.getContext();

		Dependency srcElement = (Dependency) element.getElement();
		
		DependencyEdge tgtEdge = (DependencyEdge) element.getTarget();

		// partially mapping the edge can be a problem if editors
		// that use edges only work for complete edges.
		
		if ( ! srcElement.getClients().isEmpty() )
		{
			// Only the first client and the first supplier are used. An empty list leaves that end
			// of the edge unchanged, and a null findTarget result sets it to null.
			tgtEdge.setClient( (ClassifierView) mappingContext.findTarget( (NamedElement) srcElement.getClients().get( 0 ), ClassifierView.class ) );
		}

		if ( ! srcElement.getSuppliers().isEmpty() )
		{
			tgtEdge.setSupplier( (ClassifierView) mappingContext.findTarget( (NamedElement) srcElement.getSuppliers().get( 0 ), ClassifierView.class ) );
		}
	}

}
