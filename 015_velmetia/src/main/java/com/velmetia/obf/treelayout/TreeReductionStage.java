/*
 * Hides the edges that are marked in a data map, the edges that join components, and every edge
 * outside the spanning edge set that PartitionSelector returns, then runs the delegate layouter on
 * what remains. Afterwards the non-tree edges and the marked edges are attached again and flagged
 * in an EdgeMap. That map goes to an optional post-processor, either under a configurable data key
 * or directly when the post-processor is a NonTreeEdgeRemover.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.partition.PartitionSelector;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;

/**
 * Layout stage that hides all non-tree edges while the delegate layouter runs and puts them back afterwards.
 * <p>
 * Edges marked in the <code>DataMap</code> registered under <code>NON_TREE_EDGES_DATA_KEY</code> are always treated as non-tree edges.
 * After the layout an optional post-processor receives an <code>EdgeMap</code> marking the non-tree edges.
 * </p>
 */
public class TreeReductionStage extends AbstractLayouter {
    /** DataKey (DataMap2) marking edges that are always treated as non-tree edges */
    public static final Object NON_TREE_EDGES_DATA_KEY;
    /**
     * When null, applyPostProcessing does nothing, and the EdgeMap is only built and disposed.
     */
    private LayoutStage postProcessor;
    /**
     * When non-null, the EdgeMap is registered under this key only while the post-processor runs,
     * and any map that was there before is put back afterwards.
     */
    private Object edgeDataKey;

    public TreeReductionStage() {
    }

    public TreeReductionStage(LayoutStage coreLayouter) {
        this.setCoreLayouter(coreLayouter);
    }

    public boolean canLayout(GraphLayoutBase graph) {
        return true;
    }

    public void doLayout(GraphLayoutBase graph) {
        boolean enabled = Flags.enabled;
        // A null map means no edge is forced out, so only the spanning edge selection decides
        // which edges are hidden.
        DataMap2 markedEdges = graph.getDataMap(NON_TREE_EDGES_DATA_KEY);
        EdgeList hiddenEdges = new EdgeList();
        if (markedEdges != null) {
            for(EdgeCursor edges = graph.edges(); edges.valid(); edges.next()) {
                if (markedEdges.contains(edges.current())) {
                    // These edges are detached before the selection runs, and they are kept in
                    // hiddenEdges so they can be attached again and marked at the end.
                    graph.detachEdge(edges.current());
                    hiddenEdges.add(edges.current());
                    if (enabled) {
                        break;
                    }
                }

                if (enabled) {
                    break;
                }
            }
        }

        // The edges added to join the components are bridges, so every spanning tree holds them;
        // they are taken out again before the delegate runs.
        EdgeList componentEdges = ComponentCounter.componentEdges(graph);
        // The non-tree edges are a copy of the current edges with the selected tree edges removed.
        // For example, with 5 edges of which 3 are selected, 2 remain.
        EdgeList treeEdges = PartitionSelector.select(graph);
        EdgeList nonTreeEdges = new EdgeList(graph.edges());
        nonTreeEdges.removeAll(treeEdges);
        EdgeCursor cursor = componentEdges.cursor();

        // Detaches the component edges first, then switches the cursor to the non-tree edges. The
        // next loop detaches those and calls the delegate only once its cursor runs out, so the
        // delegate sees only tree edges.
        do {
            if (!cursor.valid()) {
                cursor = nonTreeEdges.cursor();
                break;
            }

            graph.detachEdge(cursor.current());
            cursor.next();
            if (enabled) {
                break;
            }
        } while(!enabled);

        do {
            if (!cursor.valid()) {
                this.getDelegate().doLayout(graph);
                break;
            }

            graph.detachEdge(cursor.current());
            cursor.next();
            if (enabled) {
                break;
            }
        } while(!enabled);

        // Attaches the non-tree edges again, then switches the cursor to the edges that were
        // hidden through the data map, for the next loop.
        cursor = nonTreeEdges.cursor();

        do {
            if (!cursor.valid()) {
                cursor = hiddenEdges.cursor();
                break;
            }

            graph.attachEdge(cursor.current());
            cursor.next();
            if (enabled) {
                break;
            }
        } while(!enabled);

        do {
            if (!cursor.valid()) {
                // Forced edges join the list so the map and the post-processor treat them like
                // selected non-tree edges.
                nonTreeEdges.addAll(hiddenEdges);
                break;
            }

            graph.attachEdge(cursor.current());
            cursor.next();
            if (enabled) {
                break;
            }
        } while(!enabled);

        // The map is filled only after all these edges are attached again. Every edge in the list
        // is set to true.
        EdgeMap nonTreeEdgeMap = graph.newEdgeMap();
        EdgeCursor marked = nonTreeEdges.cursor();
        while (marked.valid()) {
            nonTreeEdgeMap.set(marked.current(), true);
            marked.next();
            if (enabled) {
                return;
            }
            if (enabled) {
                break;
            }
        }

        this.applyPostProcessing(graph, nonTreeEdgeMap);
        graph.disposeEdgeMap(nonTreeEdgeMap);
    }

    protected void applyPostProcessing(GraphLayoutBase graph, EdgeMap nonTreeEdgeMap) {
        if (this.postProcessor != null) {
            DataMap2 previousMap = null;
            if (this.edgeDataKey != null) {
                previousMap = graph.getDataMap(this.edgeDataKey);
                graph.setDataMap(this.edgeDataKey, nonTreeEdgeMap);
            }

            // A NonTreeEdgeRemover gets the map directly, so it has the edges even when no edge
            // data key is set.
            if (this.postProcessor instanceof NonTreeEdgeRemover) {
                ((NonTreeEdgeRemover)this.postProcessor).nonTreeEdges = nonTreeEdgeMap;
            }

            this.postProcessor.doLayout(graph);
            // The temporary registration is removed first, then any map saved earlier is
            // registered again under the same key.
            graph.removeDataProvider(this.edgeDataKey);
            if (previousMap != null) {
                graph.setDataMap(this.edgeDataKey, previousMap);
            }

        }
    }

    public LayoutStage getPostProcessor() {
        return this.postProcessor;
    }

    public void setPostProcessor(LayoutStage newValue) {
        this.postProcessor = newValue;
    }

    public Object getEdgeDataKey() {
        return this.edgeDataKey;
    }

    public void setEdgeDataKey(Object newValue) {
        this.edgeDataKey = newValue;
    }

    /**
     * Only creates the remover; it is used only after being passed to setPostProcessor.
     */
    public LayoutStage createPostProcessor() {
        return new NonTreeEdgeRemover();
    }

    static {
        NON_TREE_EDGES_DATA_KEY = "TreeReductionStage#NON_TREE_EDGES_DPKEY";
    }

    static class NonTreeEdgeRemover implements LayoutStage {
        DataMap2 nonTreeEdges;

        NonTreeEdgeRemover() {
        }

        public boolean canLayout(GraphLayoutBase graph) {
            return true;
        }

        /**
         * Each graph edge that the map contains is passed to OrthogonalRouter.resetEdge. Without a
         * map, nothing happens.
         */
        public void doLayout(GraphLayoutBase graph) {
            boolean enabled = Flags.enabled;
            if (this.nonTreeEdges != null) {
                for(EdgeCursor edges = graph.edges(); edges.valid(); edges.next()) {
                    if (this.nonTreeEdges.contains(edges.current())) {
                        OrthogonalRouter.resetEdge(graph, edges.current());
                    }

                    if (enabled) {
                        break;
                    }
                }

            }
        }
    }
}
