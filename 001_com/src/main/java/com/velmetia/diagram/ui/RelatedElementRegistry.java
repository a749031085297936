/*
 * Gathers related diagram elements by asking every registered provider and concatenating their
 * lists.
 */
package com.velmetia.diagram.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.velmetia.diagrams.DiagramObject;

public class RelatedElementRegistry {
    /**
     * A hash set, so registering the same provider twice has no effect, and the order in which
     * providers are asked is unspecified.
     */
    private Set<RelatedElementProvider> providers = new HashSet<RelatedElementProvider>();

    public List<DiagramObject> collectRelatedElements(DiagramObject element) {
        List<DiagramObject> res = new ArrayList<DiagramObject>();
        for (RelatedElementProvider prov : providers) {
            List<DiagramObject> elements = prov.getRelatedElements(element);
            // Providers must not return null, since addAll would throw. Elements returned by
            // several providers appear more than once.
            res.addAll(elements);
        }

        return res;
    }

    public void registerProvider(RelatedElementProvider prov) {
        providers.add(prov);
    }
}
