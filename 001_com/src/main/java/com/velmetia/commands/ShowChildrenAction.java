/*
 * Context action labelled "Show children" that, for a UML Element target, fills an
 * ElementSelection with the flattened result of RelationshipFinders.getInverseRelationships,
 * called with null and the element.
 */
package com.velmetia.commands;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.relationship.RelationshipFinders;

import java.util.Collection;

import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Element;

public class ShowChildrenAction extends AbstractRelatedElementsCommand {
    public ShowChildrenAction( final RelatedElementsParameters data ) {
        super( "Show children", data );
    }
    
    @Override
    public ElementSelection createElementSet( final DiagramEditor editor, final Collection<EditPart> parts, final Object targetElement ) {
        final ElementSelection elements = new ElementSelection();
        
        // Targets that are not Elements, including null, fail the instanceof test and get an empty
        // selection.
        if ( targetElement instanceof Element ) {
            elements.setElements( flatten( RelationshipFinders.getInverseRelationships( null, (Element)targetElement ) ) );
        }
        
        return elements;
    }
}
