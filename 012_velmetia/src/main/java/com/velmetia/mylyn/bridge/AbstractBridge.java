/*
 * Resolves an object to a link-graph element and gathers what is linked to it, leaving the
 * handling of each linked end to subclasses. getRelatedObjects starts collectElements with two
 * empty insertion-ordered sets. collectElements asks the linking facade for the ends linked to the
 * resolved end and passes each one to collectFromDescriptor, which fills the children or the
 * parents set.
 */
package com.velmetia.mylyn.bridge;

import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.mylyn.linking.LinkBridge;
import com.velmetia.mylyn.linking.LinkTaskGroup;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class AbstractBridge implements LinkBridge {

    public boolean canHandle(Object obj) {
        // An object is handled only when the subclass resolves it to a non-null element.
        return resolveElement(obj) != null;
    }

    protected abstract Object resolveElement(Object obj);

    public abstract String getBridgeId();

    public Collection<Object> getRelatedObjects(Object obj, LinkTaskGroup context) {
        return collectElements(obj, new java.util.LinkedHashSet(), new java.util.LinkedHashSet(), context);
    }

    protected Collection<Object> collectElements(Object obj, Set<Object> children, Set<Object> parents, LinkTaskGroup context) {
        try {
            LinkingFacade graph = LinkingPlugin.getInstance().getFacade();
            List descriptors = graph.getLinkedEnds(graph.resolveEnd(resolveElement(obj)));
            for (Object descObj : descriptors) {
                try {
                    collectFromDescriptor((LinkEnd) descObj, children, parents, context);
                } catch (Exception descEx) {
                    descEx.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exact matches win; otherwise fall back to the enclosing elements
        return children.isEmpty() ? parents : children;
    }

    protected abstract void collectFromDescriptor(LinkEnd descriptor, Set<Object> children, Set<Object> parents, LinkTaskGroup context);
}
