package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Keeps a AttributeCompartment's stereotype instances in line with the stereotype applications on its
 * UML element.
 */
public class StereotypeApplicationMapper
	extends Handler
{

	@Override
	public void apply( VisualElementAdapter element )
	{
		Element srcBaseElement = (Element) element.getElement();
		AttributeCompartment tgtBaseElement = (AttributeCompartment) element.getDiagramItem();

		Collection aliveStereotypes = new ArrayList();
		for ( Iterator i = srcBaseElement.getStereotypeApplications().iterator(); i.hasNext(); )
		{
			EObject srcStereotypeInstance =  (EObject) i.next();
			// Applications that mapChild does not turn into a NamedAttribute are skipped. Any
			// instance shown for them earlier is then removed as dead.
			Object o = element.getMapping().mapElement(srcStereotypeInstance, tgtBaseElement,	true );
			if ( ! (o instanceof NamedAttribute ) )
			{
				// skip stereotype applications that were not mapped
				continue;
			}
			NamedAttribute tgtStereotypeInstance = (NamedAttribute) o;

			// The name shown for the instance is the EClass name of the stereotype application.
			String srcName = srcStereotypeInstance.eClass().getName();
			
			String tgtName = tgtStereotypeInstance.getName();
			
			// The reference check handles both names being null; equals covers equal text held in
			// distinct strings.
			if ( srcName != tgtName && ( srcName == null || ! srcName.equals( tgtName ) ) )
			{
				tgtStereotypeInstance.setName( srcName );
			}
			aliveStereotypes.add( tgtStereotypeInstance );
			if ( ! tgtBaseElement.getAdornments().contains( tgtStereotypeInstance ) )
			{
				tgtBaseElement.getAdornments().add( tgtStereotypeInstance );
			}
		}

		// Dead instances are collected first and removed afterwards, so the stereotypes list is
		// not changed while it is being iterated.
		Collection deadStereotypes = new ArrayList();
		for ( Iterator i = tgtBaseElement.getAdornments().iterator(); i.hasNext(); )
		{
			NamedAttribute stereotypeInstance = (NamedAttribute) i.next();
			if ( ! aliveStereotypes.contains( stereotypeInstance ) )
			{
				deadStereotypes.add( stereotypeInstance );
			}
		}
	
		// The loop body is empty; removal happens in the update clause.
		for ( Iterator i = deadStereotypes.iterator(); i.hasNext(); element.getMapping().removeVisual( ((NamedAttribute) i.next()) ) );
	}

}
