/*
 * Assigns nodes to layers, honoring top, bottom, relative and same-layer constraints, partition
 * grid rows and optional edge weights, by solving ranks on a separate work graph. In that graph
 * one node stands for each existing layer, each merged group or single layout node, the source and
 * sink, partition separators and one auxiliary node per layout edge; each edge carries a weight in
 * edgeLengths and a minimum length in edgeCosts. assignLayers drives the steps in a fixed order:
 * collect the nodes to place, chain the existing layers, build constraint structure, compute
 * initial ranks, encode layout edges, solve ranks per component, repair same-layer edges, align
 * partitions and write the ranks into the layer accumulator. When there are no constraints, no
 * partition grid and no edge weights, the work is handed to the delegate or to
 * DefaultIncrementalLayerer. The private methods share one run's state through instance fields, so
 * an instance holds the state of a single run at a time.
 */
package com.velmetia.layout2;

import com.velmetia.obf.algo.CycleFinder;
import com.velmetia.obf.partition.PathFinder;
import com.velmetia.kshortest.TopologicalSort;
import com.velmetia.kshortest.TreeSolver;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.ObjectList;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.ranking.RankNormalizer;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.CountedLoop;
import com.velmetia.obf.util.DataProviders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Hands layering to the delegate, wrapped in a LayererAdapter when it is not one already, whenever
 * there is no constraint, partition grid or edge weight to honor.
 */
public class ConstraintIncrementalLayerer implements Layerer {
    /**
     * Key under which the work graph exposes the map from its edges to layout edges, only for the
     * duration of the ranking in assignInitialRanks.
     */
    private static final String origEdgesKey = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.ORIG_EDGES";
    private static final int minEdgeSeparation = 2;
    /**
     * Top and bottom work nodes. Layout nodes with a top constraint are merged into sourceNode and
     * those with a bottom constraint into sinkNode; a same-layer merge may hand either role to
     * another work node.
     */
    private Node sourceNode;
    private Node sinkNode;
    /**
     * Filled by addEdgeStructure with one node per encoded layout edge; separateSameLayerEdges
     * reads each one's two neighbors and then deletes them all.
     */
    private NodeList auxNodes;
    /**
     * Layout nodes marked true here are hidden while layering and are never given a layer.
     */
    private NodeMap excludedNodes = null;
    public static final String EDGE_WEIGHTS_KEY = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.EDGE_WEIGHTS_DPKEY";
    /**
     * Work edges with minimum length 0 that tie nodes to the source, the sink or the partition
     * boundaries. alignPartitions deletes them before counting components, and
     * separateSameLayerEdges never reuses them for ordering edges.
     */
    private ArrayList tightEdges;
    /**
     * Partition separator chain from sourceNode to sinkNode; entry k starts partition row k and
     * the last entry is the sink. assignLayers declares a local array of the same name for its
     * layer chain, which shadows this field there.
     */
    private Node[] layerNodes;
    private final Layerer delegate;
    /**
     * Maps a node, or the key the node map gives for it, to an ObjectList whose Constraint2 items
     * constrain that node.
     */
    private DataMap2 edgeConstraints;
    /**
     * Maps the keys used as constraint references back to layout nodes, so references can be
     * resolved to real nodes.
     */
    private HashMap nodeMapping;
    /**
     * Set from the negation of hasConstraintEdges, so it is true only when there is neither a
     * partition grid nor any constraint list.
     */
    private boolean hasConstraints;
    private GraphLayoutBase workGraph;
    private EdgeMap edgeLengths;
    private EdgeMap edgeCosts;
    /**
     * For each work node, the NodeList of layout nodes it stands for; aux and separator nodes have
     * no entry, and source and sink start with empty lists.
     */
    private NodeMap groupOf;
    /**
     * Initial ranks from assignInitialRanks; addEdgeConstraint compares them to decide which end
     * of an edge an aux node prefers.
     */
    private NodeMap nodeRanks;
    /**
     * Layout node to work node. Every node of an existing layer maps to that layer's chain node;
     * other nodes get one lazily through getRepresentative.
     */
    private NodeMap representatives;
    private DataMap2 edgeWeights;
    /**
     * Heavy weight given to the aux edges that tie an aux node to its preferred end. It sums 10,
     * every relative constraint weight and the weight of every encoded edge.
     */
    private int weightSum;
    /**
     * Layout edges touching a new node, split by whether their ends lay in different work
     * components (rankedEdges) or the same one (sameRankEdges) before layout edges were added.
     */
    private EdgeList rankedEdges;
    private EdgeList sameRankEdges;
    /**
     * Aux work node to the layout edge it encodes.
     */
    private NodeMap edgeOrigins;
    private EdgeList extraEdges;
    private boolean ignoreConstraints = false;

    public ConstraintIncrementalLayerer(Layerer delegate) {
        this.delegate = delegate;
    }

    public boolean isIgnoreConstraints() {
        return this.ignoreConstraints;
    }

    public void setIgnoreConstraints(boolean ignoreConstraints) {
        this.ignoreConstraints = ignoreConstraints;
    }

    NodeMap getExcludedNodes() {
        return this.excludedNodes;
    }

    void setExcludedNodes(NodeMap excludedNodes) {
        this.excludedNodes = excludedNodes;
    }

