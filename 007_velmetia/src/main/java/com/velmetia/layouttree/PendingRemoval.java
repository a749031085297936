/*
 * Records values removed from an owner's collection field and later repeats that removal on the
 * owner's mapped counterpart. restore maps the owner and each EObject value through the given map,
 * keeps other values as they are, and removes the result through the stored handler.
 */
package com.velmetia.layouttree;

import com.velmetia.features.CollectionFieldHandler;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Stores a pending removal (symbolic elements that were removed
 * from a collection owned by a semantic element) at the end of
 * the workflow.
 *
 */
public class PendingRemoval
{
    private final Set<Object> removedValues;
    private final EObject owner;
    private final CollectionFieldHandler handler;

    public PendingRemoval(Set<Object> removedSymbolic, EObject semantic, CollectionFieldHandler dh)
    {
        this.removedValues = removedSymbolic;
        this.owner = semantic;
        this.handler = dh;
    }

    public void restore(Map<EObject, EObject> seen)
    {
        // If the owner has no mapped counterpart, nothing is removed.
        EObject realOwner = seen.get(this.owner);
        if (realOwner != null)
        {
            Set<Object> seenValues = new LinkedHashSet<Object>();
            for (Object element : this.removedValues)
            {
                if (element instanceof EObject)
                {
                    // Unmapped EObject values are skipped: removed {a, b, "x"} with only a mapped
                    // to a2 removes {a2, "x"}.
                    EObject toAdd = seen.get((EObject) element);
                    if (toAdd != null)
                    {
                        seenValues.add(toAdd);
                    }
                }
                else
                {
                    seenValues.add(element);
                }
            }
            this.handler.getCollection(realOwner).removeAll(seenValues);
        }
    }

}
