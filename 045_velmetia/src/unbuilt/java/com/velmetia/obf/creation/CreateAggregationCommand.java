/*
 * Specialises association creation for aggregation and composition: the label suffix, the owned
 * end's multiplicity and the aggregation kind of the aggregate end all follow the element type
 * passed in.
 */
package com.velmetia.obf.creation;

import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.elements.ElementType;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

public class CreateAggregationCommand extends BaseAssociationCommand<Association> {
    public CreateAggregationCommand(DiagramEditor editingDomain, ElementType elementType) {
        super(Messages.CreateAggregationCommand_0 + (elementType == ElementTypes.AGGREGATION ? Messages.CreateAggregationCommand_1
                : Messages.CreateAggregationCommand_2), editingDomain, elementType);
    }
    
    @Override
    protected Property createOwnedEnd(Classifier owner, Classifier type, Association association) {
        Property ownedEnd = super.createOwnedEnd(owner, type, association);
        // Runs after the inherited preference multiplicity has been applied, so the upper bound is
        // forced to 1. Composition also forces the lower bound to 1, giving 1..1, while
        // aggregation keeps the preference lower bound; a lower bound of 0 gives 0..1.
        ownedEnd.setUpper(1);
        if (getElementType() == ElementTypes.COMPOSITION) {
            ownedEnd.setLower(1);
        }
        return ownedEnd;
    }
    
    @Override
    protected Property createAggregateEnd(Classifier classifier, Classifier type, Association association) {
        Property aggregateEnd = super.createAggregateEnd(classifier, type, association);
        // Any other element type leaves the aggregation kind as it was created.
        if (getElementType() == ElementTypes.COMPOSITION) {
            aggregateEnd.setAggregation(AggregationKind.COMPOSITE_LITERAL);
        } else if (getElementType() == ElementTypes.AGGREGATION) {
            aggregateEnd.setAggregation(AggregationKind.SHARED_LITERAL);
        }
        return aggregateEnd;
    }
}
