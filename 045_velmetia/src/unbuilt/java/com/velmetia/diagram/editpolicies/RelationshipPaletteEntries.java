/*
 * Supplies three connection-creation palette entries for class diagrams: bidirectional
 * association, association and generalization, each tied to the host and an element type.
 */
package com.velmetia.diagram.editpolicies;

import java.util.ArrayList;
import java.util.Collection;

import com.velmetia.classdiagram.editpart.ConnectionCreationEditPart;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.contributions.PaletteContribution;
import com.velmetia.obf.policies.PaletteEntriesBase;

/**
 * Palette entries for relationships in class diagram.
 */
public class RelationshipPaletteEntries extends PaletteEntriesBase {

    protected Collection<PaletteContribution<?>> createPaletteEntries() {
        // The ArrayList keeps the entries in the order they are added below.
        Collection<PaletteContribution<?>> result = new ArrayList<PaletteContribution<?>>();

        // The string is an identifier given to the entry together with its element type.
        result.add(new ConnectionCreationEditPart(getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi", ElementTypes.ASSOCIATION_BIDIRECTIONAL)); //$NON-NLS-1$

        result.add(new ConnectionCreationEditPart(getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteAssociation", ElementTypes.ASSOCIATION));  //$NON-NLS-1$

        result.add(new ConnectionCreationEditPart(getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization", ElementTypes.GENERALIZATION)); //$NON-NLS-1$

        return result;
    }

}
