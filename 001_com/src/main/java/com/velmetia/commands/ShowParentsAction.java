/*
 * Context action labelled "Show parents" that, for a UML Element target, fills an ElementSelection
 * with the flattened result of RelationshipFinders.getOutgoingRelationships, called with null and
 * the element. It also provides a factory for the UmlCommand framework.
 */
package com.velmetia.commands;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.relationship.RelationshipFinders;

import java.util.Collection;

import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Element;

public class ShowParentsAction extends AbstractRelatedElementsCommand {
	/**
	 * The factory's create only wraps the given parameters in a new ShowParentsAction.
	 */
	public static final class ShowParentsActionFactory extends UmlCommand.UmlCommandFactory<AbstractRelatedElementsCommand, RelatedElementsParameters> {
		@Override
		public AbstractRelatedElementsCommand create( final RelatedElementsParameters parameters ) {
			return new ShowParentsAction( parameters );
		}
	}
	
    public ShowParentsAction( final RelatedElementsParameters data ) {
        super( "Show parents", data );
    }
    
    @Override
    public ElementSelection createElementSet( final DiagramEditor editor, final Collection<EditPart> parts, final Object targetElement ) {
        final ElementSelection elements = new ElementSelection();
        
        // Targets that are not Elements, including null, fail the instanceof test and get an empty
        // selection.
        if ( targetElement instanceof Element ) {
            elements.setElements( flatten( RelationshipFinders.getOutgoingRelationships( null, (Element)targetElement ) ) );
        }
        
        return elements;
    }
}
