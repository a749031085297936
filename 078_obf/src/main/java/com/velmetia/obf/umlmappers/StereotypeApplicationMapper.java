package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.StereotypeInstance;
import com.velmetia.diagrams.StereotypeView;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Keeps a StereotypeView's stereotype instances in line with the stereotype applications on its
 * UML element.
 */
public class StereotypeApplicationMapper
	extends AbstractMapper
{

	@Override
	public void map( ElementHandle element )
	{
		Element srcBaseElement = (Element) element.getElement();
		StereotypeView tgtBaseElement = (StereotypeView) element.getTarget();

		Collection aliveStereotypes = new ArrayList();
		for ( Iterator i = srcBaseElement.getStereotypeApplications().iterator(); i.hasNext(); )
		{
			EObject srcStereotypeInstance =  (EObject) i.next();
			// Applications that mapChild does not turn into a StereotypeInstance are skipped. Any
			// instance shown for them earlier is then removed as dead.
			Object o = element.getContext().mapChild(srcStereotypeInstance, tgtBaseElement,	true );
			if ( ! (o instanceof StereotypeInstance ) )
			{
				// skip stereotype applications that were not mapped
				continue;
			}
			StereotypeInstance tgtStereotypeInstance = (StereotypeInstance) o;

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
			if ( ! tgtBaseElement.getStereotypes().contains( tgtStereotypeInstance ) )
			{
				tgtBaseElement.getStereotypes().add( tgtStereotypeInstance );
			}
		}

		// Dead instances are collected first and removed afterwards, so the stereotypes list is
		// not changed while it is being iterated.
		Collection deadStereotypes = new ArrayList();
		for ( Iterator i = tgtBaseElement.getStereotypes().iterator(); i.hasNext(); )
		{
			StereotypeInstance stereotypeInstance = (StereotypeInstance) i.next();
			if ( ! aliveStereotypes.contains( stereotypeInstance ) )
			{
				deadStereotypes.add( stereotypeInstance );
			}
		}
	
		// The loop body is empty; removal happens in the update clause.
		for ( Iterator i = deadStereotypes.iterator(); i.hasNext(); element.getContext().removeMapped( ((StereotypeInstance) i.next()) ) );
	}

}
