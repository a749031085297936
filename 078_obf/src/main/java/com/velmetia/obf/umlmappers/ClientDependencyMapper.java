package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.ClassifierView;
import com.velmetia.diagrams.DependencyEdge;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;
import com.velmetia.obf.mapping.MappingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Keeps a classifier view's dependency edges in line with the client dependencies of its UML
 * element.
 */
public class ClientDependencyMapper extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		MappingContext mappingContext = element.getContext();
		
		NamedElement srcClient = (NamedElement) element.getElement();

		ClassifierView tgtClient = (ClassifierView) element.getTarget();

		Collection aliveEdges = new ArrayList();
		Dependency srcDependency;
		for ( Iterator i = srcClient.getClientDependencies().iterator(); i.hasNext(); )
		{
			srcDependency = (Dependency) i.next();
			// The eClass must match exactly, so only plain Dependency and Usage qualify;
			// subclasses such as Abstraction are excluded.
			if ( srcDependency.eClass() == UMLPackage.eINSTANCE.getDependency()
				 || srcDependency.eClass() == UMLPackage.eINSTANCE.getUsage() )
			{
				EList suppliers = srcDependency.getSuppliers();
				// An edge is kept only if the first supplier already has a ClassifierView on this
				// diagram.
				if ( suppliers.size() > 0
				  && (ClassifierView) mappingContext.findTarget( (NamedElement) suppliers.get( 0 ), ClassifierView.class ) != null )
				{
					// An existing mapped edge is reused; a new one is created only when none
					// exists.
					Object o = mappingContext.findMapped( srcDependency, mappingContext.getDiagram() );
					if ( o == null )
					{
						o = mappingContext.createMapped( srcDependency, mappingContext.getDiagram() );
					}
					
					DependencyEdge dependencyLink = (DependencyEdge) o;
					aliveEdges.add( dependencyLink );
				}
				
			}
		}

		// Every edge not produced above is removed, including edges whose supplier has lost its
		// view.
		Collection oldEdges = new ArrayList();
		DependencyEdge dependencyLink;
		for ( Iterator i = tgtClient.getDependencyEdges().iterator(); i.hasNext(); )
		{
			dependencyLink = (DependencyEdge) i.next();
			if ( !aliveEdges.contains( dependencyLink ) )
			{
				oldEdges.add( dependencyLink );
			}
		}
	
		// The loop body is empty; removal happens in the update clause.
		for ( Iterator i = oldEdges.iterator(); i.hasNext(); element.getContext().removeMapped( ((DependencyEdge) i.next()) ) );

		if ( ! aliveEdges.isEmpty() )
		{	
			tgtClient.getDependencyEdges().addAll( aliveEdges );
		}
	}

}
