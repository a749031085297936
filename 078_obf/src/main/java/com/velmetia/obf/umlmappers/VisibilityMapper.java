/*
 * Turns the visibility of a UML named element, package import or element import into a
 * one-character header label on its diagram element. The LabeledCompartment header is created when
 * it is missing. Any other source, including null, raises IllegalArgumentException before the
 * diagram item is touched.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.VisibilityKind;

public class VisibilityMapper
extends Handler
{

	@Override
	public void apply( VisualElementAdapter element ) 
	{
		Object srcElement = null;
		VisibilityKind visibilityKind = null;
		
		srcElement = element.getElement();
		
		if ( srcElement instanceof org.eclipse.uml2.uml.NamedElement ) 
		{
			// Member
			visibilityKind = ((org.eclipse.uml2.uml.NamedElement) srcElement).getVisibility();
		} 
		else if (srcElement instanceof org.eclipse.uml2.uml.PackageImport)
		{
			// Import
			visibilityKind = ((org.eclipse.uml2.uml.PackageImport) srcElement).getVisibility();
		} 
		else if (srcElement instanceof org.eclipse.uml2.uml.ElementImport)
		{
			// Import
			visibilityKind = ((org.eclipse.uml2.uml.ElementImport) srcElement).getVisibility();
		} 
		else
		{
			throw new IllegalArgumentException(
            VisibilityMapper.class.getSimpleName() +
            " supports NamedElement, PackageImport and ElementImport mappings. It can " +
            "not map the visibility for " + (srcElement == null ? "null" : srcElement.getClass().getSimpleName()));
		}
		
		ElementCompartments tgtElement = (ElementCompartments) element.getDiagramItem();
		LabeledCompartment visibilityLabel = tgtElement.getHeader();
		
		// The header is created and attached before the label text is worked out, so a mapped
		// element ends up with a header even when no text is set.
		if ( visibilityLabel == null )
		{
			visibilityLabel = DiagramsFactory.eINSTANCE.createLabeledCompartment();
			tgtElement.setHeader(visibilityLabel);
		}
		
		String visibilityString = null;
		
		// Example: PRIVATE gives "-". A value outside the four cases leaves visibilityString null,
		// and the check below then sets the label to null.
		switch (visibilityKind.getValue()) 
		{
		case VisibilityKind.PUBLIC:			
			visibilityString = "+";
			break;
		case VisibilityKind.PRIVATE:
			visibilityString = "-";
			break;
		case VisibilityKind.PROTECTED:
			visibilityString = "#";
			break;
		case VisibilityKind.PACKAGE:
			visibilityString = "~";	
			break;
		}
		
		// The label is set only when it differs, and the identity test covers the case where both
		// are null.
		if ( visibilityString != visibilityLabel.getLabel()
		  && ( visibilityString == null ||  ! visibilityString.equals( visibilityLabel.getLabel() ) ) )
		{
			visibilityLabel.setLabel( visibilityString );
		}
	}

}