    public void assignLayers(GraphLayoutBase layout, Accumulator layers, LayoutOptions opts) {
        // An empty accumulator means layering from scratch: every node not excluded is new.
        // Otherwise only nodes marked in the incremental node map are placed and existing layers
        // are kept.
        boolean fromScratch = layers.size() == 0;
        ArrayList newNodes = new ArrayList<>(64);
        DataMap2 nodes;
        if (fromScratch) {
            nodes = ArrayWrappers.newNodeMap();
            NodeCursor nc = layout.nodes();
            while (nc.valid()) {
                Node n = nc.node();
                if (this.excludedNodes == null || !this.excludedNodes.getBool(n)) {
                    newNodes.add(n);
                    ((NodeMap) nodes).setBool(n, true);
                } else {
                    ((NodeMap) nodes).setBool(n, false);
                }
                nc.next();
            }
        } else {
            nodes = layout.getMap(HierarchicLayouter.INCREMENTAL_NODES_KEY);
            // An incremental run without the marker map returns and leaves the layers unchanged.
            if (nodes == null) {
                return;
            }
            NodeCursor nc = layout.nodes();
            while (nc.valid()) {
                Node n = nc.node();
                if (nodes.getBool(n)) {
                    newNodes.add(n);
                }
                nc.next();
            }
        }
        DataMap2 constraints = layout.getMap(ConstraintRegistryApi.CONSTRAINT_KEY);
        if (constraints != null) {
            // The registered map is queried with the layout itself and yields the constraint store
            // for the whole graph.
            this.edgeConstraints = (DataMap2) constraints.get(layout);
        } else {
            this.edgeConstraints = null;
        }
        // Must run after edgeConstraints is assigned, since hasConstraintEdges reads that field.
        this.hasConstraints = !this.hasConstraintEdges(layout);
        // The work graph and all its maps are rebuilt on every call, so nothing from an earlier
        // run carries over.
        this.workGraph = new MappedGraph();
        this.edgeWeights = layout.getMap(EDGE_WEIGHTS_KEY);
        this.representatives = ArrayWrappers.newNodeMap();
        this.groupOf = this.workGraph.newNodeMap();
        this.weightSum = 0;
        this.edgeLengths = this.workGraph.newEdgeMap();
        this.edgeCosts = this.workGraph.newEdgeMap();
        // one work graph node per existing layer, chained in layer order
        Node[] layerNodes = new Node[layers.size()];
        int sufficientLength = layers.size() + newNodes.size() + 2;
        int i = 0;
        while (i < layerNodes.length) {
            Node matNode = this.workGraph.newNode();
            layerNodes[i] = matNode;
            int nodeCount = 0;
            ListCell listCell = layers.getLayer(i).getNodes().head();
            while (listCell != null) {
                Node node = listCell.getNode();
                nodeCount++;
                // Every node already in layer i maps to the same chain node, so it moves as one
                // block with its layer.
                this.representatives.set(node, matNode);
                listCell = listCell.getNext();
            }
            this.groupOf.set(matNode, layers.getLayer(i).getNodes());
            if (i > 0) {
                // Consecutive existing layers are joined by an edge of minimum length 2 and weight
                // equal to the later layer's node count, which keeps their order in the solved
                // ranks.
                Edge edge = this.workGraph.newEdge(layerNodes[i - 1], matNode);
                this.edgeCosts.setInt(edge, 2);
                this.edgeLengths.setInt(edge, nodeCount);
                sufficientLength = Math.max(sufficientLength, nodeCount);
            }
            ++i;
        }
        DataMap2 iddeNodes = layout.getMap(LayoutStage.NODE_MAP_KEY);
        this.nodeMapping = new HashMap();
        // The mapping goes from the key a constraint uses as its reference (the mapped node, or
        // the node itself when there is none) to the layout node; without a node map the key is
        // the node.
        if (iddeNodes != null) {
            NodeCursor nc = layout.nodes();
            while (nc.valid()) {
                Node node = nc.node();
                Object delNode = iddeNodes.get(node) != null ? iddeNodes.get(node) : node;
                this.nodeMapping.put(delNode, node);
                nc.next();
            }
        } else {
            NodeCursor nc = layout.nodes();
            while (nc.valid()) {
                Node layerNode = nc.node();
                this.nodeMapping.put(layerNode, layerNode);
                nc.next();
            }
        }
        this.extraEdges = new EdgeList();
        // Constraint structure is built when a constraint or partition grid exists, and also when
        // only edge weights are given, because the weighted path below needs the source, sink and
        // tight edges it creates.
        if (!this.hasConstraints) {
            this.addConstraintStructure(layout);
        } else if (this.edgeWeights != null) {
            this.addConstraintStructure(layout);
        }
        // Excluded nodes are hidden from the layout; both exits call unhideAll so the caller gets
        // the graph back whole.
        ContourGroup hider = new ContourGroup(layout);
        if (this.excludedNodes != null) {
            NodeCursor nc = layout.nodes();
            while (nc.valid()) {
                Node node = nc.node();
                if (this.excludedNodes.getBool(node)) {
                    hider.hideNode(node);
                }
                nc.next();
            }
        }
        // Nothing to honor: representatives are released, then a from-scratch run or one with no
        // new nodes goes to the delegate, and any other incremental run to
        // DefaultIncrementalLayerer.
        if (this.hasConstraints && this.edgeWeights == null) {
            layout.disposeNodeMap(this.representatives);
            if (newNodes.isEmpty() || fromScratch) {
                this.layerWithDelegate(layout, layers, opts);
            } else {
                new DefaultIncrementalLayerer().assignLayers(layout, layers, opts);
            }
            hider.unhideAll();
            return;
        }
        // Order matters: initial ranks need the representatives and source node set up by
        // addConstraintStructure, and edgeOrigins must exist before addEdgeStructure creates aux
        // nodes that write to it.
        this.assignInitialRanks(layout, nodes);
        this.edgeOrigins = ArrayWrappers.newNodeMap();
        this.addEdgeStructure(layout);
        NodeMap layering = ArrayWrappers.newNodeMap();
        this.computeLayers(layout, layering, this.excludedNodes);
        // When a non-excluded edge has both ends on one layer, the aux nodes are replaced by
        // direct ordering edges of minimum length 2 and the ranks are solved a second time.
        if (this.hasSameLayerEdges(layout, layering, this.excludedNodes)) {
            this.separateSameLayerEdges(layering, this.extraEdges);
            this.computeLayers(layout, layering, this.excludedNodes);
        }
        this.alignPartitions(layout, layering);
        // insert empty layers so that each existing layer ends up at its computed index
        int layerIndex = 0;
        int j = 0;
        while (j < layerNodes.length) {
            // An existing layer's new index is read from its first node; the chain edges keep
            // these indices increasing. For two old layers with computed ranks 0 and 3, no layer
            // is inserted before the first; for the second, layerIndex is 1, so empty layers go in
            // at 1 and 2 and the old layer ends at index 3.
            int rank = layering.getInt(((NodeList) this.groupOf.get(layerNodes[j])).firstNode());
            while (rank > layerIndex) {
                layers.insertLayer((byte) 0, layerIndex);
                layerIndex++;
            }
            j++;
            layerIndex++;
        }
        for (Node node : (ArrayList<Node>) newNodes) {
            int rank = layering.getInt(node);
            // Empty layers are appended until the node's rank is a valid index, so ranks past the
            // current end are still placed.
            while (rank >= layers.size()) {
                layers.insertLayer((byte) 0, layers.size());
            }
            layers.getLayer(rank).addNode(node);
        }
        hider.unhideAll();
        // The representatives map is released and the node mapping cleared, since both refer to
        // this run only.
        layout.disposeNodeMap(this.representatives);
        this.nodeMapping.clear();
    }

