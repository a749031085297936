package com.velmetia.mylyn.bridge;

import com.velmetia.obf.context.BridgeContext;
import com.velmetia.obf.context.ContextBridge;
import com.velmetia.obf.graph.GraphManager;
import com.velmetia.obf.graph.GraphRelation;
import com.velmetia.obf.graph.RelationGraph;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base for bridges that look up an element's relations in the relation graph. Subclasses resolve
 * the element and sort each relation's targets into children (exact matches) or parents
 * (fallbacks).
 */
public abstract class AbstractBridge implements ContextBridge {

    public boolean hasElement(Object obj) {
        return resolveElement(obj) != null;
    }

    protected abstract Object resolveElement(Object obj);

    public abstract String getBridgeId();

    public Collection<Object> collectElements(Object obj, BridgeContext context) {
        // Insertion-ordered sets keep the order in which targets are collected and drop
        // duplicates. Subclasses rely on the first entry being the first one collected.
        return collectElements(obj, new java.util.LinkedHashSet(), new java.util.LinkedHashSet(), context);
    }

    protected Collection<Object> collectElements(Object obj, Set<Object> children, Set<Object> parents, BridgeContext context) {
        try {
            RelationGraph graph = GraphManager.getInstance().getGraph();
            List descriptors = graph.getRelations(graph.getNode(resolveElement(obj)));
            for (Object descObj : descriptors) {
                // A failing relation is logged and skipped, so the remaining relations are still
                // processed.
                try {
                    collectFromDescriptor((GraphRelation) descObj, children, parents, context);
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

    protected abstract void collectFromDescriptor(GraphRelation descriptor, Set<Object> children, Set<Object> parents, BridgeContext context);
}
