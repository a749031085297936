package com.velmetia.obf.layout;

import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Assigns indices to lanes and orders the nodes of each layer by them.
 */
class LaneIndexer {
    private boolean indexed;
    private LayoutSlot[] laneArray;

    /**
     * Instantiates a new instance.
     */
    public LaneIndexer() {
        indexed = false;
        laneArray = null;
    }

    /**
     * Orders each layer's nodes by lane index.
     *
     * @param graph The graph.
     * @param layers The layer segments
     * @param layout The data model.
     */
    public void orderNodesByLane(GraphLayoutBase graph, Layer layers,
            LayoutContext layout) {
        // A no-op until assignLanes has found at least one lane.
        if (!indexed) {
            return;
        }

        // Indexed by Node.index(), so every node index must be below getNodeCount().
        final int[] indices = new int[graph.getNodeCount()];

        Comparator nodeLaneComparer = new Comparator() {
                public int compare(Object o1, Object o2) {
                    int index1 = indices[((Node) o1).index()];
                    int index2 = indices[((Node) o2).index()];

                    return ComparisonUtil.compare(index1, index2);
                }
            };

        // read in lane indices
        NodeCursor nodes = graph.getNodes();

        while (nodes.hasNext()) {
            Node n = nodes.current();
            LayoutSlot laneInfo = layout.getInfo(n).getSlot();

            if (laneInfo != null) {
                indices[n.index()] = laneInfo.getLaneIndex();
            } else {
                // -1 marks a node without a lane.
                indices[n.index()] = -1;
            }

            nodes.next();
        }

        ChainLink link;
        ChainLink startPos = null;
        int idx1 = -1;
        int idx2 = -1;
        Node[] nodeCache = null;

        // sort all layers
        for (int layerIdx = 0; layerIdx < layers.size(); ++layerIdx) {
            LayerSegment layer = layers.getSegment(layerIdx);

            link = layer.getChain().first();

            ChainLink sentinel = layer.getChain().sentinel();

            startPos = null;

            while (link != sentinel) {
                idx1 = ((Node) link.getNode()).index();
                idx2 = ((Node) link.next().getNode()).index();

                // Only a descending pair where both nodes have lanes triggers a sort. Layers
                // already in order are left untouched.
                if ((indices[idx1] >= 0) && (indices[idx2] >= 0) && (indices[idx1] > indices[idx2])) {
                    // unsorted pair of neighbours detected
                    startPos = link;

                    break;
                }

                link = link.next();
            }

            if (startPos != null) {
                // The cache is shared across layers and only ever grows.
                if ((nodeCache == null) || (nodeCache.length < layer.getChain().size())) {
                    // cache is missing or too small
                    nodeCache = new Node[layer.getChain().size()];
                }

                // place current node positions into node cache
                int nodeIdx = 0;
                int index = -1;

                link = layer.getChain().first();

                while (link != null) {
                    idx1 = ((Node) link.getNode()).index();
                    idx2 = indices[idx1];

                    // A lane-less node takes the index of the nearest preceding node with a lane,
                    // or -1 if there is none yet. With lanes 2, none, 1 the sort keys become 2, 2,
                    // 1.
                    if (idx2 < 0) {
                        // nodes without lane take the index of the preceding node
                        indices[idx1] = index;
                    } else {
                        // use lane index to sort by
                        index = idx2;
                    }

                    nodeCache[nodeIdx] = (Node) link.getNode();
                    link = link.next();
                    nodeIdx++;
                }

                // finally sort nodes according to lane index
                ComparisonUtil.sort(nodeCache, 0, nodeIdx, nodeLaneComparer);

                // place sorted nodes back into the layer
                link = layer.getChain().first();

                nodeIdx = 0;

                // Sorted nodes are written into the existing links, so the chain keeps its length.
                while (link != null) {
                    link.setNode(nodeCache[nodeIdx]);
                    link = link.next();
                    nodeIdx++;
                }

                layer.setChain(layer.getChain());
            }
        }
    }

    /**
     * Assigns each node a lane index.
     *
     * @param graph The graph.
     * @param layers The layer segments
     * @param layout The data model.
     */
    public void assignLanes(
            GraphLayoutBase graph, Layer layers, LayoutContext layout) {
        List laneList = new ArrayList();

        LayoutSlot laneImpl;

        for (int layerIdx = 0; layerIdx < layers.size(); ++layerIdx) {
            LayerSegment layer = layers.getSegment(layerIdx);

            ChainLink link = layer.getChain().first();

            while (link != null) {
                laneImpl = layout.getInfo((Node) link.getNode()).getSlot();

                if (laneImpl != null) {
                    laneList.add(laneImpl);
                }

                link = link.next();
            }
        }

        // If no node has a lane, indexed stays false and laneArray is left unchanged.
        if (laneList.size() > 0) {
            LayoutSlot[] lanes = new LayoutSlot[laneList.size()];

            indexed = true;

            // A null comparator sorts lanes by their natural order.
            ComparisonUtil.sort(laneList, null);

            int idx = 0;
            LayoutSlot lastLane = (LayoutSlot) laneList.get(0);
            lanes[idx] = lastLane;
            lastLane.setIndex(idx);

            for (int i = 1; i < laneList.size(); ++i) {
                LayoutSlot nextLane = (LayoutSlot) laneList.get(i);

                // Lanes comparing equal share one index. Sorted A, A, B get 0, 0, 1, and laneArray
                // gets length 2.
                if (nextLane.compareTo(lastLane) > 0) {
                    idx++;
                    lanes[idx] = nextLane;
                }

                nextLane.setIndex(idx);

                lastLane = nextLane;
            }

            laneArray = new LayoutSlot[idx + 1];

            System.arraycopy(lanes, 0, laneArray, 0, laneArray.length);
        }
    }

    /**
     * Gets lane for a given id.
     *
     * @param id The id.
     * @return The corresponding lane.
     */
    LayoutSlot getLane(int id) {
        // Returns null for an id out of range or before any lanes were assigned.
        if ((laneArray != null) && (id >= 0) && (id < laneArray.length)) {
            return laneArray[id];
        }

        return null;
    }
}
