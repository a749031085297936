package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.NameLabel;
import com.velmetia.diagrams.NameOwner;
import com.velmetia.obf.mapping.AbstractMapper;
import com.velmetia.obf.mapping.ElementHandle;

import org.eclipse.uml2.uml.NamedElement;

public class NameMapper
extends AbstractMapper
{
	@Override
	public void map( ElementHandle element )
	{
		NamedElement srcNamedElement = (NamedElement) element.getElement();

		NameOwner nameOwner = (NameOwner) element.getTarget();
		NameLabel nameLabel = nameOwner.getNameLabel();

		// A new label is attached to the owner only at the end, after its text has been set.
		if ( nameLabel == null )
		{
			nameLabel = DiagramsFactory.eINSTANCE.createNameLabel();
		}
		
		String uml2name = srcNamedElement.getName();
		// A null UML name is shown as an empty label.
		if ( uml2name == null )
		{
			uml2name = "";
		}
		
		if ( ! uml2name.equals( nameLabel.getText() ) )
		{
			nameLabel.setText( uml2name );
		}
		
		// This is true only for a newly created label. Both the text and the owner are written
		// only when they change.
		if ( nameOwner.getNameLabel() != nameLabel )
		{
			nameOwner.setNameLabel( nameLabel );
		}
	}

}
