/*
 * Copies a UML named element's name into the text of the diagram node's label. The label is
 * created when it is absent, and a null name is written as an empty string.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.NamedElement;

public class NameMapper
extends Handler
{
	@Override
	public void apply( VisualElementAdapter element )
	{
		NamedElement srcNamedElement = (NamedElement) element.getElement();

		NamedNode nameOwner = (NamedNode) element.getDiagramItem();
		TextLabel nameLabel = nameOwner.getLabel();

		if ( nameLabel == null )
		{
			nameLabel = DiagramsFactory.eINSTANCE.createTextLabel();
		}
		
		String uml2name = srcNamedElement.getName();
		if ( uml2name == null )
		{
			uml2name = "";
		}
		
		if ( ! uml2name.equals( nameLabel.getText() ) )
		{
			nameLabel.setText( uml2name );
		}
		
		// A newly created label is attached here, after its text is set; an existing label is not
		// set again.
		if ( nameOwner.getLabel() != nameLabel )
		{
			nameOwner.setLabel( nameLabel );
		}
	}

}