    private void alignPartitions(GraphLayoutBase layout, NodeMap layering) {
        DataMap2 nodeData = layout.getMap(PartitionGrid.partitionCellKey);
        // Runs only when at least two partition rows produced a separator chain, which has more
        // than two entries.
        if (this.tightEdges != null && this.layerNodes != null && this.layerNodes.length > 2) {
            // Without tight edges and inner separators, the work graph falls apart into pieces
            // joined only by layout edges and constraint edges; source and sink stay in the graph.
            for (Edge edge : (ArrayList<Edge>) this.tightEdges) {
                if (this.workGraph.contains(edge)) {
                    this.workGraph.removeEdge(edge);
                }
            }
            for (int i = 1; i < this.layerNodes.length - 1; i++) {
                this.workGraph.removeNode(this.layerNodes[i]);
            }
            NodeList[] components = ComponentCounter.components(this.workGraph);
            NodeList[] componentMembers = new NodeList[components.length];
            for (int i = 0; i < components.length; i++) {
                componentMembers[i] = new NodeList();
                NodeCursor nc = components[i].nodes();
                while (nc.valid()) {
                    // Aux nodes have no group and contribute no members; a component's members are
                    // the layout nodes of its grouped work nodes.
                    NodeList group = (NodeList) this.groupOf.get(nc.node());
                    if (group != null) {
                        componentMembers[i].addAll(group);
                    }
                    nc.next();
                }
            }
            // first layer used by each partition
            int[] partitionStart = new int[this.layerNodes.length - 1];
            for (int i = 0; i < partitionStart.length; i++) {
                // Integer.MAX_VALUE marks a partition row that holds no node.
                partitionStart[i] = Integer.MAX_VALUE;
            }
            int maxRank = 0;
            NodeCursor nc = layout.nodes();
            while (nc.valid()) {
                Node node = nc.node();
                int rank = layering.getInt(node);
                maxRank = Math.max(maxRank, rank);
                Partition data = nodeData != null ? (Partition) nodeData.get(node) : null;
                // Rows with a negative index and nodes without cell data do not move any partition
                // start.
                if (data != null && data.getRow() != null && data.getRow().getIndex() >= 0) {
                    partitionStart[data.getRow().getIndex()] = Math.min(partitionStart[data.getRow().getIndex()], rank);
                }
                nc.next();
            }
            // Partition 0 starts at layer 0 even when its first node sits lower.
            partitionStart[0] = 0;
            // partition that each layer belongs to
            int[] partitionOfLayer = new int[maxRank + 1];
            int lastLayer = -1;
            int partition = 0;
            // Each layer before a row's start belongs to the last row that has a start. Example:
            // starts 0, 3, none, 5 with maxRank 7 give layers 0 to 2 to partition 0, layers 3 and
            // 4 to partition 1, and layers 5 to 7 to partition 3.
            for (int i = 0; i < partitionStart.length; i++) {
                int start = partitionStart[i];
                if (start != Integer.MAX_VALUE) {
                    for (int layer = lastLayer + 1; layer < start; layer++) {
                        partitionOfLayer[layer] = partition;
                    }
                    partition = i;
                    lastLayer = start - 1;
                }
            }
            for (int layer = lastLayer + 1; layer < partitionOfLayer.length; layer++) {
                partitionOfLayer[layer] = partition;
            }
            // move components lying within a single partition up to the first layer of that partition
            for (int i = 0; i < componentMembers.length; i++) {
                NodeList members = componentMembers[i];
                if (members.size() != 0) {
                    NodeCursor mc = members.nodes();
                    // The first member seeds minRank and the partition to compare against; the
                    // loop reads that member again, which changes nothing.
                    int minRank = layering.getInt(mc.node());
                    int memberPartition = partitionOfLayer[minRank];
                    boolean singlePartition = true;
                    while (mc.valid()) {
                        int rank = layering.getInt(mc.node());
                        if (partitionOfLayer[rank] != memberPartition) {
                            singlePartition = false;
                            break;
                        }
                        minRank = Math.min(minRank, rank);
                        mc.next();
                    }
                    if (singlePartition) {
                        // Components are only moved up, never down. Members at ranks 6 and 7 in a
                        // partition starting at 5 give shift 1 and end at 5 and 6.
                        int shift = minRank - partitionStart[memberPartition];
                        if (shift > 0) {
                            NodeCursor sc = members.nodes();
                            while (sc.valid()) {
                                Node node = sc.node();
                                layering.setInt(node, layering.getInt(node) - shift);
                                sc.next();
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean hasSameLayerEdges(GraphLayoutBase layout, NodeMap layering, NodeMap excluded) {
        // With ignoreConstraints set, same-layer edges are tolerated and no second solving pass
        // runs.
        if (this.ignoreConstraints) {
            return false;
        }
        EdgeCursor ec = layout.edges();
        while (ec.valid()) {
            Edge edge = ec.edge();
            // An edge counts only when neither end is excluded; with no exclusion map every edge
            // is checked.
            if ((excluded == null || !excluded.getBool(edge.source()) && !excluded.getBool(edge.target()))
                    && layering.getInt(edge.source()) == layering.getInt(edge.target())) {
                return true;
            }
            ec.next();
        }
        return false;
    }

    private void separateSameLayerEdges(NodeMap layering, EdgeList edges) {
        NodeList sameLayerAux = new NodeList();
        HashMap firstEnds = new HashMap<>();
        HashMap secondEnds = new HashMap<>();
        // Both neighbors of each aux node are recorded first, because removing the aux nodes from
        // the work graph also removes the edges that lead to them.
        NodeCursor nc = this.auxNodes.nodes();
        while (nc.valid()) {
            Node aux = nc.node();
            NodeCursor neighbors = aux.neighbors();
            Node first = neighbors.node();
            neighbors.next();
            Node second = neighbors.node();
            firstEnds.put(aux, first);
            secondEnds.put(aux, second);
            nc.next();
        }
        nc = this.auxNodes.nodes();
        while (nc.valid()) {
            this.workGraph.removeNode(nc.node());
            nc.next();
        }
        // Tight edges are not reused, so their zero minimum length stays unchanged; a parallel
        // edge is created instead.
        HashSet tight = new HashSet<>(this.tightEdges);
        nc = this.auxNodes.nodes();
        while (nc.valid()) {
            Node aux = nc.node();
            Node first = (Node) firstEnds.get(aux);
            Node second = (Node) secondEnds.get(aux);
            // A work node's layer is read from the first layout node of its group.
            int firstLayer = layering.getInt(((NodeList) this.groupOf.get(first)).firstNode());
            int secondLayer = layering.getInt(((NodeList) this.groupOf.get(second)).firstNode());
            // An aux node whose two ends share a work node needs no ordering.
            if (first != second) {
                if (firstLayer == secondLayer) {
                    sameLayerAux.add(aux);
                } else if (firstLayer < secondLayer) {
                    Edge edge = first.getEdgeTo(second);
                    if (edge == null || tight.contains(edge)) {
                        edge = this.workGraph.newEdge(first, second);
                        this.edgeCosts.setInt(edge, 2 * (secondLayer - firstLayer));
                        this.edgeLengths.setInt(edge, 1);
                    } else {
                        // An existing non-tight edge only has its minimum length and weight
                        // raised, never lowered.
                        this.edgeCosts.setInt(edge, Math.max(this.edgeCosts.getInt(edge), 2 * (secondLayer - firstLayer)));
                        this.edgeLengths.setInt(edge, Math.max(this.edgeLengths.getInt(edge), 1));
                    }
                } else {
                    Edge edge = first.getEdgeFrom(second);
                    if (edge == null || tight.contains(edge)) {
                        edge = this.workGraph.newEdge(second, first);
                        this.edgeCosts.setInt(edge, 2 * (firstLayer - secondLayer));
                        this.edgeLengths.setInt(edge, 1);
                    } else {
                        this.edgeCosts.setInt(edge, Math.max(this.edgeCosts.getInt(edge), 2 * (firstLayer - secondLayer)));
                        this.edgeLengths.setInt(edge, Math.max(this.edgeLengths.getInt(edge), 1));
                    }
                }
            }
            nc.next();
        }
        // same-layer pairs are separated following a topological order of the work graph
        NodeMap order = this.workGraph.newNodeMap();
        int topologicalIndex = 0;
        // Topological order of the work graph is computed after the new ordering edges are in
        // place, so it respects the layer order just enforced.
        for (NodeCursor tc = TopologicalSort.topologicalSort(this.workGraph).nodes(); tc.valid(); tc.next()) {
            order.setInt(tc.node(), topologicalIndex++);
        }
        NodeCursor sc = sameLayerAux.nodes();
        while (sc.valid()) {
            Node aux = sc.node();
            Node first = (Node) firstEnds.get(aux);
            int firstOrder = order.getInt(first);
            Node second = (Node) secondEnds.get(aux);
            int secondOrder = order.getInt(second);
            // Ties put first before second; the new edge of minimum length 2 pushes the pair onto
            // different layers in the next solve.
            if (firstOrder <= secondOrder) {
                Edge edge = first.getEdgeTo(second);
                if (edge == null || tight.contains(edge)) {
                    edge = this.workGraph.newEdge(first, second);
                    this.edgeCosts.setInt(edge, 2);
                    this.edgeLengths.setInt(edge, 1);
                } else {
                    this.edgeCosts.setInt(edge, Math.max(this.edgeCosts.getInt(edge), 2));
                }
            } else {
                Edge edge = first.getEdgeFrom(second);
                if (edge == null || tight.contains(edge)) {
                    edge = this.workGraph.newEdge(second, first);
                    this.edgeCosts.setInt(edge, 2);
                    this.edgeLengths.setInt(edge, 1);
                } else {
                    this.edgeCosts.setInt(edge, Math.max(this.edgeCosts.getInt(edge), 2));
                }
            }
            sc.next();
        }
        // The order map belongs to this pass only and is released here.
        this.workGraph.disposeNodeMap(order);
    }

    /**
     * Removes edges until the graph is acyclic; edges that no longer close a cycle are reinserted afterwards,
     * heaviest first.
     */
    static void breakCycles(Graph graph, DataMap2 weights) {
        // An already acyclic graph is left untouched.
        if (TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()])) {
            return;
        }
        if (weights == null) {
            // Without weights, every edge costs 1.
            weights = DataProviders.createConstant(new Integer(1));
        }
        // Remaining weights live in their own map, so the original weights stay available for the
        // reinsertion order.
        EdgeMap remaining = ArrayWrappers.newEdgeMap();
        EdgeCursor ec = graph.edges();
        while (ec.valid()) {
            Edge edge = ec.edge();
            remaining.setInt(edge, weights.getInt(edge));
            ec.next();
        }
        EdgeList removed = new EdgeList();
        while (true) {
            EdgeList cycle = CycleFinder.findCycle(graph, true);
            if (cycle.isEmpty()) {
                break;
            }
            // A one-edge cycle is a self-loop and is removed at once.
            if (cycle.size() == 1) {
                Edge edge = cycle.firstEdge();
                removed.add(edge);
                graph.removeEdge(edge);
                continue;
            }
            // The cycle's smallest remaining weight is subtracted from each of its edges, and
            // every edge that reaches zero is removed, so each round removes at least one edge.
            // Example: weights 3, 1 and 5 leave 2, 0 and 4, and the middle edge is removed.
            int minWeight = Integer.MAX_VALUE;
            EdgeCursor cc = cycle.edges();
            while (cc.valid()) {
                int weight = remaining.getInt(cc.edge());
                if (weight < minWeight) {
                    minWeight = weight;
                }
                cc.next();
            }
            cc = cycle.edges();
            while (cc.valid()) {
                Edge edge = cc.edge();
                int left = remaining.getInt(edge) - minWeight;
                remaining.setInt(edge, left);
                if (left == 0) {
                    removed.add(edge);
                    graph.removeEdge(edge);
                }
                cc.next();
            }
        }
        // WeightComparator sorts the removed edges by descending original weight, so heavier edges
        // get the first chance to return.
        removed.sort(new WeightComparator(weights));
        ec = removed.edges();
        while (ec.valid()) {
            Edge edge = ec.edge();
            graph.reinsertEdge(edge);
            // A reinserted edge stays only if the graph remains acyclic; otherwise it is removed
            // again for good.
            if (!TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()])) {
                graph.removeEdge(edge);
            }
            ec.next();
        }
    }

    private void addEdgeStructure(GraphLayoutBase layout) {
        DataMap2 nodeData = layout.getMap(PartitionGrid.partitionCellKey);
        this.auxNodes = new NodeList();
        // weightSum already holds the relative constraint weights added by addConstraintStructure;
        // the base of 10 and the edge weights are added here.
        this.weightSum += 10;
        EdgeCursor ec = this.sameRankEdges.edges();
        while (ec.valid()) {
            this.weightSum += this.getEdgeWeight(ec.edge());
            ec.next();
        }
        // The sum is completed over both lists before any aux node is created, because addAuxNode
        // reads weightSum and must see its final value.
        ec = this.rankedEdges.edges();
        while (ec.valid()) {
            this.weightSum += this.getEdgeWeight(ec.edge());
            ec.next();
        }
        ec = this.sameRankEdges.edges();
        while (ec.valid()) {
            this.addEdgeConstraint(ec.edge(), nodeData);
            ec.next();
        }
        ec = this.rankedEdges.edges();
        while (ec.valid()) {
            this.addEdgeConstraint(ec.edge(), nodeData);
            ec.next();
        }
    }

    private void addEdgeConstraint(Edge edge, DataMap2 nodeData) {
        Node source = (Node) this.representatives.get(edge.source());
        Node target = (Node) this.representatives.get(edge.target());
        // Both ends represented by one work node, such as the same old layer or a merged group,
        // need no structure.
        if (source == target) {
            return;
        }
        Partition sourceData = nodeData == null ? null : (Partition) nodeData.get(edge.source());
        Partition targetData = nodeData == null ? null : (Partition) nodeData.get(edge.target());
        // Ends in different partition rows get a direct edge from the lower row index to the
        // higher one, whatever the edge's direction, with minimum length 2 and the edge's own
        // weight.
        if (sourceData != null && targetData != null
                && sourceData.getRow().getIndex() != targetData.getRow().getIndex()) {
            Edge workEdge;
            if (sourceData.getRow().getIndex() > targetData.getRow().getIndex()) {
                workEdge = this.workGraph.newEdge(target, source);
            } else {
                workEdge = this.workGraph.newEdge(source, target);
            }
            int weight = this.getEdgeWeight(edge);
            this.edgeLengths.setInt(workEdge, weight);
            this.edgeCosts.setInt(workEdge, 2);
            return;
        }
        // Otherwise the initial ranks choose the preferred order: the lower-ranked end becomes
        // first, and equal ranks make a same-rank aux node.
        int sourceRank = this.nodeRanks.getInt(source);
        int targetRank = this.nodeRanks.getInt(target);
        if (sourceRank < targetRank) {
            this.addAuxNode(source, target, edge, false);
        } else if (sourceRank == targetRank) {
            this.addAuxNode(source, target, edge, true);
        } else {
            this.addAuxNode(target, source, edge, false);
        }
    }

    private int getEdgeWeight(Edge edge) {
        // Without a weight map every edge weighs 1; negative weights are clamped to 0.
        return this.edgeWeights == null ? 1 : Math.max(0, this.edgeWeights.getInt(edge));
    }

    private void addAuxNode(Node first, Node second, Edge edge, boolean sameRank) {
        // The aux node points to both ends. Its edge to first has minimum length 0 and the heavy
        // weightSum; its edge to second has minimum length 2 and the edge weight, or, for equal
        // ranks, minimum length 0 and weightSum like the first.
        Node aux = this.workGraph.newNode();
        this.auxNodes.add(aux);
        this.edgeOrigins.set(aux, edge);
        Edge firstEdge = this.workGraph.newEdge(aux, first);
        this.edgeLengths.setInt(firstEdge, this.weightSum);
        this.edgeCosts.setInt(firstEdge, 0);
        Edge secondEdge = this.workGraph.newEdge(aux, second);
        int weight = this.getEdgeWeight(edge);
        this.edgeLengths.setInt(secondEdge, sameRank ? this.weightSum : weight);
        this.edgeCosts.setInt(secondEdge, sameRank ? 0 : 2);
    }

    private void assignInitialRanks(Graph graph, DataMap2 incrementalNodes) {
        this.nodeRanks = this.workGraph.newNodeMap();
        this.rankedEdges = new EdgeList();
        this.sameRankEdges = new EdgeList();
        EdgeList reversedEdges = new EdgeList();
        EdgeList addedEdges = new EdgeList();
        // Source and sink edges are hidden so the component count is not merged into one through
        // them; unhideAll restores them at the end.
        ContourGroup hider = new ContourGroup(this.workGraph);
        if (this.sourceNode != null) {
            hider.hideEdges(new EdgeList(this.sourceNode.edges()));
        }
        if (this.sinkNode != null) {
            hider.hideEdges(new EdgeList(this.sinkNode.edges()));
        }
        // Components are counted before any layout edge is added, so they reflect only layer chain
        // and constraint edges.
        NodeMap componentIds = this.workGraph.newNodeMap();
        ComponentCounter.count(this.workGraph, componentIds);
        EdgeMap weights = ArrayWrappers.newEdgeMap();
        // Work edges present so far get weight nodeCount + 1 and layout edges get 1, so
        // breakCycles drops layout edges first. A cycle of one such edge and two layout edges
        // loses both layout edges, and the heavy edge keeps a remainder of nodeCount.
        int heavyWeight = graph.nodeCount() + 1;
        EdgeCursor ec = this.workGraph.edges();
        while (ec.valid()) {
            weights.setInt(ec.edge(), heavyWeight);
            ec.next();
        }
        EdgeMap origEdges = ArrayWrappers.newEdgeMap();
        // The edge map is exposed to the ranking step under origEdgesKey and removed right after
        // it.
        this.workGraph.addDataProvider(origEdgesKey, origEdges);
        EdgeCursor gc = graph.edges();
        while (gc.valid()) {
            Edge edge = gc.edge();
            // Only edges with at least one new end are added; edges between two already layered
            // nodes are fixed by the existing layers.
            if (incrementalNodes.getBool(edge.source()) || incrementalNodes.getBool(edge.target())) {
                Node source = (Node) this.representatives.get(edge.source());
                Node target = (Node) this.representatives.get(edge.target());
                if (source != target) {
                    int sourceComponent = componentIds.getInt(source);
                    int targetComponent = componentIds.getInt(target);
                    Edge workEdge = this.workGraph.newEdge(source, target);
                    origEdges.set(workEdge, edge);
                    weights.setInt(workEdge, 1);
                    addedEdges.add(workEdge);
                    // The split into rankedEdges and sameRankEdges is decided here, before cycles
                    // are broken.
                    if (sourceComponent != targetComponent) {
                        this.rankedEdges.add(edge);
                    } else {
                        this.sameRankEdges.add(edge);
                    }
                }
            }
            gc.next();
        }
        breakCycles(this.workGraph, weights);
        NodeList[] components = ComponentCounter.components(this.workGraph);
        for (int i = 0; i < components.length; i++) {
            // Each component gets an edge from sourceNode, except the one whose first node is the
            // source itself.
            Node first = components[i].firstNode();
            if (first != this.sourceNode) {
                addedEdges.add(this.workGraph.newEdge(this.sourceNode, first));
            }
        }
        // RankAssigner fills nodeRanks, returns the highest rank and lists the edges it reversed.
        int maxRank = new RankAssigner(this.delegate).assignRanks(this.workGraph, this.nodeRanks, reversedEdges);
        this.workGraph.removeDataProvider(origEdgesKey);
        // Reversed edges are turned back and the temporary edges removed. Those that
        // breakCycles dropped are already gone, hence the contains check.
        EdgeCursor rc = reversedEdges.edges();
        while (rc.valid()) {
            this.workGraph.reverseEdge(rc.edge());
            rc.next();
        }
        rc = addedEdges.edges();
        while (rc.valid()) {
            Edge edge = rc.edge();
            // Edges that breakCycles removed and never reinserted are no longer in the work graph,
            // so the contains check skips them.
            if (this.workGraph.contains(edge)) {
                this.workGraph.removeEdge(edge);
            }
            rc.next();
        }
        hider.unhideAll();
        if (this.sourceNode != null) {
            // The source and sink ranks are overwritten with -1 and maxRank + 1; addEdgeConstraint
            // compares these values when orienting aux nodes.
            this.nodeRanks.setInt(this.sourceNode, -1);
        }
        if (this.sinkNode != null) {
            this.nodeRanks.setInt(this.sinkNode, maxRank + 1);
        }
        this.workGraph.disposeNodeMap(componentIds);
    }

    private int computeLayers(GraphLayoutBase layout, NodeMap layering, NodeMap excluded) {
        NodeMap ranks = this.workGraph.newNodeMap();
        NodeMap originalRanks = layout.newNodeMap();
        NodeMap componentIds = this.workGraph.newNodeMap();
        int componentCount = ComponentCounter.count(this.workGraph, componentIds);
        // The component loop object uses componentIds and receives each component index through
        // setIteration.
        CountedLoop componentHider = new CountedLoop(this.workGraph, componentIds);
        // rank each connected component of the work graph on its own
        int i = 0;
        while (i < componentCount) {
            componentHider.setIteration(new Integer(i));
            // edgeLengths holds each edge's weight and edgeCosts its minimum length
            TreeSolver.solve(this.workGraph, ranks, this.edgeLengths, this.edgeCosts);
            NodeCursor nc = this.workGraph.nodes();
            while (nc.valid()) {
                Node node = nc.node();
                // A work node's rank is copied to every layout node in its group; aux and
                // separator nodes have no group and source and sink may have empty ones, so they
                // set nothing.
                int rank = ranks.getInt(node);
                NodeList group = (NodeList) this.groupOf.get(node);
                if (group != null) {
                    NodeCursor gc = group.nodes();
                    while (gc.valid()) {
                        Node member = gc.node();
                        // Excluded nodes get no raw rank.
                        if (excluded == null || !excluded.getBool(member)) {
                            originalRanks.setInt(member, rank);
                        }
                        gc.next();
                    }
                }
                nc.next();
            }
            i++;
        }
        // RankNormalizer turns the raw ranks into layer indices in layering and returns the layer
        // count.
        int layerCount = new RankNormalizer().normalize(layout, originalRanks, layering);
        layout.disposeNodeMap(originalRanks);
        this.workGraph.disposeNodeMap(ranks);
        this.workGraph.disposeNodeMap(componentIds);
        componentHider.finish();
        return layerCount;
    }

    private int layerWithDelegate(GraphLayoutBase layout, Accumulator layers, LayoutOptions opts) {
        if (this.delegate instanceof LayererAdapter) {
            // A delegate that is already a LayererAdapter is called directly; any other delegate
            // is wrapped first. Both paths return the resulting layer count.
            this.delegate.assignLayers(layout, layers, opts);
            return layers.size();
        }
        new LayererAdapter(this.delegate).assignLayers(layout, layers, opts);
        return layers.size();
    }

    protected void checkAcyclic() {
        // Fails with IllegalArgumentException when the work graph still contains a directed cycle.
        if (!TopologicalSort.isAcyclic(this.workGraph, new int[this.workGraph.nodeCount()])) {
            throw new IllegalArgumentException("Circular constraints detected");
        }
    }

    private boolean hasConstraintEdges(GraphLayoutBase layout) {
        // A partition grid alone counts as a constraint.
        if (PartitionGrid.getPartitionGrid(layout) != null) {
            return true;
        }
        if (this.edgeConstraints == null) {
            return false;
        }
        DataMap2 nodeMap = layout.getMap(LayoutStage.NODE_MAP_KEY);
        NodeCursor nc = layout.nodes();
        while (nc.valid()) {
            Node node = nc.node();
            // Nodes are looked up by the same key rule used for nodeMapping: the mapped node when
            // present, else the node.
            Object key = nodeMap != null && nodeMap.get(node) != null ? nodeMap.get(node) : node;
            if ((ObjectList) this.edgeConstraints.get(key) != null) {
                return true;
            }
            nc.next();
        }
        return false;
    }

    private boolean hasPath(Node first, Node second) {
        // True when a directed path runs either way between the two nodes; merging such a pair
        // would close a cycle.
        EdgeList path = PathFinder.findPath(this.workGraph, first, second, true);
        if (path != null && !path.isEmpty()) {
            return true;
        }
        EdgeList reversePath = PathFinder.findPath(this.workGraph, second, first, true);
        if (reversePath != null && !reversePath.isEmpty()) {
            return true;
        }
        return false;
    }

    private void addConstraintStructure(GraphLayoutBase layout) {
        DataMap2 nodeMap = layout.getMap(LayoutStage.NODE_MAP_KEY);
        // Source and sink start with empty groups, so layout nodes merged into them through top or
        // bottom constraints have a list to join.
        this.sourceNode = this.workGraph.newNode();
        this.groupOf.set(this.sourceNode, new NodeList());
        this.sinkNode = this.workGraph.newNode();
        this.groupOf.set(this.sinkNode, new NodeList());
        this.tightEdges = new ArrayList<>();
        PartitionGrid partitionInfo = PartitionGrid.getPartitionGrid(layout);
        this.layerNodes = null;
        int partitionCount;
        // A grid with a single row is treated as having no partitions.
        if (partitionInfo != null && partitionInfo.getRows().size() > 1) {
            // chain of separator nodes between source and sink, one gap per partition
            partitionCount = partitionInfo.getRows().size();
            this.layerNodes = new Node[partitionCount + 1];
            this.layerNodes[0] = this.sourceNode;
            this.layerNodes[partitionCount] = this.sinkNode;
            // Chain edges have weight 0; the first and last have minimum length 1 and the inner
            // ones 2. With three rows the chain is source, s1, s2, sink with minimum lengths 1, 2
            // and 1.
            for (int i = 1; i < partitionCount; i++) {
                this.layerNodes[i] = this.workGraph.newNode();
                Edge edge = this.workGraph.newEdge(this.layerNodes[i - 1], this.layerNodes[i]);
                if (i == 1) {
                    this.edgeCosts.setInt(edge, 1);
                } else {
                    this.edgeCosts.setInt(edge, 2);
                }
                this.edgeLengths.setInt(edge, 0);
            }
            Edge edge = this.workGraph.newEdge(this.layerNodes[partitionCount - 1], this.layerNodes[partitionCount]);
            this.edgeCosts.setInt(edge, 1);
            this.edgeLengths.setInt(edge, 0);
        } else {
            // Without partitions, source and sink are joined by one tight edge of length 0 and
            // weight 0.
            this.layerNodes = new Node[2];
            this.layerNodes[0] = this.sourceNode;
            this.layerNodes[1] = this.sinkNode;
            Edge edge = this.workGraph.newEdge(this.layerNodes[0], this.layerNodes[1]);
            this.tightEdges.add(edge);
            this.edgeCosts.setInt(edge, 0);
            this.edgeLengths.setInt(edge, 0);
            partitionCount = 1;
        }
        ObjectList sameConstraint2s = new ObjectList();
        ObjectList relativeConstraints = new ObjectList();
        DataMap2 nodeData = layout.getMap(PartitionGrid.partitionCellKey);
        NodeCursor nc = layout.nodes();
        while (nc.valid()) {
            Node node = nc.node();
            Node representative = this.getRepresentative(node);
            Partition data = null;
            if (nodeData != null && nodeData.get(node) != null) {
                data = (Partition) nodeData.get(node);
                // Composite cells get no partition structure.
                if (!data.isComposite()) {
                    Item partition = data.getRow();
                    if (partition != null && partition.getIndex() >= 0) {
                        // The node hangs between its row's start separator and the next one, with
                        // minimum length 1 on each side except toward source or sink, where the
                        // edge is tight with length 0. Example: in row 1 of 3, s1 to the node and
                        // the node to s2 both need 1, which fits in the gap of 2 between s1 and
                        // s2.
                        Edge inEdge = this.workGraph.newEdge(this.layerNodes[partition.getIndex()], representative);
                        int inCost;
                        if (partition.getIndex() == 0) {
                            inCost = 0;
                            this.tightEdges.add(inEdge);
                        } else {
                            inCost = 1;
                        }
                        this.edgeCosts.setInt(inEdge, inCost);
                        this.edgeLengths.setInt(inEdge, 0);
                        Edge outEdge = this.workGraph.newEdge(representative, this.layerNodes[partition.getIndex() + 1]);
                        int outCost;
                        if (partition.getIndex() == this.layerNodes.length - 2) {
                            outCost = 0;
                            this.tightEdges.add(outEdge);
                        } else {
                            outCost = 1;
                        }
                        this.edgeCosts.setInt(outEdge, outCost);
                        this.edgeLengths.setInt(outEdge, 0);
                    }
                }
            } else {
                // Nodes without cell data are held between source and sink by tight edges of
                // length 0 and weight 0.
                Edge inEdge = this.workGraph.newEdge(this.sourceNode, representative);
                this.edgeCosts.setInt(inEdge, 0);
                this.edgeLengths.setInt(inEdge, 0);
                this.tightEdges.add(inEdge);
                Edge outEdge = this.workGraph.newEdge(representative, this.sinkNode);
                this.edgeCosts.setInt(outEdge, 0);
                this.edgeLengths.setInt(outEdge, 0);
                this.tightEdges.add(outEdge);
            }
            Constraint2 topConstraint = null;
            Constraint2 bottomConstraint = null;
            Object key = nodeMap != null && nodeMap.get(node) != null ? nodeMap.get(node) : node;
            if (this.edgeConstraints != null) {
                ObjectList nodeConstraints = (ObjectList) this.edgeConstraints.get(key);
                if (nodeConstraints != null) {
                    Cursor cursor = nodeConstraints.cursor();
                    while (cursor.valid()) {
                        Object item = cursor.current();
                        if (item instanceof Constraint2) {
                            Constraint2 constraint = (Constraint2) item;
                            // Resolves the constraint's reference key to a layout node; an unknown
                            // key yields null.
                            Node reference = (Node) this.nodeMapping.get(constraint.getReference());
                            switch (constraint.getType()) {
                                case -2: {
                                    // bottom layer
                                    if (!(data != null && data.getRow().getIndex() != partitionCount - 1)) {
                                        // Among several bottom constraints the strictly higher
                                        // priority wins, so on equal priority the first one seen
                                        // stays.
                                        if (bottomConstraint == null) {
                                            bottomConstraint = constraint;
                                        } else if (bottomConstraint.getPriority() < constraint.getPriority()) {
                                            bottomConstraint = constraint;
                                        }
                                    }
                                    break;
                                }
                                case -1: {
                                    Partition referenceData = nodeData != null ? (Partition) nodeData.get(reference) : null;
                                    // Placing the node above its reference is skipped when the
                                    // node's partition row lies above the reference's; accepted
                                    // entries add their weight to weightSum.
                                    if (!(data != null && referenceData != null
                                            && data.getRow().getIndex() < referenceData.getRow().getIndex())) {
                                        relativeConstraints.add(new NodeConstraint(node, constraint));
                                        this.weightSum += constraint.getWeight();
                                    }
                                    break;
                                }
                                case 0: {
                                    Partition referenceData = nodeData != null ? (Partition) nodeData.get(reference) : null;
                                    // Same-layer constraints are kept only when the two nodes
                                    // share a row or one of them has no cell data.
                                    if (!(data != null && referenceData != null
                                            && data.getRow() != referenceData.getRow())) {
                                        sameConstraint2s.add(new NodeConstraint(node, constraint));
                                    }
                                    break;
                                }
                                case 1: {
                                    Partition referenceData = nodeData != null ? (Partition) nodeData.get(reference) : null;
                                    // The reverse of the above: skipped when the node's row lies
                                    // below the reference's.
                                    if (!(data != null && referenceData != null
                                            && data.getRow().getIndex() > referenceData.getRow().getIndex())) {
                                        relativeConstraints.add(new NodeConstraint(node, constraint));
                                        this.weightSum += constraint.getWeight();
                                    }
                                    break;
                                }
                                case 2: {
                                    // top layer
                                    if (!(data != null && data.getRow().getIndex() != 0)) {
                                        if (topConstraint == null) {
                                            topConstraint = constraint;
                                        } else if (topConstraint.getPriority() < constraint.getPriority()) {
                                            topConstraint = constraint;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        cursor.next();
                    }
                    // merge the node into the source or the sink for top and bottom constraints
                    NodeList group = (NodeList) this.groupOf.get(representative);
                    // With both a top and a bottom constraint, the higher priority decides; equal
                    // priorities send the node to the sink.
                    if (topConstraint != null && bottomConstraint != null) {
                        if (topConstraint.getPriority() > bottomConstraint.getPriority()) {
                            NodeList target = (NodeList) this.groupOf.get(this.sourceNode);
                            // The whole group of the representative moves, so a node of an
                            // existing layer takes that entire layer with it. Removing the
                            // representative also removes its partition and source or sink edges.
                            if (group != null) {
                                NodeCursor gc = group.nodes();
                                while (gc.valid()) {
                                    Node member = gc.node();
                                    target.add(member);
                                    this.representatives.set(member, this.sourceNode);
                                    gc.next();
                                }
                            }
                        } else {
                            NodeList target = (NodeList) this.groupOf.get(this.sinkNode);
                            if (group != null) {
                                NodeCursor gc = group.nodes();
                                while (gc.valid()) {
                                    Node member = gc.node();
                                    target.add(member);
                                    this.representatives.set(member, this.sinkNode);
                                    gc.next();
                                }
                            }
                        }
                        this.workGraph.removeNode(representative);
                    } else if (topConstraint != null) {
                        NodeList target = (NodeList) this.groupOf.get(this.sourceNode);
                        if (group != null) {
                            NodeCursor gc = group.nodes();
                            while (gc.valid()) {
                                Node member = gc.node();
                                target.add(member);
                                this.representatives.set(member, this.sourceNode);
                                gc.next();
                            }
                        }
                        this.workGraph.removeNode(representative);
                    } else if (bottomConstraint != null) {
                        NodeList target = (NodeList) this.groupOf.get(this.sinkNode);
                        if (group != null) {
                            NodeCursor gc = group.nodes();
                            while (gc.valid()) {
                                Node member = gc.node();
                                target.add(member);
                                this.representatives.set(member, this.sinkNode);
                                gc.next();
                            }
                        }
                        this.workGraph.removeNode(representative);
                    }
                }
            }
            nc.next();
        }
        if (!relativeConstraints.isEmpty()) {
            EdgeMap priorities = ArrayWrappers.newEdgeMap();
            int maxPriority = 1;
            Cursor cursor = relativeConstraints.cursor();
            while (cursor.valid()) {
                NodeConstraint entry = (NodeConstraint) cursor.current();
                Node from = this.getRepresentative(entry.node);
                Node to = this.getRepresentative((Node) this.nodeMapping.get(entry.constraint.getReference()));
                Edge edge = null;
                // A reference that cannot be resolved, or that shares the node's work node,
                // produces no edge.
                if (from != to && to != null) {
                    // Type -1 points from the constrained node to its reference and type 1 the
                    // other way; the minimum length is twice the constraint's minimum distance and
                    // the weight is the constraint's weight.
                    if (entry.getType() == -1) {
                        edge = this.workGraph.newEdge(from, to);
                    } else if (entry.getType() == 1) {
                        edge = this.workGraph.newEdge(to, from);
                    }
                    if (edge != null) {
                        priorities.setInt(edge, entry.getPriority());
                        maxPriority = Math.max(maxPriority, entry.getPriority());
                        this.edgeCosts.setInt(edge, entry.constraint.getMinDistance() * 2);
                        this.edgeLengths.setInt(edge, entry.constraint.getWeight());
                    }
                }
                cursor.next();
            }
            // edges without a constraint priority outweigh all constraint edges
            maxPriority *= this.workGraph.nodeCount() + 1;
            EdgeCursor ec = this.workGraph.edges();
            while (ec.valid()) {
                Edge edge = ec.edge();
                if (priorities.getInt(edge) == 0) {
                    priorities.setInt(edge, maxPriority);
                }
                ec.next();
            }
            breakCycles(this.workGraph, priorities);
        }
        if (sameConstraint2s.isEmpty()) {
            return;
        }
        // Descending priority, so higher-priority same-layer pairs are merged before lower ones
        // and take precedence when later merges would close a cycle.
        sameConstraint2s.sort(new PriorityComparator());
        // merge nodes that have to share a layer, unless that would close a cycle
        Cursor cursor = sameConstraint2s.cursor();
        while (cursor.valid()) {
            NodeConstraint entry = (NodeConstraint) cursor.current();
            Node kept = this.getRepresentative(entry.node);
            Node merged = this.getRepresentative((Node) this.nodeMapping.get(entry.constraint.getReference()));
            // Merging only when no path joins the two nodes keeps the work graph free of new
            // cycles and self-loops.
            if (kept != merged && merged != null && !this.hasPath(kept, merged)) {
                // The edge lists are copied first because changeEdge moves edges off merged while
                // its edges are being visited.
                EdgeList outEdges = new EdgeList(merged.outEdges());
                EdgeCursor ec = outEdges.edges();
                while (ec.valid()) {
                    Edge edge = ec.edge();
                    this.workGraph.changeEdge(edge, kept, edge.target());
                    ec.next();
                }
                EdgeList inEdges = new EdgeList(merged.inEdges());
                ec = inEdges.edges();
                while (ec.valid()) {
                    Edge edge = ec.edge();
                    this.workGraph.changeEdge(edge, edge.source(), kept);
                    ec.next();
                }
                NodeList mergedGroup = (NodeList) this.groupOf.get(merged);
                NodeList keptGroup = (NodeList) this.groupOf.get(kept);
                if (mergedGroup != null) {
                    NodeCursor gc = mergedGroup.nodes();
                    while (gc.valid()) {
                        Node member = gc.node();
                        keptGroup.add(member);
                        this.representatives.set(member, kept);
                        gc.next();
                    }
                }
                // When the source or sink is merged away, the kept node takes over its role, so
                // later steps still find it.
                if (merged == this.sinkNode) {
                    this.sinkNode = kept;
                }
                if (merged == this.sourceNode) {
                    this.sourceNode = kept;
                }
                this.workGraph.removeNode(merged);
            }
            cursor.next();
        }
    }

    private Node getRepresentative(Node node) {
        // A null node, such as an unresolved constraint reference, has no representative.
        if (node == null) {
            return null;
        }
        Node representative = (Node) this.representatives.get(node);
        // A missing representative is created on demand with a one-member group, so later merges
        // can always add to that group.
        if (representative == null) {
            representative = this.workGraph.newNode();
            this.representatives.set(node, representative);
            NodeList group = new NodeList();
            group.add(node);
            this.groupOf.set(representative, group);
        }
        return representative;
    }

    /**
     * Pairs a constrained node with one of its constraints and exposes the constraint's type and
     * priority for sorting and edge creation.
     */
    static class NodeConstraint {
        Node node;
        Constraint2 constraint;

        NodeConstraint(Node node, Constraint2 constraint) {
            this.node = node;
            this.constraint = constraint;
        }

        byte getType() {
            return constraint.getType();
        }

        int getPriority() {
            return constraint.getPriority();
        }
    }

    /**
     * Orders objects by descending integer value in the given map; breakCycles uses it so heavy
     * edges are reinserted first.
     */
    static final class WeightComparator implements Comparator {
        private DataMap2 weights;

        WeightComparator(DataMap2 weights) {
            this.weights = weights;
        }

        public int compare(Object o1, Object o2) {
            int weight1 = weights.getInt(o1);
            int weight2 = weights.getInt(o2);
            if (weight1 > weight2) {
                return -1;
            }
            if (weight1 < weight2) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Orders NodeConstraint entries by descending priority, with equal priorities comparing as 0.
     */
    static final class PriorityComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            NodeConstraint entry1 = (NodeConstraint) o1;
            NodeConstraint entry2 = (NodeConstraint) o2;
            if (entry1.getPriority() > entry2.getPriority()) {
                return -1;
            }
            if (entry1.getPriority() < entry2.getPriority()) {
                return 1;
            }
            return 0;
        }
    }
}
