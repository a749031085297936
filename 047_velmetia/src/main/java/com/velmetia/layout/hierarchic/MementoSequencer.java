/*
 * Makes a layer sequencing repeatable. On a normal run the delegate orders each layer, and each
 * node's position in its layer is stored in a memento under the node's id from idMap. saveState
 * and restoreState move that memento in and out of a caller's Map under a fixed key. While a
 * memento is present and restoring is false, calculateRoutes skips the delegate and sorts each
 * layer by the stored positions.
 */
package com.velmetia.layout.hierarchic;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.layout.RouteCalculator;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.ComparisonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MementoSequencer implements RouteCalculator
{

    private RouteCalculator delegate;
    private AttributeMap idMap;
    /**
     * Package-private because IndexComparator reads it. It stays null until the first delegate run
     * or a restoreState that finds the key.
     */
    SequencerMemento memento;
    /**
     * When true, calculateRoutes runs the delegate even if a memento is present and writes the new
     * positions into that memento.
     */
    private boolean restoring;
    private Comparator comparator;

    public MementoSequencer()
    {
        // The comparator reads memento when it compares, so it also sees a memento set later by
        // restoreState.
        comparator = new IndexComparator();
    }

    /**
     * Must be called before calculateRoutes. Both fields are used without checks, and clearState sets
     * them back to null.
     */
    public void initialize(RouteCalculator delegate, AttributeMap idMap)
    {
        this.delegate = delegate;
        this.idMap = idMap;
    }

    /**
     * The key must be the one saveState writes. If the map lacks it, memento becomes null and the
     * next calculateRoutes runs the delegate.
     */
    public void restoreState(Object ok)
    {
        if(!(ok instanceof Map))
            throw new IllegalArgumentException("Unknown memento type!");
        else
            memento = (SequencerMemento)((Map)ok).get("y.layout.hierarchic.MementoSequencer.SequencerMemento");
    }

    /**
     * Stores the current memento under the key restoreState reads. The memento is null before any
     * run or after clearState.
     */
    public void saveState(Object ok)
    {
        if(!(ok instanceof Map))
        {
            throw new IllegalArgumentException("Unknown memento type!");
        } else
        {
            ((Map)ok).put("y.layout.hierarchic.MementoSequencer.SequencerMemento", memento);
            return;
        }
    }

    public NodeList[] calculateRoutes(GraphLayoutBase graph, NodeMap layers, int layerCount)
    {
        int warp = AbstractLayout.flag;
        if(memento != null && !restoring)
        {
            // Rebuild the layers in the order stored in the memento.
            NodeList layer[] = new NodeList[layerCount];
            for(int node = layer.length - 1; node >= 0; node--)
            {
                layer[node] = new NodeList();
                if(warp != 0)
                    break;
            }

            NodeCursor it = graph.nodes();
            Node node;
            Object id;
            for(; it.isValid(); it.next())
            {
                node = it.node();
                id = getId(node);
                // Because every id is checked before sorting, the comparator never unboxes a
                // missing position.
                if(memento.index.get(id) == null)
                    throw new IllegalStateException((new StringBuilder()).append("No memento stored for ").append(id).toString());
                // The layer number must lie in 0 to layerCount - 1.
                layer[layers.getInt(node)].add(node);
                if(warp != 0)
                    break;
            }

            List l = new ArrayList(layer.length);
            for(int i = 0; i < layer.length; i++)
            {
                if(warp != 0)
                    return layer;
                NodeList nl = layer[i];
                // Empty layers are left out, so the result can be shorter than layerCount. With 3
                // layers and layer 1 empty, two lists come back, and the old layer 2 sits at index
                // 1.
                if(nl.size() > 0)
                {
                    nl.sort(comparator);
                    l.add(nl);
                }
                if(warp != 0)
                    break;
            }

            layer = new NodeList[l.size()];
            l.toArray(layer);
            return layer;
        }
        // When restoring, an existing memento is reused: entries are overwritten per id, and ids
        // absent from this graph keep their old positions.
        if(memento == null)
            memento = new SequencerMemento();
        // Let the delegate sequence the layers and record each node's position.
        NodeList layers2[] = delegate.calculateRoutes(graph, layers, layerCount);
        Map index = memento.index;
        for(int i = 0; i < layers2.length; i++)
        {
            if(warp != 0)
                return layers2;
            NodeList sl = layers2[i];
            int pos = 0;
            Integer itg;
            for(ChainLink cl = sl.getFirstLink(); cl != null; cl = cl.getNext())
            {
                Node node = cl.getNode();
                Object id = getId(node);
                // pos restarts at 0 in each layer, so a stored value only orders nodes within the
                // same layer.
                itg = new Integer(pos);
                index.put(id, itg);
                pos++;
                if(warp != 0)
                    break;
            }

            if(warp != 0)
                break;
        }

        return layers2;
    }

    /**
     * Throws unless idMap holds an id for the node. The memento is keyed by id rather than by
     * node, so it can be matched against any graph whose nodes map to the same ids.
     */
    final Object getId(Object node)
    {
        Object id = idMap.get(node);
        if(id == null)
            throw new IllegalArgumentException(
                (new StringBuilder()).append("No Id stored for ").append(node).toString());
        else
            return id;
    }

    public void setRestoring(boolean restoring)
    {
        this.restoring = restoring;
    }

    /**
     * After this call, initialize is needed again before calculateRoutes. With memento null, the
     * next run uses the delegate.
     */
    public void clearState()
    {
        delegate = null;
        idMap = null;
        memento = null;
    }

    public static class SequencerMemento
        implements Serializable
    {

        /**
         * Maps a node id to an Integer position within that node's layer.
         */
        public Map index;

        public SequencerMemento()
        {
            index = new HashMap();
        }
    }

    final class IndexComparator
        implements Comparator
    {

        private final MementoSequencer outer;

        public int compare(Object node1, Object node2)
        {
            // Compares the stored positions of the two nodes' ids; a node without an id throws
            // from getId.
            return ComparisonUtil.compare(((Integer)outer.memento.index.get(outer.getId(node1))).intValue(), ((Integer)outer.memento.index.get(outer.getId(node2))).intValue());
        }

        IndexComparator()
        {
            outer = MementoSequencer.this;
        }
    }

}
