/*
 * Keeps a diagram element's outgoing dependency edges in line with the client dependencies of its
 * UML named element. The first loop collects the edges that should exist. For each one it reuses
 * the edge already mapped for that dependency on this diagram, or asks the mapping context to
 * create it. The element's outgoing edges that are not in that collection are then handed to the
 * mapping context's removeVisual. Finally the kept edges are appended to the outgoing list.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.diagrams.mapper.DiagramMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

public class ClientDependencyMapper extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		DiagramMapper mappingContext = element.getMapping();
		
		NamedElement srcClient = (NamedElement) element.getElement();

		DiagramElement tgtClient = (DiagramElement) element.getDiagramItem();

		Collection aliveEdges = new ArrayList();
		Dependency srcDependency;
		for ( Iterator i = srcClient.getClientDependencies().iterator(); i.hasNext(); )
		{
			srcDependency = (Dependency) i.next();
			// The eClass is compared by identity, so only exact Dependency and Usage instances
			// pass; any other subclass of Dependency is skipped here.
			if ( srcDependency.eClass() == UMLPackage.eINSTANCE.getDependency()
				 || srcDependency.eClass() == UMLPackage.eINSTANCE.getUsage() )
			{
				EList suppliers = srcDependency.getSuppliers();
				// An edge is kept only if the first supplier already has a DiagramElement on this
				// diagram.
				if ( suppliers.size() > 0
				  && mappingContext.findVisual( (NamedElement) suppliers.get( 0 ), DiagramElement.class ) != null )
				{
					// findExisting is tried first, and getOrCreateElement is called only when it
					// returns null.
					Object o = mappingContext.findExisting( srcDependency, mappingContext.getDiagram() );
					if ( o == null )
					{
						o = mappingContext.getOrCreateElement( srcDependency, mappingContext.getDiagram() );
					}
					
					com.velmetia.diagrams.Dependency dependencyLink = (com.velmetia.diagrams.Dependency) o;
					aliveEdges.add( dependencyLink );
				}
				
			}
		}

		// Stale edges are gathered into a separate list, so getOutgoing() is not changed while it
		// is being scanned.
		Collection oldEdges = new ArrayList();
		com.velmetia.diagrams.Dependency dependencyLink;
		for ( Iterator i = tgtClient.getOutgoing().iterator(); i.hasNext(); )
		{
			dependencyLink = (com.velmetia.diagrams.Dependency) i.next();
			if ( !aliveEdges.contains( dependencyLink ) )
			{
				oldEdges.add( dependencyLink );
			}
		}
	
		for ( Iterator i = oldEdges.iterator(); i.hasNext(); element.getMapping().removeVisual( ((com.velmetia.diagrams.Dependency) i.next()) ) );

		if ( ! aliveEdges.isEmpty() )
		{	
			tgtClient.getOutgoing().addAll( aliveEdges );
		}
	}

}
