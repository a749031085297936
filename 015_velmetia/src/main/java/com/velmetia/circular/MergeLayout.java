/*
 * Runs a delegate layouter with grouped nodes held together by temporary edges. Nodes that share a
 * non-null value in the circular-groups data map are joined to the first node seen with that
 * value. The new edges are marked in an edge map, and the delegate then runs with a wrapper as its
 * core layouter. When merged is set, the wrapper detaches the marked edges while the inner stage
 * runs and attaches them again afterwards. Once the delegate finishes, the temporary edges are
 * removed and the edge map is handed back.
 */
package com.velmetia.circular;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.HashMap;

class MergeLayout extends AbstractLayouter
{

    boolean isMerged()
    {
        return merged;
    }

    void setMerged(boolean flag)
    {
        merged = flag;
    }

    public MergeLayout(AbstractLayouter labellayouter)
    {
        merged = false;
        delegate = labellayouter;
    }

    public boolean canLayout(GraphLayoutBase graphlayout)
    {
        return true;
    }

    /**
     * Example: nodes a, b and c all in group x, with a first in node order, gain the edges b–a and
     * c–a, unless node.getEdge already finds an edge for that pair. Nodes without a group value
     * take no part.
     */
    public void doLayout(GraphLayoutBase graphlayout)
    {
        boolean stopping = CircularLayout.stopRequested;
        EdgeMap edgemap = graphlayout.edgeMap();
        EdgeList edgelist = new EdgeList();
        DataMap2 datamap2 = graphlayout.dataMap(LayoutKeys.CIRCULAR_GROUPS_KEY);
        if(datamap2 != null)
        {
            HashMap hashmap = new HashMap();
            NodeCursor nodecursor = graphlayout.nodes();
            do
            {
                if(!nodecursor.valid())
                {
                    break;
                }
                Node node = nodecursor.node();
                Object partitionValue = datamap2.get(node);
                if(partitionValue != null)
                {
                    if(hashmap.containsKey(partitionValue))
                    {
                        Node node1 = (Node)hashmap.get(partitionValue);
                        if(node.getEdge(node1) == null)
                        {
                            Edge edge = graphlayout.createEdge(node, node1);
                            edgemap.set(edge, true);
                            edgelist.add(edge);
                            if(stopping)
                            {
                                hashmap.put(partitionValue, node);
                            }
                        }
                    } else
                    {
                        hashmap.put(partitionValue, node);
                    }
                }
                nodecursor.next();
            } while(!stopping);
        }
        // The stage is captured before the delegate's core is replaced, so the wrapper can call it
        // and it can be put back afterwards.
        final LayoutStage stage = currentStage();
        AbstractLayouter labellayouter = new AbstractLayouter() {

            public boolean canLayout(GraphLayoutBase graphlayout1)
            {
                return true;
            }

            // The temporary edges are hidden from the stage only when merged is set. reattach then
            // follows merged, because edges were detached only in that case.
            public void doLayout(GraphLayoutBase graphlayout1)
            {
                boolean stageStopping = CircularLayout.stopRequested;
                EdgeList edgelist1 = new EdgeList();
                boolean reattach;
                detach:
                {
                    if(MergeLayout.readMerged(owner))
                    {
                        EdgeCursor edgecursor = graphlayout1.edges();
                        do
                        {
                            if(!edgecursor.valid())
                            {
                                break;
                            }
                            Edge edge1 = edgecursor.edge();
                            // The shared map marks the edges that doLayout added for groups, and
                            // only those are detached.
                            boolean addedEdge = edgeMap.contains(edge1);
                            if(stageStopping)
                            {
                                reattach = addedEdge;
                                break detach;
                            }
                            if(addedEdge)
                            {
                                edgelist1.add(edge1);
                                graphlayout1.detachEdge(edge1);
                            }
                            edgecursor.next();
                        } while(!stageStopping);
                    }
                    // Runs with the group edges detached when merged is set, and with them in
                    // place otherwise.
                    stage.apply(graphlayout1);
                    reattach = MergeLayout.readMerged(owner);
                }
                if(reattach)
                {
                    EdgeCursor edgecursor1 = edgelist1.cursor();
                    do
                    {
                        if(!edgecursor1.valid())
                        {
                            break;
                        }
                        graphlayout1.attachEdge(edgecursor1.edge());
                        edgecursor1.next();
                    } while(!stageStopping);
                }
            }

            // Captured from the enclosing doLayout; it stays usable only until that method
            // disposes the map.
            private final EdgeMap edgeMap;
            private final MergeLayout owner;
            {
            	owner = MergeLayout.this;
                edgeMap = edgemap;            
            }
        };
        delegate.setCoreLayouter(labellayouter);
        // The delegate sees the group edges, so grouped nodes are laid out as connected.
        delegate.apply(graphlayout);
        EdgeCursor edgecursor = edgelist.cursor();
        do
        {
            if(!edgecursor.valid())
            {
                break;
            }
            // Removing the temporary edges gives the graph back its own edge set once layout is
            // done.
            graphlayout.removeEdge(edgecursor.edge());
            edgecursor.next();
            if(stopping)
            {
                return;
            }
            if(stopping)
            {
                break;
            }
        } while(true);
        // Gives edgemap back to the graph, and the stage back to the delegate as its core.
        graphlayout.disposeEdgeMap(edgemap);
        delegate.setCoreLayouter(stage);
    }

    static boolean readMerged(MergeLayout MergeLayout1)
    {
        return MergeLayout1.merged;
    }

    AbstractLayouter delegate;
    private boolean merged;
}
