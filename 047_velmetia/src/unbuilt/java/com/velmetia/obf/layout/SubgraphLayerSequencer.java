/*
 * Orders the nodes inside each layer of a layered graph so that fewer edges cross. layout copies
 * every layer into a working PointList, records each node's layer and position in shared index
 * arrays, and routes every same-layer edge through a new dummy node. It then computes an initial
 * order and runs alternating downward and upward sweeps, each placing nodes by barycenter or
 * median and then swapping adjacent pairs. Randomized restarts follow within a round and time
 * budget, and the order with the fewest counted crossings is kept. Subgraph nodes, optional
 * constraints and optional levels narrow which nodes move and where; all working arrays are fields
 * that live only for one layout call.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.algo.AbortHandler;
import com.velmetia.obf.algo.DepthFirstSearch;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Determines a crossing-minimized ordering of the nodes in the layers of a
 * hierarchized graph.
 */
class SubgraphLayerSequencer implements NodeOrderer
{
    /**
     * The maximal number of randomized rounds.
     */
    private int randomizationRounds = 250;
    /**
     * Whether adjacent nodes are transposed after each sweep.
     */
    private boolean transpositionEnabled = true;
    /**
     * The comparator used to sort the nodes by their position in a layer.
     */
    private Comparator positionComparator;
    /**
     * The maximal time in milliseconds to be spent in the randomized rounds.
     */
    private long maximalDuration = 10000L;
    /**
     * Selects the position heuristic: 0 for barycenter, 1 for median.
     */
    private byte weightHeuristic = 0;

    /**
     * The computed position for every node.
     */
    private float[] positions;
    /**
     * A temporary array used when sorting edge positions.
     */
    private float[] sortBuffer;
    /**
     * A temporary array for the (ordered) nodes of a layer.
     */
    private Node[] orderedNodes;
    /**
     * For each node, the span of positions allowed by the constraints.
     */
    private int[] spans;
    /**
     * For each node, the offset of positions allowed by the constraints.
     */
    private int[] offsets;
    /**
     * Contains the {@link ChainLink} for each {@link Edge}.
     */
    private ChainLink[] cells;

    /**
     * A scratch list.
     */
    private PointList scratchA;
    /**
     * Another scratch list.
     */
    private PointList scratchB;
    /**
     * Another scratch list.
     */
    private PointList scratchC;
    /**
     * Another scratch list.
     */
    private PointList scratchD;

    /**
     * For every edge, the side at its source end.
     */
    private byte[] leftSides;
    /**
     * For every edge, the side at its target end.
     */
    private byte[] rightSides;
    /**
     * For every edge, the port count at its source end.
     */
    private int[] horizontalCounts;
    /**
     * For every edge, the port count at its target end.
     */
    private int[] verticalCounts;

    /**
     * Side codes stored per edge in leftSides and rightSides. The counting code indexes sideCounts
     * with side + 2, so -2 maps to slot 0 and 1 maps to slot 3. The value -2 (SIDE_UNSET) is what
     * createComparatorFactory fills in, and the side tie-breaks treat it as having no side.
     */
    static final byte SIDE_NEGATIVE = -1;
    static final byte SIDE_ZERO = 0;
    static final byte SIDE_POSITIVE = 1;
    static final byte SIDE_UNSET = -2;

    /**
     * Edge comparators built in layout through ComparatorFactory: leftOrder and rightOrder come
     * from createSideOrder, upperOrder and lowerOrder from createPortOrder. Transposition sorts
     * in-edges with lowerOrder and out-edges with upperOrder. The sweeps sort the out-edges of the
     * layer above with rightOrder and the in-edges of the layer below with leftOrder.
     */
    private Comparator leftOrder;
    private Comparator rightOrder;
    private Comparator upperOrder;
    private Comparator lowerOrder;
    /**
     * Copies of leftOrder and rightOrder. countAllCrossings passes them to Graph.sortEdges as the
     * in-edge and out-edge comparators, so that every edge list is in a known order before
     * crossings are counted.
     */
    private Comparator leftOrderBase;
    private Comparator rightOrderBase;
    /**
     * The graph that is currently sequenced.
     */
    private GraphLayoutBase graphAccess;
    /**
     * Maps layer index to {@link PointList} of nodes.
     */
    private PointList[] layers;
    /**
     * Maps node index to the layer the node resides in (negative for dummies).
     */
    private int[] layerIndex;
    /**
     * Maps node index to index of node on layer.
     */
    private int[] orderIndex;

    /**
     * Per layer, the subgraph nodes and the remaining nodes, as filled by markSubgraphs. A layer
     * without subgraph nodes has null in both arrays, and a layer made only of subgraph nodes has
     * a null movable entry. Both arrays are null when no node is marked.
     */
    private Node[][] fixedNodesPerLayer;
    private Node[][] movableNodesPerLayer;

    /**
     * First and last layer index that holds a subgraph node. sweep limits its subgraph passes to
     * this range.
     */
    private int firstFixedLayer = 0;
    private int lastFixedLayer = 0;
    /**
     * Number of subgraph nodes. isFixed treats a node as a subgraph node when its index is below
     * this value. A positive value switches sweeps, transpositions and crossing counts to the
     * layers that hold subgraph nodes.
     */
    private int fixedCount = 0;

    /**
     * Level per node index, read by initializeLevels. The entry is -1 for nodes without level
     * info, and the array is null when levels are not used.
     */
    int[] fixedLevels;
    /**
     * Per layer, the highest level found; initializeLevels stores the same global maximum for
     * every layer.
     */
    int[] maxLevels;
    /**
     * LevelComparator over fixedLevels, created in layout only when levels exist. Layers are
     * re-sorted with it after shuffling, after the initial order and in the finally block of
     * layout.
     */
    Comparator runOrder;
    /**
     * Optional constraints read from a graph data provider. When set, swaps of pairs it orders are
     * refused and positions are rescaled into per-node spans. It also caps the randomized rounds
     * at 50.
     */
    private ConstraintSet constraintSet;
    /**
     * Comparator returned by the constraint set from the current layers and order array. It is
     * rebuilt each time the layers have been reshuffled, before it is used to sort.
     */
    private Comparator constraintOrder;

    /**
     * This is used for monitoring the progress of the algorithm.
     */
    private OrderingListener listener;
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_RIGHT = 1;
    /**
     * Counts of edges per side, used while counting crossings.
     */
    final int[] sideCounts = new int[4];
    /**
     * Flag bits returned by the transposition passes, matching the literal 1, 2 and 4 they build.
     * Bit 1 means a swapped pair has outgoing edges, bit 2 that it has incoming edges, and bit 4
     * that any pair was swapped. CHANGED_MASK is the union of the two edge bits.
     */
    private static final byte CHANGED_MASK = 3;
    private static final byte CHANGED_HORIZONTAL = 1;
    private static final byte CHANGED_VERTICAL = 2;
    private static final byte CHANGED_SUBGRAPH = 4;

    /**
     * Reads four optional settings from a property map; an entry that is missing or of another
     * type is ignored. Numbers are narrowed to the field type, so a weightHeuristic of 257 becomes
     * byte 1 and passes the check in setWeightHeuristic, while 2 throws.
     */
    void configure(final Map props)
    {
        Object obj = props.get("SubgraphLayerSequencer.weightHeuristic");
        if (obj instanceof Number)
            setWeightHeuristic(((Number) obj).byteValue());

        obj = props.get("SubgraphLayerSequencer.maximalDuration");
        if (obj instanceof Number)
            setMaximalDuration(((Number) obj).longValue());

        obj = props.get("SubgraphLayerSequencer.transpositionEnabled");
        if (obj instanceof Boolean)
            setTranspositionEnabled(((Boolean) obj).booleanValue());

        obj = props.get("SubgraphLayerSequencer.randomizationRounds");
        if (obj instanceof Number)
            setRandomizationRounds(((Number) obj).intValue());
    }

    /**
     * Sets whether adjacent nodes are transposed after each sweep.
     */
    public void setTranspositionEnabled(final boolean transpositionEnabled)
    {
        this.transpositionEnabled = transpositionEnabled;
    }

    /**
     * Returns whether transposition of nodes in a layer is enabled.
     */
    public boolean isTranspositionEnabled()
    {
        return this.transpositionEnabled;
    }

    /**
     * Selects the heuristic used to position the nodes in a layer (0 or 1).
     */
    public void setWeightHeuristic(final byte heuristic)
    {
        // Only barycenter (0) and median (1) are handled by the switch in sweepDown and sweepUp.
        // Any other value is rejected here, so that switch always assigns a position.
        if (heuristic != 0 && heuristic != 1)
            throw new IllegalArgumentException();
        this.weightHeuristic = heuristic;
    }

    public byte getWeightHeuristic()
    {
        return this.weightHeuristic;
    }

    /**
     * Returns the maximal computation time in milliseconds.
     */
    public long getMaximalDuration()
    {
        return this.maximalDuration;
    }

    /**
     * Returns the maximal number of randomized rounds.
     */
    public int getRandomizationRounds()
    {
        return this.randomizationRounds;
    }

    /**
     * No range check is done. A value of zero or below makes the randomized loop in layout run no
     * rounds, and a constraint set further caps the value at 50.
     */
    public void setRandomizationRounds(final int randomizationRounds)
    {
        this.randomizationRounds = randomizationRounds;
    }

    /**
     * Sets the maximal time in milliseconds to be spent in the randomized rounds.
     */
    public void setMaximalDuration(final long time)
    {
        // Compared against wall-clock time measured from just before the first ordering in layout.
        // A value of zero or below skips the randomized rounds entirely, because elapsed time is
        // never below it.
        this.maximalDuration = time;
    }

    /**
     * Allocates the four per-edge arrays, indexed by edge index and sized by edge capacity: sides
     * start at -2, counts at 0. They go to ComparatorFactory.fromLayout together with the two
     * index arrays, passed layer array first. The crossing counters, edgePosition and the pair
     * tie-breaks read these same arrays later, so they must stay allocated until the finally block
     * of layout drops them.
     */
    private ComparatorFactory createComparatorFactory(final GraphLayoutBase graph,
            final Layer layering, final LayoutContext context, final int[] orderIndices, final int[] layerIndices)
    {
        this.leftSides = new byte[graph.edgeCapacity()];
        Arrays.fill(this.leftSides, (byte) -2);
        this.horizontalCounts = new int[graph.edgeCapacity()];
        this.rightSides = new byte[graph.edgeCapacity()];
        Arrays.fill(this.rightSides, (byte) -2);
        this.verticalCounts = new int[graph.edgeCapacity()];
        return ComparatorFactory.fromLayout(graph, layering, context, layerIndices, orderIndices,
                this.leftSides, this.horizontalCounts, this.rightSides, this.verticalCounts,
                (byte) 1, (byte) 0);
    }

    /**
     * Assigns random positions to all nodes and sorts the edges accordingly.
     */
    private void randomizePositions(final Graph builder, final RandomSource random)
    {
        // Gives every node a random integer position and re-sorts all edge lists by it. Only
        // computeInitialOrder calls this, when it is given a RandomSource for a restart.
        int flow = LayoutConfig.flowState;
        NodeCursor nodes = builder.nodes();
        while (nodes.ok())
        {
            // The int is stored in a float array, so two large distinct draws can round to the
            // same float and then compare equal in the comparators below.
            this.positions[nodes.node().index()] = random.nextInt();
            nodes.next();
            if (flow != 0)
                return;
            if (flow != 0)
                break;
        }
        // The first comparator orders edges by their source's random position, the second by their
        // target's. This matches the in-edge, out-edge argument order that applyGraphComparators
        // also uses with sortEdges.
        builder.sortEdges(new Comparator() {
            public int compare(Object o1, Object o2)
            {
                return ComparisonUtil.compare((int) positions[((Edge) o1).source().index()],
                        (int) positions[((Edge) o2).source().index()]);
            }
        }, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                return ComparisonUtil.compare((int) positions[((Edge) o1).target().index()],
                        (int) positions[((Edge) o2).target().index()]);
            }
        });
    }

    /**
     * Counts all crossings between adjacent layers.
     */
    private int countAllCrossings()
    {
        // Counting walks each node's edge lists in order, so all edges are first re-sorted with
        // the base comparators. Layer pairs are taken from the last pair to the first. When
        // subgraph nodes exist, only pairs where at least one of the two layers holds a subgraph
        // node are counted, and the other pairs add nothing.
        int flow = LayoutConfig.flowState;
        applyGraphComparators(this.graphAccess, this.leftOrderBase, this.rightOrderBase);
        int crossings = 0;
        int lidx = this.layers.length - 1;
        int result;
        while (lidx > 0)
        {
            result = this.fixedCount;
            if (flow != 0)
                return result;
            // The fixedCount == 0 test comes first, so fixedNodesPerLayer, which is null without
            // subgraph nodes, is read only when it exists.
            if (result == 0 || this.fixedNodesPerLayer[lidx] != null || this.fixedNodesPerLayer[lidx - 1] != null)
                crossings += countCrossings(this.layers[lidx - 1], this.layers[lidx]);
            lidx--;
            if (flow != 0)
                break;
        }
        result = crossings;
        return result;
    }

    /**
     * Counts the edge crossings between the given upper and lower layer of
     * nodes.
     */
    private int countCrossings(final PointList upper, final PointList lower)
    {
        // Counts the crossings between two adjacent layers in one pass. Each edge is opened when
        // it is first met at one end and closed when it is met at the other, and a closing edge is
        // charged for the open edges it passes. Cells from this.cells move between the scratch
        // lists and carry their edge as info only while open, so a null info means the edge has
        // not been met yet in this pair.
        int flow = LayoutConfig.flowState;
        ChainLink ic = upper.firstCell();
        ChainLink jc = lower.firstCell();
        // Every list starts empty for each layer pair. scratchB holds edges opened from the upper
        // layer and scratchA edges opened from the lower layer; each side closes from the other
        // side's list. scratchC and scratchD hold the dummy routes met on the upper and lower
        // side.
        this.scratchA.clear();
        this.scratchB.clear();
        this.scratchC.clear();
        this.scratchD.clear();
        int sum = 0;
        while (true)
        {
            ChainLink remaining = null;
            int draining;
            if (ic != null)
            {
                remaining = jc;
                if (flow == 0)
                {
                    if (remaining != null)
                    {
                        // Nodes are taken in step: the upper node at position i, then the lower
                        // node at i, then position i + 1. This keeps both open lists in the order
                        // of the positions already passed.
                        sum = sum + countLeftCrossings((Node) ic.getInfo(), this.scratchA, this.scratchC, this.scratchB)
                                + countRightCrossings((Node) jc.getInfo(), this.scratchB, this.scratchD, this.scratchA);
                        ic = ic.succ();
                        jc = jc.succ();
                        if (flow == 0)
                            continue;
                        draining = 0;
                    }
                    else
                        draining = 0;
                }
                else
                    draining = 1;
            }
            else
                draining = 0;
            // Once one layer is exhausted, the rest of the longer layer is processed alone;
            // remaining records which side still has nodes.
            while (true)
            {
                if (draining != 0)
                {
                    // Remaining nodes of the upper layer.
                    if (remaining != null)
                    {
                        sum += countLeftCrossings((Node) ic.getInfo(), this.scratchA, this.scratchC, this.scratchB);
                        ic = ic.succ();
                        if (flow != 0)
                        {
                            int total = sum;
                            return total;
                        }
                        if (flow == 0)
                        {
                            draining = 0;
                            continue;
                        }
                    }
                    // Remaining nodes of the lower layer.
                    int total;
                    while (jc != null)
                    {
                        total = sum + countRightCrossings((Node) jc.getInfo(), this.scratchB, this.scratchD, this.scratchA);
                        if (flow != 0)
                            return total;
                        sum = total;
                        jc = jc.succ();
                        if (flow != 0)
                            break;
                    }
                    total = sum;
                    return total;
                }
                remaining = ic;
                draining = 1;
            }
        }
    }

    /**
     * Counts the crossings caused by the outgoing edges of node <code>n</code>.
     */
    private int countLeftCrossings(final Node n, final PointList ownEdges,
        final PointList dummyEdges, final PointList otherEdges)
    {
        // Handles the out-edges of an upper-layer node n. An edge met for the first time is opened
        // and appended to otherEdges to wait for its lower end. An edge that is already open is
        // closed from ownEdges and charged for the open edges it passes. sideCounts tallies, by
        // side code, the edges n itself has opened.
        int flow = LayoutConfig.flowState;
        final int index = this.orderIndex[n.index()];
        final int[] counts = this.sideCounts;
        counts[0] = counts[1] = counts[2] = counts[3] = 0;
        int crossings = 0;
        Edge e = n.firstOutEdge();
        while (e != null)
        {
            int eidx;
            // Each edge has one fixed cell from this.cells. Its info is the edge while the edge
            // sits in a scratch list and null after it is closed, so the same cell can be reused
            // for the next layer pair.
            ChainLink ec = this.cells[eidx = e.index()];
            skip: {
                next: {
                    // First meeting of this edge in the current layer pair.
                    if (ec.getInfo() == null)
                    {
                        // A target with a negative layer index is a dummy, so this edge is one
                        // half of a same-layer route whose other half ends at a partner node in
                        // this same layer.
                        if (this.layerIndex[e.target().index()] < 0)
                        {
                            // The dummy's other in-edge leads back to the partner node. That edge
                            // is opened in dummyEdges so the partner closes the route when it is
                            // reached; e itself is never placed in a list.
                            final Edge sibling = e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge();
                            final ChainLink ec2 = this.cells[sibling.index()];
                            dummyEdges.addLastCell(ec2);
                            ec2.setInfo(sibling);
                            if (flow != 0)
                            {
                                crossings += dummyEdges.size();
                                otherEdges.addLastCell(ec);
                                ec.setInfo(e);
                            }
                        }
                        else
                        {
                            // A plain edge is charged one crossing for every route still open in
                            // dummyEdges, then waits in otherEdges for the lower node.
                            crossings += dummyEdges.size();
                            otherEdges.addLastCell(ec);
                            ec.setInfo(e);
                        }
                        // sideCounts is indexed by side + 2 and reset for every node, so it counts
                        // n's own opened edges per side code, including unset ones in slot 0.
                        this.sideCounts[this.leftSides[eidx] + 2]++;
                        if (flow == 0)
                            break next;
                    }
                    // Closing a route whose target is a dummy. It leaves dummyEdges and is charged
                    // one crossing per route listed after its cell.
                    if (this.layerIndex[e.target().index()] < 0)
                    {
                        dummyEdges.removeCell(ec);
                        ec.setInfo(null);
                        ChainLink res = ec.succ();
                        do
                        {
                            if (res == null)
                                break next;
                            crossings++;
                            res = res.succ();
                            if (flow != 0)
                                break skip;
                        } while (flow == 0);
                    }
                    // Closing a plain edge that was opened from the lower layer.
                    ownEdges.removeCell(ec);
                    ec.setInfo(null);
                    // An edge with a positive port count is charged for every earlier entry in
                    // ownEdges and for all open edges, with no order or side test.
                    if (this.horizontalCounts[eidx] > 0)
                    {
                        ChainLink res = ec.pred();
                        while (true)
                        {
                            if (res != null)
                            {
                                crossings++;
                                res = res.pred();
                                if (flow == 0)
                                {
                                    if (flow == 0)
                                        continue;
                                    crossings = crossings + otherEdges.size() + dummyEdges.size();
                                }
                            }
                            else
                                crossings = crossings + otherEdges.size() + dummyEdges.size();
                            if (flow != 0)
                                break;
                            break next;
                        }
                    }
                    // Otherwise an earlier entry in ownEdges is charged when its source lies after
                    // n. It is also charged when both side codes are set and its side code is
                    // larger than this edge's.
                    final byte thisSide = this.leftSides[eidx];
                    ChainLink res = ec.pred();
                    sides: while (true)
                    {
                        int value;
                        int bound;
                        if (res != null)
                        {
                            Edge eprime;
                            value = this.orderIndex[(eprime = (Edge) res.getInfo()).source().index()];
                            bound = index;
                            if (flow == 0)
                            {
                                if (value > bound || thisSide != -2 && this.leftSides[eprime.index()] > thisSide)
                                    crossings++;
                                res = res.pred();
                                if (flow == 0)
                                    continue;
                                value = crossings;
                                bound = otherEdges.size() + dummyEdges.size();
                            }
                        }
                        else
                        {
                            value = crossings;
                            bound = otherEdges.size() + dummyEdges.size();
                        }
                        // Every edge still waiting in otherEdges or dummyEdges is added. Then n's
                        // own opened edges with the same side code are taken back out: side -1
                        // subtracts slot 1, 0 subtracts slot 2, 1 subtracts slot 3, and an unset
                        // side subtracts nothing.
                        crossings = value + bound;
                        positive: {
                            switch (thisSide)
                            {
                            case -1:
                                crossings -= this.sideCounts[1];
                                if (flow != 0)
                                    break;
                                break sides;
                            case 0:
                                break;
                            case 1:
                                break positive;
                            default:
                                break sides;
                            }
                            crossings -= this.sideCounts[2];
                            if (flow == 0)
                                break;
                        }
                        crossings -= this.sideCounts[3];
                        break;
                    }
                }
                e = e.nextOutEdge();
            }
            if (flow != 0)
                break;
        }
        return crossings;
    }

    /**
     * Counts the crossings caused by the incoming edges of node <code>n</code>.
     */
    private int countRightCrossings(final Node n, final PointList ownEdges,
        final PointList dummyEdges, final PointList otherEdges)
    {
        // Mirror of countLeftCrossings for a lower-layer node. It walks in-edges, treats their
        // sources as the far end, and reads rightSides and verticalCounts instead of leftSides and
        // horizontalCounts.
        int flow = LayoutConfig.flowState;
        final int index = this.orderIndex[n.index()];
        final int[] counts = this.sideCounts;
        counts[0] = counts[1] = counts[2] = counts[3] = 0;
        int crossings = 0;
        Edge e = n.firstInEdge();
        while (e != null)
        {
            int eidx;
            ChainLink ec = this.cells[eidx = e.index()];
            skip: {
                next: {
                    if (ec.getInfo() == null)
                    {
                        // A source with a negative layer index is a dummy. The partner half of the
                        // route is found through the dummy's other out-edge and is opened in
                        // dummyEdges.
                        if (this.layerIndex[e.source().index()] < 0)
                        {
                            final Edge sibling = e.nextOutEdge() == null ? e.prevOutEdge() : e.nextOutEdge();
                            final ChainLink ec2 = this.cells[sibling.index()];
                            dummyEdges.addLastCell(ec2);
                            ec2.setInfo(sibling);
                            if (flow != 0)
                            {
                                crossings += dummyEdges.size();
                                otherEdges.addLastCell(ec);
                                ec.setInfo(e);
                            }
                        }
                        else
                        {
                            crossings += dummyEdges.size();
                            otherEdges.addLastCell(ec);
                            ec.setInfo(e);
                        }
                        // Tallies n's own opened in-edges by their rightSides code, for the
                        // same-side subtraction below.
                        this.sideCounts[this.rightSides[eidx] + 2]++;
                        if (flow == 0)
                            break next;
                    }
                    if (this.layerIndex[e.source().index()] < 0)
                    {
                        dummyEdges.removeCell(ec);
                        ec.setInfo(null);
                        ChainLink res = ec.succ();
                        do
                        {
                            if (res == null)
                                break next;
                            crossings++;
                            res = res.succ();
                            if (flow != 0)
                                break skip;
                        } while (flow == 0);
                    }
                    ownEdges.removeCell(ec);
                    ec.setInfo(null);
                    // A positive verticalCounts entry charges every earlier entry and all open
                    // edges.
                    if (this.verticalCounts[eidx] > 0)
                    {
                        ChainLink res = ec.pred();
                        while (true)
                        {
                            if (res != null)
                            {
                                crossings++;
                                res = res.pred();
                                if (flow == 0)
                                {
                                    if (flow == 0)
                                        continue;
                                    crossings += otherEdges.size() + dummyEdges.size();
                                }
                            }
                            else
                                crossings += otherEdges.size() + dummyEdges.size();
                            if (flow != 0)
                                break;
                            break next;
                        }
                    }
                    final byte thisSide = this.rightSides[eidx];
                    ChainLink res = ec.pred();
                    sides: while (true)
                    {
                        int value;
                        int bound;
                        if (res != null)
                        {
                            Edge eprime;
                            value = this.orderIndex[(eprime = (Edge) res.getInfo()).target().index()];
                            bound = index;
                            if (flow == 0)
                            {
                                // Earlier entries are charged when their target lies after n or,
                                // with both side codes set, when their side code is larger.
                                if (value > bound || thisSide != -2 && this.rightSides[eprime.index()] > thisSide)
                                    crossings++;
                                res = res.pred();
                                if (flow == 0)
                                    continue;
                                value = crossings;
                                bound = otherEdges.size() + dummyEdges.size();
                            }
                        }
                        else
                        {
                            value = crossings;
                            bound = otherEdges.size() + dummyEdges.size();
                        }
                        crossings = value + bound;
                        positive: {
                            switch (thisSide)
                            {
                            case -1:
                                crossings -= this.sideCounts[1];
                                if (flow != 0)
                                    break;
                                break sides;
                            case 0:
                                break;
                            case 1:
                                break positive;
                            default:
                                break sides;
                            }
                            crossings -= this.sideCounts[2];
                            if (flow == 0)
                                break;
                        }
                        crossings -= this.sideCounts[3];
                        break;
                    }
                }
                e = e.nextInEdge();
            }
            if (flow != 0)
                break;
        }
        return crossings;
    }

    /**
     * Optimizes the positions of the nodes in all layers.
     */
    private byte optimizeAll(final int[] prio)
    {
        // Runs optimizeRange over every layer index. layout and sweep use it as the final
        // transposition pass.
        return optimizeRange(0, this.layers.length - 1, prio);
    }

    /**
     * Optimizes the positions of the nodes in the layers of the given index range.
     */
    private byte optimizeRange(final int begin, final int end, final int[] prio)
    {
        // Repeats transposition over the layers from begin to end, ascending when begin <= end and
        // descending otherwise. It runs at most 19 rounds, because the limit of 20 is decremented
        // before each test. Only layers with an entry in fixedNodesPerLayer are touched. Each such
        // layer first gets its in-edges sorted by lowerOrder and its out-edges by upperOrder, then
        // both directions are counted. The OR of all flags is returned.
        int flow = LayoutConfig.flowState;
        byte changed = 0;
        forward: {
            if (begin <= end)
            {
                int change = 1;
                int limit = 20;
                rounds: while (change != 0 && --limit > 0)
                {
                    change = 0;
                    int j = begin;
                    do
                    {
                        if (j > end)
                            continue rounds;
                        if (this.fixedNodesPerLayer[j] != null)
                        {
                            final PointList layer = this.layers[j];
                            applyNodeComparators(layer, this.lowerOrder, this.upperOrder);
                            final byte result = sweepLayer(j, layer, true, true, prio);
                            // change is reassigned for each layer, so another round follows only
                            // when the last layer swept in this round reported a swap.
                            change = (result & CHANGED_SUBGRAPH) != 0 ? 1 : 0;
                            changed |= result;
                        }
                        j++;
                    } while (flow == 0);
                    break forward;
                }
                return changed;
            }
        }
        int change = 1;
        int limit = 20;
        rounds: while (change != 0 && --limit > 0)
        {
            change = 0;
            int j = begin;
            do
            {
                if (j < end)
                    continue rounds;
                if (this.fixedNodesPerLayer[j] != null)
                {
                    final PointList layer = this.layers[j];
                    applyNodeComparators(layer, this.lowerOrder, this.upperOrder);
                    final byte result = sweepLayer(j, layer, true, true, prio);
                    change = (result & CHANGED_SUBGRAPH) != 0 ? 1 : 0;
                    changed |= result;
                }
                j--;
            } while (flow == 0);
            break;
        }
        return changed;
    }

    /**
     * Runs a front-to-back and then a back-to-front transposition pass over one layer and merges
     * their flags. forward makes the passes count in-edge crossings, compare out-edge crossings.
     * With subgraph nodes present, a layer without any of them is left as it is and reports 0.
     */
    private byte sweepLayer(final int layerindex, final PointList layer, final boolean forward,
        final boolean compare, final int[] prio)
    {
        if (this.fixedCount > 0 && this.fixedNodesPerLayer[layerindex] == null)
            return 0;
        return (byte) (swapPairsForward(layer, forward, compare, prio)
            | swapPairsBackward(layer, forward, compare, prio));
    }

    /**
     * Transposes adjacent node pairs from the first to the last node of the
     * layer whenever that reduces the number of crossings.
     */
    private byte swapPairsForward(final PointList layer, final boolean forward, final boolean compare, final int[] prio)
    {
        // Tries to swap each adjacent pair (u, v), starting from the front. A pair is skipped in
        // subgraph mode when neither node is a subgraph node, when the constraint set orders u
        // before v, or when both have known but different levels. forwardA and forwardB are the
        // crossings with u first and with v first. A pair is swapped when forwardA is larger; on a
        // tie the dummy-partner balance decides.
        int flow = LayoutConfig.flowState;
        int swapped = 0;
        int horizontal = 0;
        int vertical = 0;
        ChainLink ic = layer.firstCell();
        int i = 0;
        int result;
        while (true)
        {
            if (i < layer.size() - 1)
            {
                // A swap writes u into the later cell, so the next pair starts with u again and a
                // node can move several places in one pass. For a, b, c where a and b swap, the
                // next pair compared is (a, c).
                final ChainLink jc = ic;
                ic = jc.succ();
                final Node u = (Node) jc.getInfo();
                final Node v = (Node) ic.getInfo();
                result = this.fixedCount;
                if (flow != 0)
                    break;
                pair: {
                    if (result <= 0 || isFixed(u) || isFixed(v))
                    {
                        if (this.constraintSet != null)
                        {
                            if (this.constraintSet.isOrdered(this.graphAccess, u, v))
                                break pair;
                        }
                        else if (this.fixedLevels != null)
                        {
                            final int lu = this.fixedLevels[u.index()];
                            final int lv = this.fixedLevels[v.index()];
                            if (lu >= 0 && lv >= 0 && lu != lv)
                                break pair;
                        }
                        int forwardA = 0;
                        int forwardB = 0;
                        if (forward)
                        {
                            // In-edge crossings are counted first. The reverse count is skipped
                            // when only in-edges count and forwardA is 0, since a zero can never
                            // exceed forwardB.
                            forwardA = countPortCrossingsTop(u, v, prio);
                            if (compare || forwardA > 0)
                                forwardB = countPortCrossingsTop(v, u, prio);
                        }
                        if (compare)
                        {
                            // Out-edge crossings are added when compare is set, with the same
                            // shortcut when only out-edges count.
                            forwardA += countSideCrossingsRight(u, v, prio);
                            if (forward || forwardA > 0)
                                forwardB += countSideCrossingsRight(v, u, prio);
                        }
                        if (forwardA >= forwardB)
                        {
                            if (forwardA > forwardB)
                            {
                                swapped = 1;
                                // prio is the order array, so exchanging the two entries keeps the
                                // order indices equal to the list positions without a full
                                // refresh.
                                int pu = prio[u.index()];
                                prio[u.index()] = prio[v.index()];
                                prio[v.index()] = pu;
                                ic.setInfo(u);
                                jc.setInfo(v);
                                // Bit 1 records that a swapped node has out-edges and bit 2 that
                                // one has in-edges. Both are packed into the result together with
                                // bit 4 for the swap itself.
                                horizontal |= u.outDegree() <= 0 && v.outDegree() <= 0 ? 0 : 1;
                                vertical |= u.inDegree() <= 0 && v.inDegree() <= 0 ? 0 : 1;
                                // The swapped nodes' edge lists are re-linked for their new
                                // places: u, now later, with up = true, and v with up = false.
                                // Each comparator is passed only for a direction this pass counts.
                                reorderNodeEdges(u, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, true);
                                reorderNodeEdges(v, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, false);
                                if (flow == 0)
                                    break pair;
                            }
                            // Tie-break: countNodePairCrossings sums, for one node, +1 for each
                            // same-layer partner after it and -1 for each partner before it,
                            // leaving out the other node of the pair. The pair is swapped when v's
                            // sum is lower than u's. For example, u with two partners after it (2)
                            // and v with one before it (-1) are swapped.
                            final int countA = countNodePairCrossings(u, v, true, true, prio);
                            if (countNodePairCrossings(v, u, true, true, prio) < countA)
                            {
                                int pu = prio[u.index()];
                                prio[u.index()] = prio[v.index()];
                                prio[v.index()] = pu;
                                ic.setInfo(u);
                                jc.setInfo(v);
                                horizontal |= u.outDegree() <= 0 && v.outDegree() <= 0 ? 0 : 1;
                                vertical |= u.inDegree() <= 0 && v.inDegree() <= 0 ? 0 : 1;
                                reorderNodeEdges(u, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, true);
                                reorderNodeEdges(v, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, false);
                            }
                        }
                    }
                }
                i++;
                if (flow == 0)
                    continue;
            }
            result = swapped;
            break;
        }
        return (byte) ((result != 0 ? 4 : 0) | (vertical != 0 ? 2 : 0) | (horizontal != 0 ? 1 : 0));
    }

    /**
     * Transposes adjacent node pairs from the last to the first node of the
     * layer whenever that reduces the number of crossings.
     */
    private byte swapPairsBackward(final PointList layer, final boolean forward, final boolean compare, final int[] prio)
    {
        // Same test as swapPairsForward, but pairs are walked from the end of the layer toward the
        // front, so a node can move several places forward in one pass. On an equal secondary
        // count it also swaps when both forward and compare are set.
        int flow = LayoutConfig.flowState;
        int swapped = 0;
        int horizontal = 0;
        int vertical = 0;
        ChainLink ic = layer.lastCell();
        // Starting at size - 2 gives one iteration per adjacent pair, so a layer with fewer than
        // two nodes runs none.
        int i = layer.size() - 2;
        int result;
        while (true)
        {
            if (i >= 0)
            {
                final ChainLink jc = ic;
                ic = ic.pred();
                final Node u = (Node) ic.getInfo();
                final Node v = (Node) jc.getInfo();
                result = this.fixedCount;
                if (flow != 0)
                    break;
                pair: {
                    if (result <= 0 || isFixed(u) || isFixed(v))
                    {
                        if (this.constraintSet != null)
                        {
                            if (this.constraintSet.isOrdered(this.graphAccess, u, v))
                                break pair;
                        }
                        else if (this.fixedLevels != null)
                        {
                            final int lu = this.fixedLevels[u.index()];
                            final int lv = this.fixedLevels[v.index()];
                            if (lu >= 0 && lv >= 0 && lu != lv)
                                break pair;
                        }
                        int forwardA = 0;
                        int forwardB = 0;
                        if (forward)
                        {
                            forwardA = countPortCrossingsTop(u, v, prio);
                            if (compare || forwardA > 0)
                                forwardB = countPortCrossingsTop(v, u, prio);
                        }
                        if (compare)
                        {
                            forwardA += countSideCrossingsRight(u, v, prio);
                            if (forward || forwardA > 0)
                                forwardB += countSideCrossingsRight(v, u, prio);
                        }
                        if (forwardA >= forwardB)
                        {
                            if (forwardA > forwardB)
                            {
                                swapped = 1;
                                int pu = prio[u.index()];
                                prio[u.index()] = prio[v.index()];
                                prio[v.index()] = pu;
                                // u moves into the later cell jc and v into ic. Since ic becomes
                                // the later cell of the next pair, v, now in front, is then
                                // compared with its new neighbour before it.
                                jc.setInfo(u);
                                ic.setInfo(v);
                                horizontal |= u.outDegree() <= 0 && v.outDegree() <= 0 ? 0 : 1;
                                vertical |= u.inDegree() <= 0 && v.inDegree() <= 0 ? 0 : 1;
                                reorderNodeEdges(u, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, true);
                                reorderNodeEdges(v, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, false);
                                if (flow == 0)
                                    break pair;
                            }
                            final int countA = countNodePairCrossings(u, v, true, true, prio);
                            final int countB = countNodePairCrossings(v, u, true, true, prio);
                            if (countB < countA || countB == countA && forward && compare)
                            {
                                int pu = prio[u.index()];
                                prio[u.index()] = prio[v.index()];
                                prio[v.index()] = pu;
                                jc.setInfo(u);
                                ic.setInfo(v);
                                horizontal |= u.outDegree() <= 0 && v.outDegree() <= 0 ? 0 : 1;
                                vertical |= u.inDegree() <= 0 && v.inDegree() <= 0 ? 0 : 1;
                                reorderNodeEdges(u, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, true);
                                reorderNodeEdges(v, forward ? this.lowerOrder : null, compare ? this.upperOrder : null, false);
                            }
                        }
                    }
                }
                i--;
                if (flow == 0)
                    continue;
            }
            result = swapped;
            break;
        }
        return (byte) ((result != 0 ? 4 : 0) | (vertical != 0 ? 2 : 0) | (horizontal != 0 ? 1 : 0));
    }

    /**
     * Moves the edges of a node until its incoming and outgoing edges are
     * sorted by the given comparators.
     */
    private void reorderNodeEdges(final Node node, final Comparator inOrder,
        final Comparator outOrder, final boolean up)
    {
        // Re-links edges at one node until the comparator accepts the boundary pair. With up, the
        // last edge is re-linked against the first (the anchor) through Graph.changeEdge, and the
        // new last edge is re-read; this repeats while the anchor compares greater. Without up,
        // the first edge is re-linked against the last one instead. The in-edge list is handled
        // first, then the out-edge list. Only the boundary pair is compared at each step.
        int flow = LayoutConfig.flowState;
        if (up)
        {
            Edge anchor;
            Edge candidate;
            incoming: {
                if (inOrder != null && node.inDegree() > 1)
                {
                    anchor = node.firstInEdge();
                    Edge e = node.lastInEdge();
                    do
                    {
                        if (inOrder.compare(anchor, e) <= 0)
                            break;
                        candidate = e.nextOutEdge();
                        if (flow != 0)
                            break incoming;
                        if (candidate != null)
                        {
                            // On the source side, the reference edge given to changeEdge is e's
                            // neighbour in its source's out-edge list: the next one, or the
                            // previous one when e has no next.
                            this.graphAccess.changeEdge(e, e.nextOutEdge(), anchor, 1, 1);
                            if (flow != 0)
                                this.graphAccess.changeEdge(e, e.prevOutEdge(), anchor, 0, 1);
                        }
                        else
                            this.graphAccess.changeEdge(e, e.prevOutEdge(), anchor, 0, 1);
                        e = node.lastInEdge();
                    } while (flow == 0);
                }
                // With up, the method ends here when there is no out-edge comparator or at most
                // one out-edge. The out-edge loop itself ends by returning, so the up path never
                // reaches the code for up == false.
                if (outOrder == null || node.outDegree() <= 1)
                    return;
                anchor = node.firstOutEdge();
                candidate = node.lastOutEdge();
            }
            Edge e = candidate;
            do
            {
                if (outOrder.compare(anchor, e) <= 0)
                    return;
                if (e.nextInEdge() != null)
                {
                    this.graphAccess.changeEdge(e, anchor, e.nextInEdge(), 1, 1);
                    if (flow != 0)
                        this.graphAccess.changeEdge(e, anchor, e.prevInEdge(), 1, 0);
                }
                else
                    this.graphAccess.changeEdge(e, anchor, e.prevInEdge(), 1, 0);
                e = node.lastOutEdge();
            } while (flow == 0);
        }
        Edge anchor;
        Edge candidate;
        incoming: {
            if (inOrder != null && node.inDegree() > 1)
            {
                anchor = node.lastInEdge();
                Edge e = node.firstInEdge();
                do
                {
                    if (inOrder.compare(e, anchor) <= 0)
                        break;
                    candidate = e.nextOutEdge();
                    if (flow != 0)
                        break incoming;
                    if (candidate != null)
                    {
                        this.graphAccess.changeEdge(e, e.nextOutEdge(), anchor, 1, 0);
                        if (flow != 0)
                            this.graphAccess.changeEdge(e, e.prevOutEdge(), anchor, 0, 0);
                    }
                    else
                        this.graphAccess.changeEdge(e, e.prevOutEdge(), anchor, 0, 0);
                    e = node.firstInEdge();
                } while (flow == 0);
            }
            if (outOrder == null || node.outDegree() <= 1)
                return;
            anchor = node.lastOutEdge();
            candidate = node.firstOutEdge();
        }
        Edge e = candidate;
        while (outOrder.compare(e, anchor) > 0)
        {
            if (e.nextInEdge() != null)
            {
                this.graphAccess.changeEdge(e, anchor, e.nextInEdge(), 0, 1);
                if (flow != 0)
                    this.graphAccess.changeEdge(e, anchor, e.prevInEdge(), 0, 0);
            }
            else
                this.graphAccess.changeEdge(e, anchor, e.prevInEdge(), 0, 0);
            e = node.firstOutEdge();
            if (flow != 0)
                break;
        }
    }

    /**
     * Secondary score for one node of a pair. up adds its in-edge partner balance and down its
     * out-edge partner balance; both transposition passes call it with both flags set.
     */
    private int countNodePairCrossings(final Node u, final Node v, final boolean up,
        final boolean down, final int[] prio)
    {
        int c = 0;
        if (up)
            c = countSideCrossingsLeft(u, v, prio);
        if (down)
            c += countPortCrossingsBottom(u, v, prio);
        return c;
    }

    /**
     * Sums the relative positions of the nodes reached through the same-layer
     * dummies at the incoming edges of <code>u</code>.
     */
    private int countSideCrossingsLeft(final Node u, final Node v, final int[] prio)
    {
        // For each in-edge of u that comes from a dummy node, finds the same-layer partner t at
        // the route's other end and adds the sign of prio[t] - prio[u]. A partner equal to v is
        // left out. Example: partners at positions 5 and 1 around u at 3 give +1 - 1 = 0.
        int flow = LayoutConfig.flowState;
        int counter = 0;
        final int pu = prio[u.index()];
        Edge e = u.firstInEdge();
        int result;
        while (e != null)
        {
            result = this.layerIndex[e.source().index()];
            if (flow != 0)
                return result;
            if (result < 0)
            {
                // A dummy is given two edges in layout; here its other out-edge, the next one or
                // else the previous, is taken as the rest of the route.
                final Node t = e.nextOutEdge() == null ? e.prevOutEdge().target() : e.nextOutEdge().target();
                if (t != v)
                {
                    final int diff = prio[t.index()] - pu;
                    counter += diff > 0 ? 1 : diff < 0 ? -1 : 0;
                }
            }
            e = e.nextInEdge();
            if (flow != 0)
                break;
        }
        result = counter;
        return result;
    }

    /**
     * Sums the relative positions of the nodes reached through the same-layer
     * dummies at the outgoing edges of <code>u</code>.
     */
    private int countPortCrossingsBottom(final Node u, final Node v, final int[] prio)
    {
        // Same balance as countSideCrossingsLeft, but over u's out-edges into dummy nodes. The
        // partner is found as the source of the dummy's other in-edge.
        int flow = LayoutConfig.flowState;
        int counter = 0;
        final int pu = prio[u.index()];
        Edge e = u.firstOutEdge();
        int result;
        while (e != null)
        {
            result = this.layerIndex[e.target().index()];
            if (flow != 0)
                return result;
            if (result < 0)
            {
                final Node t = e.nextInEdge() == null ? e.prevInEdge().source() : e.nextInEdge().source();
                if (t != v)
                {
                    final int diff = prio[t.index()] - pu;
                    counter += diff > 0 ? 1 : diff < 0 ? -1 : 0;
                }
            }
            e = e.nextOutEdge();
            if (flow != 0)
                break;
        }
        result = counter;
        return result;
    }

    /**
     * Counts the crossings between the outgoing edges of <code>u</code> and
     * <code>v</code> if <code>u</code> is placed before <code>v</code>.
     */
    private int countSideCrossingsRight(final Node u, final Node v, final int[] prio)
    {
        // Counts crossings among the out-edges of u and v when u stands before v, by merging the
        // two out-edge lists. This relies on both lists already being in far-end order. passed
        // counts v's edges merged so far, and each u edge merged later crosses all of them.
        // Example: u's targets at 1 and 4 and v's at 2 and 3 merge as 1, 2, 3, 4, so the edge to 1
        // adds 0 and the edge to 4 adds 2, for 2 crossings.
        int flow = LayoutConfig.flowState;
        Edge i = u.firstOutEdge();
        Edge j = v.firstOutEdge();
        int passed = 0;
        int crossings = 0;
        int result;
        while (true)
        {
            Edge remaining = null;
            int draining;
            merge: {
                if (i != null)
                {
                    remaining = j;
                    if (flow != 0)
                    {
                        draining = 1;
                        break merge;
                    }
                    if (remaining != null)
                    {
                        int iFirst = 1;
                        decide: {
                            // An edge into a dummy belongs to a same-layer route, so its place is
                            // judged by the partner v0 at the route's other end. close is 1 when
                            // v0 lies before u.
                            if (this.layerIndex[i.target().index()] < 0)
                            {
                                final Edge iPrime = i.nextInEdge() == null ? i.prevInEdge() : i.nextInEdge();
                                final Node v0 = iPrime.source();
                                // A route joining u and v themselves is skipped and adds nothing.
                                if (v0 == v)
                                {
                                    i = i.nextOutEdge();
                                    if (flow == 0)
                                        continue;
                                }
                                int close = prio[v0.index()] < prio[u.index()] ? 1 : 0;
                                if (this.layerIndex[j.target().index()] < 0)
                                {
                                    final Edge jPrime = j.nextInEdge() == null ? j.prevInEdge() : j.nextInEdge();
                                    final Node v1 = jPrime.source();
                                    if (v1 == u)
                                    {
                                        j = j.nextOutEdge();
                                        if (flow == 0)
                                            continue;
                                    }
                                    // Both edges lead to dummies. When both partners lie on the
                                    // same side of their own nodes, i goes first if its partner is
                                    // later (dy > 0), and ties fall to side codes and counts. When
                                    // they lie on different sides, i goes first exactly when its
                                    // partner is before u.
                                    if ((prio[v1.index()] < prio[v.index()] ? 1 : 0) == close)
                                    {
                                        final int dy = prio[v0.index()] - prio[v1.index()];
                                        if (dy == 0)
                                        {
                                            int iIndex;
                                            final byte side = this.leftSides[iIndex = iPrime.index()];
                                            int jIndex;
                                            final byte sidePrime = this.leftSides[jIndex = jPrime.index()];
                                            // With an unset side on either edge, i stays first. A
                                            // smaller side code on i puts j first. Equal sides
                                            // with two nonzero counts put j first only when i's
                                            // count is smaller.
                                            if (side == -2 || sidePrime == -2)
                                                break decide;
                                            if (side < sidePrime)
                                            {
                                                iFirst = 0;
                                                if (flow == 0)
                                                    break decide;
                                            }
                                            if (side != sidePrime)
                                                break decide;
                                            final int countI = this.horizontalCounts[iIndex];
                                            final int countJ = this.horizontalCounts[jIndex];
                                            if (countI == 0 || countJ == 0 || countI >= countJ)
                                                break decide;
                                            iFirst = 0;
                                            if (flow == 0)
                                                break decide;
                                        }
                                        iFirst = dy > 0 ? 1 : 0;
                                        if (flow == 0)
                                            break decide;
                                    }
                                    iFirst = close;
                                    if (flow == 0)
                                        break decide;
                                }
                                iFirst = close;
                                if (flow == 0)
                                    break decide;
                            }
                            // Only j leads to a dummy: i goes first when j's partner lies at or
                            // after u.
                            if (this.layerIndex[j.target().index()] < 0)
                            {
                                final Node v1 = j.nextInEdge() == null ? j.prevInEdge().source() : j.nextInEdge().source();
                                if (v1 == u)
                                {
                                    j = j.nextOutEdge();
                                    if (flow == 0)
                                        continue;
                                }
                                iFirst = prio[v1.index()] >= prio[u.index()] ? 1 : 0;
                                if (flow == 0)
                                    break decide;
                            }
                            // Plain edges compare by target position. A shared target is settled
                            // by the target-side codes: j goes first when i's code is larger or,
                            // with equal codes, when both counts are nonzero and i's is larger.
                            final int pi = prio[i.target().index()];
                            final int pj = prio[j.target().index()];
                            if (pi == pj)
                            {
                                int iIndex;
                                final byte side = this.rightSides[iIndex = i.index()];
                                int jIndex;
                                final byte sidePrime = this.rightSides[jIndex = j.index()];
                                if (side != -2 && sidePrime != -2)
                                {
                                    if (side > sidePrime)
                                    {
                                        iFirst = 0;
                                        if (flow == 0)
                                            break decide;
                                    }
                                    if (side == sidePrime)
                                    {
                                        final int countI = this.verticalCounts[iIndex];
                                        final int countJ = this.verticalCounts[jIndex];
                                        if (countI != 0 && countJ != 0 && countI > countJ)
                                        {
                                            iFirst = 0;
                                            if (flow != 0)
                                                iFirst = pi < pj ? 1 : 0;
                                        }
                                    }
                                }
                            }
                            else
                                iFirst = pi < pj ? 1 : 0;
                        }
                        // When i goes first it crosses every v edge already passed; otherwise j is
                        // passed and will count against every later u edge.
                        if (iFirst != 0)
                        {
                            crossings += passed;
                            i = i.nextOutEdge();
                            if (flow == 0)
                                continue;
                        }
                        passed++;
                        j = j.nextOutEdge();
                        if (flow == 0)
                            continue;
                    }
                }
                // If no v edge was passed, the remaining u edges cross nothing and the count is
                // final.
                if (passed <= 0)
                    break;
                draining = 0;
            }
            // Remaining edges of u cross all edges of v passed so far.
            while (true)
            {
                if (draining != 0)
                {
                    if (remaining == null)
                        break;
                    result = this.layerIndex[i.target().index()];
                    if (flow != 0)
                        return result;
                    if (result < 0)
                    {
                        // Remaining u edges of a route that ends at v are left out here as well.
                        if ((i.nextInEdge() == null ? i.prevInEdge().source() : i.nextInEdge().source()) != v)
                        {
                            crossings += passed;
                            if (flow != 0)
                                crossings += passed;
                        }
                    }
                    else
                        crossings += passed;
                    i = i.nextOutEdge();
                    if (flow != 0)
                        break;
                    draining = 0;
                }
                else
                {
                    remaining = i;
                    draining = 1;
                }
            }
            break;
        }
        result = crossings;
        return result;
    }

    /**
     * Counts the crossings between the incoming edges of <code>u</code> and
     * <code>v</code> if <code>u</code> is placed before <code>v</code>.
     */
    private int countPortCrossingsTop(final Node u, final Node v, final int[] prio)
    {
        // Mirror of countSideCrossingsRight over in-edges, with sources in place of targets. Dummy
        // partners are found through the dummy's other out-edge. The tie-breaks read rightSides
        // and verticalCounts for the partner edges of dummies, and leftSides and horizontalCounts
        // for plain edges.
        int flow = LayoutConfig.flowState;
        Edge i = u.firstInEdge();
        Edge j = v.firstInEdge();
        int passed = 0;
        int crossings = 0;
        int result;
        while (true)
        {
            Edge remaining = null;
            int draining;
            merge: {
                if (i != null)
                {
                    remaining = j;
                    if (flow != 0)
                    {
                        draining = 1;
                        break merge;
                    }
                    if (remaining != null)
                    {
                        int iFirst = 1;
                        decide: {
                            if (this.layerIndex[i.source().index()] < 0)
                            {
                                final Edge iPrime = i.nextOutEdge() == null ? i.prevOutEdge() : i.nextOutEdge();
                                final Node v0 = iPrime.target();
                                if (v0 == v)
                                {
                                    i = i.nextInEdge();
                                    if (flow == 0)
                                        continue;
                                }
                                int close = prio[v0.index()] < prio[u.index()] ? 1 : 0;
                                if (this.layerIndex[j.source().index()] < 0)
                                {
                                    final Edge jPrime = j.nextOutEdge() == null ? j.prevOutEdge() : j.nextOutEdge();
                                    final Node v1 = jPrime.target();
                                    if (v1 == u)
                                    {
                                        j = j.nextInEdge();
                                        if (flow == 0)
                                            continue;
                                    }
                                    if ((prio[v1.index()] < prio[v.index()] ? 1 : 0) == close)
                                    {
                                        final int dy = prio[v0.index()] - prio[v1.index()];
                                        if (dy == 0)
                                        {
                                            int iIndex;
                                            final byte side = this.rightSides[iIndex = iPrime.index()];
                                            int jIndex;
                                            final byte sidePrime = this.rightSides[jIndex = jPrime.index()];
                                            if (side == -2 || sidePrime == -2)
                                                break decide;
                                            if (side < sidePrime)
                                            {
                                                iFirst = 0;
                                                if (flow == 0)
                                                    break decide;
                                            }
                                            if (side != sidePrime)
                                                break decide;
                                            final int countI = this.verticalCounts[iIndex];
                                            final int countJ = this.verticalCounts[jIndex];
                                            if (countI == 0 || countJ == 0 || countI >= countJ)
                                                break decide;
                                            iFirst = 0;
                                            if (flow == 0)
                                                break decide;
                                        }
                                        iFirst = dy > 0 ? 1 : 0;
                                        if (flow == 0)
                                            break decide;
                                    }
                                    iFirst = close;
                                    if (flow == 0)
                                        break decide;
                                }
                                iFirst = close;
                                if (flow == 0)
                                    break decide;
                            }
                            if (this.layerIndex[j.source().index()] < 0)
                            {
                                final Node v1 = j.nextOutEdge() == null ? j.prevOutEdge().target() : j.nextOutEdge().target();
                                if (v1 == u)
                                {
                                    j = j.nextInEdge();
                                    if (flow == 0)
                                        continue;
                                }
                                iFirst = prio[v1.index()] >= prio[u.index()] ? 1 : 0;
                                if (flow == 0)
                                    break decide;
                            }
                            final int pi = prio[i.source().index()];
                            final int pj = prio[j.source().index()];
                            if (pi == pj)
                            {
                                int iIndex;
                                final byte side = this.leftSides[iIndex = i.index()];
                                int jIndex;
                                final byte sidePrime = this.leftSides[jIndex = j.index()];
                                if (side != -2 && sidePrime != -2)
                                {
                                    if (side > sidePrime)
                                    {
                                        iFirst = 0;
                                        if (flow == 0)
                                            break decide;
                                    }
                                    if (side == sidePrime)
                                    {
                                        final int countI = this.horizontalCounts[iIndex];
                                        final int countJ = this.horizontalCounts[jIndex];
                                        if (countI != 0 && countJ != 0 && countI > countJ)
                                        {
                                            iFirst = 0;
                                            if (flow != 0)
                                                iFirst = pi < pj ? 1 : 0;
                                        }
                                    }
                                }
                            }
                            else
                                iFirst = pi < pj ? 1 : 0;
                        }
                        if (iFirst != 0)
                        {
                            crossings += passed;
                            i = i.nextInEdge();
                            if (flow == 0)
                                continue;
                        }
                        passed++;
                        j = j.nextInEdge();
                        if (flow == 0)
                            continue;
                    }
                }
                if (passed <= 0)
                    break;
                draining = 0;
            }
            // Remaining edges of u cross all edges of v passed so far.
            while (true)
            {
                if (draining != 0)
                {
                    if (remaining == null)
                        break;
                    result = this.layerIndex[i.source().index()];
                    if (flow != 0)
                        return result;
                    if (result < 0)
                    {
                        if ((i.nextOutEdge() == null ? i.prevOutEdge().target() : i.nextOutEdge().target()) != v)
                        {
                            crossings += passed;
                            if (flow != 0)
                                crossings += passed;
                        }
                    }
                    else
                        crossings += passed;
                    i = i.nextInEdge();
                    if (flow != 0)
                        break;
                    draining = 0;
                }
                else
                {
                    remaining = i;
                    draining = 1;
                }
            }
            break;
        }
        result = crossings;
        return result;
    }

    /**
     * Collects the subgraph nodes of every layer and moves them to the front
     * of the graph's node sequence.
     */
    private boolean markSubgraphs(final GraphLayoutBase graph, final Layer layering,
        final AttributeMap subgraphNodes)
    {
        // Splits each layer into subgraph nodes (attribute true) and the rest, calling moveToFirst
        // on every subgraph node. Only layers with at least one subgraph node get entries, and the
        // first and last such layer bound the later sweeps. The result is always true: layout
        // tells the cases apart through fixedCount, which stays zero, with both arrays cleared,
        // when nothing is marked.
        int flow = LayoutConfig.flowState;
        final Node[][] lFixedNodes = new Node[layering.size()][];
        final Node[][] lMovableNodes = new Node[layering.size()][];
        int minFixedNode = Integer.MAX_VALUE;
        int maxFixedNode = 0;
        int numFixedNodes = 0;
        // Scratch lists reused for each layer and cleared at its start.
        final List tmpFixed = new ArrayList<>(120);
        final List tmpMoveable = new ArrayList<>(120);
        int i = 0;
        while (i < layering.size())
        {
            tmpFixed.clear();
            tmpMoveable.clear();
            if (flow != 0)
                return true;
            ChainLink n = layering.getLayer(i).getNodes().firstCell();
            int count;
            while (true)
            {
                if (n != null)
                {
                    final Node node = (Node) n.getInfo();
                    count = subgraphNodes.getBool(node) ? 1 : 0;
                    if (flow != 0)
                        break;
                    if (count != 0)
                    {
                        tmpFixed.add(node);
                        graph.moveToFirst(node);
                        if (flow != 0)
                            tmpMoveable.add(node);
                    }
                    else
                        tmpMoveable.add(node);
                    n = n.succ();
                    if (flow == 0)
                        continue;
                }
                count = tmpFixed.size();
                break;
            }
            if (count > 0)
            {
                // A layer made only of subgraph nodes keeps a null movable entry, which
                // sweepSubgraphLayer treats as nothing to scan.
                if (tmpMoveable.size() > 0)
                    lMovableNodes[i] = (Node[]) tmpMoveable.toArray(new Node[tmpMoveable.size()]);
                if (i < minFixedNode)
                    minFixedNode = i;
                maxFixedNode = i;
                final Node[] fixedNodes = (Node[]) tmpFixed.toArray(new Node[tmpFixed.size()]);
                lFixedNodes[i] = fixedNodes;
                numFixedNodes += fixedNodes.length;
            }
            i++;
            if (flow != 0)
                break;
        }
        if (numFixedNodes > 0)
        {
            this.fixedNodesPerLayer = lFixedNodes;
            this.fixedCount = numFixedNodes;
            this.firstFixedLayer = minFixedNode;
            this.lastFixedLayer = maxFixedNode;
            this.movableNodesPerLayer = lMovableNodes;
            return true;
        }
        this.fixedCount = 0;
        this.fixedNodesPerLayer = (Node[][]) null;
        this.movableNodesPerLayer = (Node[][]) null;
        return true;
    }

    /**
     * A node counts as a subgraph node when its index is below fixedCount; with fixedCount zero,
     * no node does.
     */
    private final boolean isFixed(final Node n)
    {
        return n.index() < this.fixedCount;
    }

    /**
     * True when either end of the edge passes the isFixed index test.
     */
    private final boolean isFixedEdge(final Edge e)
    {
        return e.source().index() < this.fixedCount
            || e.target().index() < this.fixedCount;
    }

    /**
     * Applies this sequence optimization to the layered graph.
     */
    public void layout(final GraphLayoutBase graph, final Layer layering,
        final LayoutContext context, final EdgeListener edgeListener)
    {
        // Runs the whole ordering. Setup copies each layer, records layer and order indices,
        // routes same-layer edges through dummy nodes, allocates the shared arrays and applies
        // constraint or level presorting. The try block builds the edge comparators, computes an
        // initial order, sweeps, then tries randomized restarts within the round and time limits
        // and keeps the best order. The finally block re-imposes constraint or level order,
        // removes the dummies and drops working arrays. Last, the layers are written back to the
        // layering.
        int flow = LayoutConfig.flowState;
        // The listener is dereferenced below without a null check, while the constraint set may be
        // null and is tested before every use.
        this.listener = (OrderingListener) graph.getDataProvider(LayoutConfig.ORDERING_LISTENER_KEY).get(graph);
        this.constraintSet = (ConstraintSet) graph.getDataProvider(LayoutConfig.CONSTRAINT_SET_KEY).get(graph);
        int rounds = this.randomizationRounds;
        // With constraints the randomized rounds are capped at 50, so 250 rounds become 50 while
        // 30 stay 30.
        if (this.constraintSet != null)
            rounds = Math.min(this.randomizationRounds, 50);
        final AttributeMap subgraphAttribute = graph.getDataProvider(LayoutConfig.SUBGRAPH_NODES_KEY);
        boolean startfixed;
        // markSubgraphs always returns true here, so once the attribute exists, a graph with no
        // marked node leaves layout at the next check without any layer being changed.
        if (subgraphAttribute != null)
        {
            startfixed = markSubgraphs(graph, layering, subgraphAttribute);
            if (flow != 0)
                startfixed = false;
        }
        else
            startfixed = false;
        // Nothing to do if subgraph nodes are requested but none exist.
        if (startfixed && this.fixedCount == 0)
            return;
        this.layers = new PointList[layering.size()];
        int maxPorts = 0;
        final List peripheries = new ArrayList<>();
        int dummySize = 0;
        // Counts same-layer edges over all nodes to size the index arrays for the dummy nodes
        // added below. With 10 nodes and 3 same-layer edges, dummySize is 6 and both arrays get 13
        // entries.
        NodeCursor nc = graph.nodes();
        while (true)
        {
            if (nc.ok())
            {
                dummySize += context.getNodeInfo(nc.node()).sameLayerEdgeCount();
                nc.next();
                if (flow != 0)
                    break;
                if (flow == 0)
                    continue;
            }
            // Every same-layer edge is counted at both of its end nodes.
            this.layerIndex = new int[graph.nodeCount() + dummySize / 2];
            this.orderIndex = new int[graph.nodeCount() + dummySize / 2];
            break;
        }
        int i = 0;
        layerLoop: while (true)
        {
            int bound = i;
            PointList mlayer;
            nodeLoop: while (true)
            {
                if (bound < layering.size())
                {
                    // Each layer is copied into a fresh PointList. That list is the working layer
                    // for every sweep and replaces the layer's nodes at the end.
                    this.layers[i] = new PointList();
                    int j = 0;
                    mlayer = layering.getLayer(i).getNodes();
                    if (flow != 0)
                        break;
                    ChainLink n = ((NodeList) mlayer).firstCell();
                    while (n != null)
                    {
                        Node candidate = (Node) n.getInfo();
                        Node u;
                        edgeLoop: while (true)
                        {
                            u = candidate;
                            final NodeInfo ni = context.getNodeInfo(u);
                            // bound is reused here to hold this node's same-layer edge count.
                            bound = ni.sameLayerEdgeCount();
                            if (flow != 0)
                                continue nodeLoop;
                            if (bound <= 0)
                                break;
                            ChainLink ec = ni.firstSameLayerEdge();
                            do
                            {
                                if (ec == null)
                                    break;
                                final Edge e = (Edge) ec.getInfo();
                                final Element el = context.getEdgeInfo(e);
                                candidate = e.source();
                                if (flow != 0)
                                    continue edgeLoop;
                                // Each same-layer edge is routed once, from the node that is its
                                // source.
                                if (candidate == u)
                                {
                                    // Route the same-layer edge through a dummy node.
                                    final Node say = graph.createNode();
                                    peripheries.add(say);
                                    // Locked and unlocked edges get their two segments in opposite
                                    // orientations through the edge listener. In both cases
                                    // maxPorts grows with the target's degree, and it is raised to
                                    // at least 2.
                                    if (el.isLocked())
                                    {
                                        edgeListener.createReversedSegment(say, u, e, false, true);
                                        edgeListener.createSegment(say, e.target(), e, false, true);
                                        maxPorts = Math.max(maxPorts, e.target().inDegree());
                                        if (flow != 0)
                                        {
                                            edgeListener.createSegment(u, say, e, true, false);
                                            edgeListener.createReversedSegment(e.target(), say, e, true, false);
                                            maxPorts = Math.max(maxPorts, e.target().outDegree());
                                        }
                                    }
                                    else
                                    {
                                        edgeListener.createSegment(u, say, e, true, false);
                                        edgeListener.createReversedSegment(e.target(), say, e, true, false);
                                        maxPorts = Math.max(maxPorts, e.target().outDegree());
                                    }
                                    maxPorts = Math.max(2, maxPorts);
                                    // Dummies belong to no layer: orderIndex is -1 and layerIndex
                                    // is -(i + 1), so layer 0 gives -1 and every dummy passes the
                                    // layerIndex < 0 tests.
                                    this.orderIndex[say.index()] = -1;
                                    this.layerIndex[say.index()] = -(i + 1);
                                }
                                ec = ec.succ();
                            } while (flow == 0);
                            break;
                        }
                        // maxPorts ends as the largest in- or out-degree seen, which sizes
                        // sortBuffer for medianPosition.
                        maxPorts = Math.max(maxPorts, Math.max(u.inDegree(), u.outDegree()));
                        this.layers[i].add(u);
                        // orderIndex starts as the node's position in the copied layer, and
                        // layerIndex as its layer.
                        this.orderIndex[u.index()] = j;
                        this.layerIndex[u.index()] = i;
                        j++;
                        n = n.succ();
                        if (flow != 0)
                            break;
                    }
                    i++;
                    if (flow == 0)
                        continue layerLoop;
                }
                // orderedNodes and positions are sized by node capacity so they also cover the
                // dummies; cells get one slot per edge index.
                this.scratchA = new PointList();
                this.scratchB = new PointList();
                this.scratchC = new PointList();
                this.scratchD = new PointList();
                this.orderedNodes = new Node[graph.nodeCapacity()];
                this.positions = new float[graph.nodeCapacity()];
                this.cells = new ChainLink[graph.edgeCount()];
                mlayer = new PointList();
                break;
            }
            final PointList cellSource = mlayer;
            int k = graph.edgeCount() - 1;
            while (true)
            {
                if (k >= 0)
                {
                    // Each edge gets its own cell, created through the throwaway list and popped
                    // off again. countCrossings then moves these cells between its scratch lists.
                    this.cells[k] = cellSource.addFirst(null);
                    cellSource.pop();
                    k--;
                    if (flow != 0)
                        break;
                    if (flow == 0)
                        continue;
                }
                // Two slots beyond the largest degree for medianPosition's buffer. The comparator
                // holds the positions array itself, so every later write to positions is seen by
                // each sort.
                this.sortBuffer = new float[maxPorts + 2];
                this.positionComparator = new PositionComparator(this.positions);
                break;
            }
            constraints: {
                presorted: {
                    // Constraint path: spans and offsets are filled by the constraint set, every
                    // layer is sorted by the constraint comparator, and level handling is skipped.
                    if (this.constraintSet != null)
                    {
                        this.spans = new int[graph.nodeCapacity()];
                        this.offsets = new int[graph.nodeCapacity()];
                        this.constraintSet.prepare(graph, context, true);
                        this.constraintSet.computeSpans(graph, this.offsets, this.spans);
                        this.constraintOrder = this.constraintSet.createComparator(graph, this.layers, this.orderIndex);
                        int l = 0;
                        do
                        {
                            if (l >= this.layers.length)
                                break presorted;
                            sortLayer(this.layers[l], this.orderIndex, this.constraintOrder);
                            l++;
                            if (flow != 0)
                                break constraints;
                        } while (flow == 0);
                    }
                    // Without constraints, levels are read; if any are kept, every layer is sorted
                    // level by level with runOrder.
                    if (initializeLevels(graph, this.layers, context))
                    {
                        this.runOrder = new ComparatorFactory.LevelComparator(this.fixedLevels);
                        int l = 0;
                        do
                        {
                            if (l >= this.layers.length)
                                break;
                            sortLayer(this.layers[l], this.orderIndex, this.runOrder);
                            l++;
                            if (flow != 0)
                                break constraints;
                        } while (flow == 0);
                    }
                }
                // graphAccess is set only here, before the swaps and crossing counts that need it.
                this.graphAccess = graph;
            }
            try
            {
                // Comparators are built from a factory made over freshly allocated side and count
                // arrays. The base copies keep leftOrder and rightOrder for countAllCrossings.
                final ComparatorFactory factory = createComparatorFactory(graph, layering, context, this.orderIndex, this.layerIndex);
                this.leftOrder = factory.createSideOrder(false);
                this.rightOrder = factory.createSideOrder(true);
                this.upperOrder = factory.createPortOrder(true);
                this.lowerOrder = factory.createPortOrder(false);
                this.leftOrderBase = this.leftOrder;
                this.rightOrderBase = this.rightOrder;
                final long start = System.currentTimeMillis();
                // The random source gets a constant seed, so every layout call starts from the
                // same seed.
                final RandomSource random = new RandomSource(666L);
                // The first order uses no randomness; its sweep result becomes the first best.
                computeInitialOrder(graph, this.layers, this.orderIndex, null);
                this.listener.orderChanged(this.layers, this.orderIndex, true);
                final int[] bestOrder = new int[this.orderIndex.length];
                // bestOrder holds every node's order index for the best order found so far.
                int best = optimizeWithSweeps(random);
                copyOrder(this.orderIndex, bestOrder);
                int check;
                search: {
                    // Randomized rounds run only while time remains and crossings are left; a best
                    // of 0 ends them early.
                    if (System.currentTimeMillis() - start < this.maximalDuration && best > 0)
                    {
                        int round = 0;
                        while (round < rounds)
                        {
                            check = best;
                            if (flow != 0)
                                break search;
                            if (check <= 0 || System.currentTimeMillis() - start >= this.maximalDuration)
                                break;
                            SubgraphLayerSequencer self;
                            shuffled: {
                                randomized: {
                                    // Rounds alternate in pairs. When round & 3 is below 2 (rounds
                                    // 0, 1, 4, 5, ...), the round restarts from a depth first
                                    // order with a random start and random edge order. Rounds 2,
                                    // 3, 6, 7, ... shuffle the positions within each layer
                                    // instead.
                                    if ((round & 3) < 2)
                                    {
                                        computeInitialOrder(graph, this.layers, this.orderIndex, random);
                                        if (flow == 0)
                                            break randomized;
                                    }
                                    // Shuffle the positions of the nodes in every layer.
                                    int shuffleLayer = 0;
                                    shuffleLoop: while (true)
                                    {
                                        int probe = shuffleLayer;
                                        probeLoop: while (true)
                                        {
                                            int limit = this.layers.length;
                                            int fixedTotal;
                                            limitLoop: while (true)
                                            {
                                                if (probe < limit)
                                                {
                                                    fixedTotal = this.fixedCount;
                                                    if (flow != 0)
                                                        break;
                                                    shuffleDone: {
                                                        if (fixedTotal == 0)
                                                        {
                                                            sorted: {
                                                                assigned: {
                                                                    // Plain case: the whole positions array is refilled
                                                                    // with random values for each layer, but only this
                                                                    // layer is sorted by them.
                                                                    if (this.fixedLevels == null && this.constraintSet == null)
                                                                    {
                                                                        int s = 0;
                                                                        do
                                                                        {
                                                                            if (s >= this.positions.length)
                                                                                break assigned;
                                                                            this.positions[s] = random.nextFloat();
                                                                            s++;
                                                                            if (flow != 0)
                                                                                break sorted;
                                                                        } while (flow == 0);
                                                                    }
                                                                    // With levels and a draw r, a node of known level L
                                                                    // gets r + 2(L + 1), and a node without level gets r
                                                                    // * 2(maxLevel + 1). For r = 0.5 and maxLevel 2, a
                                                                    // level 1 node gets 4.5 and a free node 3.
                                                                    if (this.fixedLevels != null)
                                                                    {
                                                                        int s = 0;
                                                                        do
                                                                        {
                                                                            if (s >= this.positions.length)
                                                                                break assigned;
                                                                            final int level = this.fixedLevels[s];
                                                                            probe = level;
                                                                            if (flow != 0)
                                                                                continue probeLoop;
                                                                            if (probe < 0)
                                                                            {
                                                                                this.positions[s] = random.nextFloat() * (this.maxLevels[shuffleLayer] + 1)
                                                                                        * 2.0F;
                                                                                if (flow != 0)
                                                                                    this.positions[s] = random.nextFloat() + (level + 1) * 2;
                                                                            }
                                                                            else
                                                                                this.positions[s] = random.nextFloat() + (level + 1) * 2;
                                                                            s++;
                                                                        } while (flow == 0);
                                                                    }
                                                                    // Constraint case: each value is a draw scaled by
                                                                    // the node's span and shifted by its offset.
                                                                    int s = 0;
                                                                    while (s < this.positions.length)
                                                                    {
                                                                        this.positions[s] = random.nextFloat() * this.spans[s]
                                                                                + this.offsets[s];
                                                                        s++;
                                                                        if (flow != 0)
                                                                            break sorted;
                                                                        if (flow != 0)
                                                                            break;
                                                                    }
                                                                }
                                                                sortLayer(this.layers[shuffleLayer], this.orderIndex, this.positionComparator);
                                                            }
                                                            if (flow == 0)
                                                                break shuffleDone;
                                                        }
                                                        // Only the subgraph nodes are shuffled, the others keep their spacing.
                                                        int slot = 0;
                                                        if (this.fixedNodesPerLayer[shuffleLayer] != null && this.fixedNodesPerLayer[shuffleLayer].length > 0)
                                                        {
                                                            // With 4 nodes of which 1 is a subgraph node, step
                                                            // is 1/4. The three others get 0.25, 0.5 and 0.75 in
                                                            // their current order, and the subgraph node's
                                                            // random draw decides where it falls among them.
                                                            final float step = 1.0F / (1 + this.layers[shuffleLayer].size() - this.fixedNodesPerLayer[shuffleLayer].length);
                                                            ChainLink cell = this.layers[shuffleLayer].firstCell();
                                                            while (cell != null)
                                                            {
                                                                final int index = ((Node) cell.getInfo()).index();
                                                                probe = index;
                                                                limit = this.fixedCount;
                                                                if (flow != 0)
                                                                    continue limitLoop;
                                                                float[] values;
                                                                if (probe < limit)
                                                                {
                                                                    this.positions[index] = random.nextFloat();
                                                                    if (flow != 0)
                                                                    {
                                                                        values = this.positions;
                                                                        slot++;
                                                                        values[index] = step * slot;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    values = this.positions;
                                                                    slot++;
                                                                    values[index] = step * slot;
                                                                }
                                                                cell = cell.succ();
                                                                if (flow != 0)
                                                                    break;
                                                            }
                                                            sortLayer(this.layers[shuffleLayer], this.orderIndex, this.positionComparator);
                                                            // Level order is re-imposed after the position sort.
                                                            if (this.fixedLevels != null)
                                                                sortLayer(this.layers[shuffleLayer], this.orderIndex, this.runOrder);
                                                        }
                                                    }
                                                    shuffleLayer++;
                                                    if (flow == 0)
                                                        continue shuffleLoop;
                                                }
                                                fixedTotal = this.fixedCount;
                                                break;
                                            }
                                            // With subgraph nodes and constraints, the constraint
                                            // comparator is rebuilt from the shuffled layers and
                                            // re-applied to the layers holding subgraph nodes.
                                            if (fixedTotal != 0 && this.constraintSet != null)
                                            {
                                                this.constraintOrder = this.constraintSet.createComparator(graph, this.layers, this.orderIndex);
                                                int l = 0;
                                                do
                                                {
                                                    if (l >= this.layers.length)
                                                        break;
                                                    self = this;
                                                    if (flow != 0)
                                                        break shuffled;
                                                    if (self.fixedNodesPerLayer[l] != null && this.fixedNodesPerLayer[l].length > 0)
                                                        sortLayer(this.layers[l], this.orderIndex, this.constraintOrder);
                                                    l++;
                                                } while (flow == 0);
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                }
                                this.listener.orderChanged(this.layers, this.orderIndex, true);
                                self = this;
                            }
                            // Each start is optimized by alternating sweeps. Only a strictly
                            // smaller count replaces the best order, so ties keep the earlier one.
                            final int crossings = self.optimizeWithSweeps(random);
                            if (crossings < best)
                            {
                                copyOrder(this.orderIndex, bestOrder);
                                best = crossings;
                            }
                            round++;
                            if (flow != 0)
                                break;
                        }
                        // The best order over all rounds is written back into orderIndex and the
                        // layer lists.
                        restoreOrder(bestOrder);
                    }
                    check = this.transpositionEnabled ? 1 : 0;
                }
                // Final transposition over the layers with subgraph nodes. It is skipped when
                // transposition is disabled or while the listener is active.
                if (check != 0 && !this.listener.isActive())
                    optimizeAll(this.orderIndex);
            }
            finally
            {
                int index;
                released: {
                    restored: {
                        // This runs even when optimization throws. With constraints, the
                        // constraint order is re-imposed and the set cleaned up; otherwise level
                        // order is re-imposed when runOrder exists.
                        if (this.constraintSet != null)
                        {
                            this.constraintOrder = this.constraintSet.createComparator(graph, this.layers, this.orderIndex);
                            int l = 0;
                            while (true)
                            {
                                if (l < this.layers.length)
                                {
                                    sortLayer(this.layers[l], this.orderIndex, this.constraintOrder);
                                    l++;
                                    if (flow == 0)
                                    {
                                        if (flow == 0)
                                            continue;
                                        this.constraintSet.cleanup(graph, context, false);
                                    }
                                }
                                else
                                    this.constraintSet.cleanup(graph, context, false);
                                if (flow != 0)
                                    break;
                                break restored;
                            }
                        }
                        if (this.runOrder != null)
                        {
                            index = 0;
                            do
                            {
                                if (index >= this.layers.length)
                                    break;
                                sortLayer(this.layers[index], this.orderIndex, this.runOrder);
                                index++;
                                if (flow != 0)
                                    break released;
                            } while (flow == 0);
                        }
                    }
                    index = 0;
                }
                // Remove the dummy nodes again and release the temporary data.
                while (true)
                {
                    // Dummy nodes are removed only after the orders are final, and most working
                    // arrays are dropped so they are not kept between calls.
                    if (index < peripheries.size())
                    {
                        graph.removeNode((Node) peripheries.get(index));
                        index++;
                        if (flow != 0)
                            break;
                        if (flow == 0)
                            continue;
                    }
                    this.graphAccess = null;
                    this.orderIndex = null;
                    this.scratchC = null;
                    this.scratchD = null;
                    this.scratchA = null;
                    this.scratchB = null;
                    this.positions = null;
                    this.cells = null;
                    this.sortBuffer = null;
                    this.orderedNodes = null;
                    this.leftSides = null;
                    this.rightSides = null;
                    break;
                }
                this.positionComparator = null;
                this.horizontalCounts = null;
                this.verticalCounts = null;
                this.leftOrder = null;
                this.rightOrder = null;
                this.upperOrder = null;
                this.lowerOrder = null;
                this.leftOrderBase = null;
                this.rightOrderBase = null;
                this.runOrder = null;
                this.fixedLevels = null;
            }
            // Each working list replaces the node list of its layer in the layering; then the
            // listener is told that ordering is finished.
            if (this.layers != null)
            {
                int l = 0;
                while (l < layering.size())
                {
                    layering.getLayer(l).setNodes(this.layers[l]);
                    l++;
                    if (flow != 0)
                        return;
                    if (flow != 0)
                        break;
                }
                this.listener.finished(layering);
            }
            this.layers = null;
            return;
        }
    }

    /**
     * Reads the level of every node and stores the levels if any node has one.
     */
    boolean initializeLevels(final Graph graph, final PointList[] layers, final LayoutContext context)
    {
        // Gathers level info for the nodes in the layers into an array indexed by node, with -1
        // where a node has none. Levels are kept only when some node has level info and the
        // highest level is above 0; levels that are all 0, for example, return false and clear
        // fixedLevels and maxLevels. maxLevels gets that highest level for every layer, and an
        // active listener is told about the assignment.
        int flow = LayoutConfig.flowState;
        final int[] levels = new int[graph.nodeCount()];
        int count = 0;
        while (true)
        {
            if (count < levels.length)
            {
                levels[count] = -1;
                count++;
                if (flow != 0)
                    break;
                if (flow == 0)
                    continue;
            }
            count = 0;
            break;
        }
        int maxLevel = -1;
        int l = 0;
        while (l < layers.length)
        {
            final PointList layer = layers[l];
            if (flow != 0)
                return false;
            ChainLink cell = layer.firstCell();
            while (true)
            {
                if (cell != null)
                {
                    final Node node = (Node) cell.getInfo();
                    final LevelInfo info = context.getNodeInfo(node).getLevelInfo();
                    if (flow != 0)
                        break;
                    if (info != null)
                    {
                        count++;
                        final int level = info.getLevel();
                        levels[node.index()] = level;
                        maxLevel = Math.max(maxLevel, level);
                    }
                    cell = cell.succ();
                    if (flow == 0)
                        continue;
                }
                l++;
                break;
            }
            if (flow != 0)
                break;
        }
        if (count > 0 && maxLevel > 0)
        {
            this.fixedLevels = levels;
            this.maxLevels = new int[layers.length];
            int m = 0;
            while (m < this.maxLevels.length)
            {
                this.maxLevels[m] = maxLevel;
                m++;
                if (flow != 0)
                    return true;
                if (flow != 0)
                    break;
            }
            if (this.listener != null && this.listener.isActive())
                this.listener.levelsAssigned(layers, levels, this.maxLevels);
            return true;
        }
        this.fixedLevels = null;
        this.maxLevels = null;
        return false;
    }

    /**
     * Computes an initial order of the nodes in every layer by a depth first
     * search, starting at a random node if <code>random</code> is given.
     */
    void computeInitialOrder(final Graph graph, final PointList[] layers, final int[] order, final RandomSource random)
    {
        // Builds a starting order. Each layer node's cell and layer number are recorded, the layer
        // stored plus one so that 0 marks nodes outside the layers. With a RandomSource, a random
        // start is picked, positions and edge lists are randomized and order is zeroed. Edges are
        // then sorted by side codes, and an undirected depth first search over all nodes moves
        // each visited subgraph node to the end of its layer. Last, layers are sorted by the
        // constraint or level comparator, or else order indices are refreshed from the list
        // positions.
        int flow = LayoutConfig.flowState;
        Node start = null;
        final ChainLink[] nodeCells = new ChainLink[graph.nodeCount()];
        final int[] nodeLayers = new int[graph.nodeCount()];
        int l = 0;
        while (true)
        {
            if (l < layers.length)
            {
                final PointList layer = layers[l];
                if (flow != 0)
                    break;
                // Without randomness, the first layer's first node is the start.
                if (start == null)
                    start = (Node) layer.first();
                ChainLink cell = layer.firstCell();
                while (true)
                {
                    if (cell != null)
                    {
                        final Node node = (Node) cell.getInfo();
                        nodeCells[node.index()] = cell;
                        nodeLayers[node.index()] = l + 1;
                        cell = cell.succ();
                        if (flow != 0)
                            break;
                        if (flow == 0)
                            continue;
                    }
                    l++;
                    break;
                }
                if (flow == 0)
                    continue;
            }
            if (random != null)
            {
                // skip counts down along the node cursor: with a draw of 3, the fourth node
                // becomes the start.
                int skip = random.nextInt(graph.nodeCount());
                final NodeCursor cursor = graph.nodes();
                while (true)
                {
                    pick: {
                        if (cursor.ok())
                        {
                            final Node node = cursor.node();
                            if (flow != 0)
                                break;
                            if (skip == 0)
                            {
                                start = node;
                                if (flow == 0)
                                    break pick;
                            }
                            cursor.next();
                            skip--;
                            if (flow == 0)
                                continue;
                        }
                    }
                    randomizePositions(graph, random);
                    break;
                }
                Arrays.fill(order, 0);
            }
            // In-edges are sorted by their rightSides code and out-edges by their leftSides code.
            graph.sortEdges(new ComparatorFactory.SideComparator(this.rightSides), new ComparatorFactory.SideComparator(this.leftSides));
            break;
        }
        final DepthFirstSearch search = new DepthFirstSearch() {
            protected void preVisit(final Node node, final int number)
            {
                final ChainLink cell = nodeCells[node.index()];
                final int layerNumber = nodeLayers[node.index()] - 1;
                if (layerNumber >= 0)
                {
                    final PointList layer = layers[layerNumber];
                    // Only subgraph nodes are moved, each to the end of its layer, so their
                    // relative order follows the visiting order.
                    if (isFixed(node))
                    {
                        layer.removeCell(cell);
                        layer.addLastCell(cell);
                    }
                }
            }
        };
        // Undirected and visit-all, so every connected component is reached, beginning at start.
        search.setDirected(false);
        search.setVisitAll(true);
        search.start(graph, start);
        // sortLayer rewrites the order entry of every node it sorts, so returning early skips only
        // a refresh that would change nothing.
        if (this.constraintSet != null)
        {
            this.constraintOrder = this.constraintSet.createComparator(graph, layers, order);
            int i = 0;
            do
            {
                if (i >= layers.length)
                    return;
                sortLayer(layers[i], order, this.constraintOrder);
                i++;
            } while (flow == 0);
        }
        if (this.runOrder != null)
        {
            int i = 0;
            do
            {
                if (i >= layers.length)
                    return;
                sortLayer(layers[i], order, this.runOrder);
                i++;
            } while (flow == 0);
        }
        int i = 0;
        while (i < layers.length)
        {
            updateOrderIndices(layers[i], order);
            i++;
            if (flow != 0)
                break;
        }
    }

    /**
     * Repeats alternating sweeps until no further improvement is found and
     * returns the smallest number of crossings.
     */
    private int optimizeWithSweeps(final RandomSource random)
    {
        // Sweeps in alternating directions from a random first direction, saving the order
        // whenever the count drops. It stops at 0 crossings, at the second sweep worse than the
        // best, or at the sixth sweep that only equals it; neither counter is ever reset. Example:
        // counts 10, 8, 8, 9, 9 give best 8, one equal and two worse results. Since the last count
        // 9 exceeds 8, the saved order is restored before 8 is returned.
        int flow = LayoutConfig.flowState;
        // AbortHandler.check runs once at the start of every optimization.
        AbortHandler.check();
        int improved = 0;
        int best = Integer.MAX_VALUE;
        int current = Integer.MAX_VALUE;
        // A local best copy, separate from the caller's bestOrder, so this call can return to its
        // own best.
        final int[] bestOrder = new int[this.orderIndex.length];
        boolean downward = random.nextBoolean();
        int stale = 0;
        int worse = 0;
        int left;
        int right;
        while (true)
        {
            if (worse < 2)
            {
                left = stale;
                right = 6;
                if (flow != 0)
                    break;
                if (left < right && best > 0)
                {
                    current = sweep(downward);
                    compared: {
                        if (current < best)
                        {
                            best = current;
                            improved = 1;
                            copyOrder(this.orderIndex, bestOrder);
                            if (flow == 0)
                                break compared;
                        }
                        if (current > best)
                        {
                            worse++;
                            if (flow != 0)
                                stale++;
                        }
                        else
                            stale++;
                    }
                    downward = !downward;
                    if (flow == 0)
                        continue;
                }
            }
            if (improved == 0)
                return best;
            left = current;
            right = best;
            break;
        }
        if (left > right)
            restoreOrder(bestOrder);
        return best;
    }

    /**
     * Sorts the in-edges and out-edges of every node in the layer with the given comparators; a
     * null comparator leaves that side as it is.
     */
    private void applyNodeComparators(final PointList layer, final Comparator inOrder, final Comparator outOrder)
    {
        int flow = LayoutConfig.flowState;
        if (inOrder != null || outOrder != null)
        {
            ChainLink cell = layer.firstCell();
            do
            {
                if (cell == null)
                    return;
                final Node node = (Node) cell.getInfo();
                if (inOrder != null)
                    node.sortInEdges(inOrder);
                if (outOrder != null)
                    node.sortOutEdges(outOrder);
                cell = cell.succ();
            } while (flow == 0);
        }
    }

    /**
     * Sorts every edge list in the graph in one Graph.sortEdges call, skipped when both
     * comparators are null.
     */
    private void applyGraphComparators(final Graph graph, final Comparator inOrder, final Comparator outOrder)
    {
        if (inOrder != null || outOrder != null)
            graph.sortEdges(inOrder, outOrder);
    }

    /**
     * Performs one sweep over all layers and returns the resulting number of
     * crossings.
     */
    private int sweep(final boolean downward)
    {
        // One pass in one direction, then transposition and a full count. With subgraph nodes,
        // only layers between firstFixedLayer and lastFixedLayer that hold them are placed by
        // sweepSubgraphLayer. Downward starts at max(1, first) and uses the layer above; upward
        // starts at min(last, layers - 1) - 1 and uses the layer below. For 5 layers with subgraph
        // nodes in layers 0 to 3, downward visits 1, 2, 3 and upward 2, 1, 0. Otherwise sweepDown
        // handles layers 1 to the last, or sweepUp the second last down to 0.
        int flow = LayoutConfig.flowState;
        SubgraphLayerSequencer self;
        done: {
            sweeps: {
                if (this.fixedCount > 0)
                {
                    if (downward)
                    {
                        // The listener is told the index of the reference layer just before the
                        // first layer placed.
                        this.listener.sweepStarted(Math.max(1, this.firstFixedLayer) - 1);
                        int l = Math.max(1, this.firstFixedLayer);
                        do
                        {
                            if (l > this.lastFixedLayer)
                                break sweeps;
                            self = this;
                            if (flow != 0)
                                break done;
                            if (self.fixedNodesPerLayer[l] != null)
                                sweepSubgraphLayer(true, false, l, this.layers[l], this.layers[l - 1], null, this.positions, this.orderIndex);
                            l++;
                        } while (flow == 0);
                    }
                    this.listener.sweepStarted(Math.min(this.layers.length - 1, this.lastFixedLayer));
                    int l = Math.min(this.layers.length - 1, this.lastFixedLayer) - 1;
                    do
                    {
                        if (l < this.firstFixedLayer)
                            break sweeps;
                        self = this;
                        if (flow != 0)
                            break done;
                        if (self.fixedNodesPerLayer[l] != null)
                            sweepSubgraphLayer(false, true, l, this.layers[l], null, this.layers[l + 1], this.positions, this.orderIndex);
                        l--;
                    } while (flow == 0);
                }
                if (downward)
                {
                    this.listener.sweepStarted(0);
                    int l = 1;
                    do
                    {
                        if (l >= this.layers.length)
                            break sweeps;
                        sweepDown(this.layers, l, this.orderIndex);
                        l++;
                        if (flow != 0)
                            return countAllCrossings();
                    } while (flow == 0);
                }
                this.listener.sweepStarted(this.layers.length - 1);
                int l = this.layers.length - 2;
                while (l >= 0)
                {
                    sweepUp(this.layers, l, this.orderIndex);
                    l--;
                    if (flow != 0)
                        return countAllCrossings();
                    if (flow != 0)
                        break;
                }
            }
            self = this;
        }
        // Transposition follows each sweep unless it is disabled or the listener is active, and
        // crossings are counted last so the result reflects the transposed order.
        if (self.transpositionEnabled && !this.listener.isActive())
            optimizeAll(this.orderIndex);
        return countAllCrossings();
    }

    /**
     * Positions the subgraph nodes of a layer among its other nodes, using the
     * upper and/or lower neighbouring layer.
     */
    private void sweepSubgraphLayer(final boolean useUpper, final boolean useLower, final int layerNumber,
            final PointList layer, final PointList upper, final PointList lower, final float[] values, final int[] order)
    {
        // Places the subgraph nodes of one layer among its other nodes, which keep their relative
        // order. Every node first gets a spaced slot, so a subgraph node can be tried in the even
        // gap just before or just after each other node. Each subgraph node gets a target from its
        // neighbours in the upper and/or lower layer. The movable nodes are then scanned, summing
        // how crossings change as the node moves past each one; the best gap wins, with ties going
        // to the gap nearest the target. Finally values are rescaled, the layer is sorted and
        // transposed.
        int flow = LayoutConfig.flowState;
        final int size = layer.size();
        final int scale = size * 2;
        float maxValue = 1.0F;
        int slot = 0;
        ChainLink cell = layer.firstCell();
        int check;
        while (true)
        {
            if (cell != null)
            {
                final Node node = (Node) cell.getInfo();
                order[node.index()] = slot + 1;
                // Nodes get order 1, 3, 5, ... and value 0, 2, 4, ... in list order.
                values[node.index()] = slot;
                final float value = values[node.index()];
                // maxValue tracks the largest value, used later to normalise values into
                // constraint spans.
                check = maxValue < value ? -1 : maxValue == value ? 0 : 1;
                if (flow != 0)
                    break;
                if (check < 0)
                    maxValue = values[node.index()];
                cell = cell.succ();
                slot += 2;
                if (flow == 0)
                    continue;
            }
            check = useLower ? 1 : 0;
            break;
        }
        // Edge lists of this layer are sorted before positions are read: out-edges by upperOrder
        // when the lower layer is used, and in-edges by lowerOrder when the upper layer is used.
        if (check != 0)
            applyNodeComparators(layer, null, this.upperOrder);
        if (useUpper)
            applyNodeComparators(layer, this.lowerOrder, null);
        final Node[] fixedNodes = this.fixedNodesPerLayer[layerNumber];
        final Node[] movableNodes = this.movableNodesPerLayer[layerNumber];
        final int upperSize = useUpper ? upper.size() : 0;
        final int lowerSize = useLower ? lower.size() : 0;
        int k = 0;
        while (true)
        {
            notify: {
                int active;
                scaled: {
                    ConstraintSet constraints;
                    positioned: {
                        if (k < fixedNodes.length)
                        {
                            final Node node = fixedNodes[k];
                            final int index = node.index();
                            int degree = 0;
                            float sum = 0.0F;
                            active = useUpper ? 1 : 0;
                            if (flow != 0)
                                break scaled;
                            if (active != 0)
                            {
                                Edge e = node.firstInEdge();
                                while (true)
                                {
                                    if (e != null)
                                    {
                                        sum += edgePosition(true, e, size, scale, this.orderIndex);
                                        e = e.nextInEdge();
                                        degree++;
                                        if (flow != 0)
                                            break;
                                        if (flow == 0)
                                            continue;
                                    }
                                    // In-edge positions are normalised by the upper layer's size;
                                    // the total is later scaled by the doubled slot range and
                                    // averaged over the degree. Example: a layer of 3 nodes (scale
                                    // 6), an upper layer of 4, and two in-edges from positions 1
                                    // and 3 with unset sides give sum 4 / 4 = 1. The target is
                                    // then 1 * 6 / 2 = 3, plus order / 200.
                                    sum /= (float) upperSize;
                                    break;
                                }
                            }
                            if (useLower)
                            {
                                float lowerSum = 0.0F;
                                Edge e = node.firstOutEdge();
                                while (true)
                                {
                                    if (e != null)
                                    {
                                        lowerSum += edgePosition(false, e, size, scale, this.orderIndex);
                                        e = e.nextOutEdge();
                                        degree++;
                                        if (flow != 0)
                                            break;
                                        if (flow == 0)
                                            continue;
                                    }
                                    sum += lowerSum / lowerSize;
                                    break;
                                }
                            }
                            float target;
                            // A node without edges keeps its current order index as its target.
                            if (degree == 0)
                            {
                                target = this.orderIndex[index];
                                if (flow != 0)
                                    target = sum * scale / degree + this.orderIndex[index] / 200.0F;
                            }
                            else
                                target = sum * scale / degree + this.orderIndex[index] / 200.0F;
                            int crossings = 0;
                            int bestCrossings = crossings;
                            // The scan starts with the node before every movable node (bestSlot
                            // -1) and a relative crossing change of 0.
                            int bestSlot = -1;
                            assigned: {
                                if (movableNodes != null && movableNodes.length > 0)
                                {
                                    int m = 0;
                                    while (true)
                                    {
                                        scanned: {
                                            if (m < movableNodes.length)
                                            {
                                                final Node other = movableNodes[m];
                                                constraints = this.constraintSet;
                                                if (flow != 0)
                                                    break positioned;
                                                candidates: {
                                                    if (constraints != null)
                                                    {
                                                        // A movable node that must come before this one
                                                        // forces the slot right after it and resets the
                                                        // reference count there. A node this one must
                                                        // precede ends the scan.
                                                        if (this.constraintSet.isOrdered(node.graph(), other, node))
                                                        {
                                                            bestCrossings = crossings;
                                                            bestSlot = this.orderIndex[other.index()] + 1;
                                                            if (flow == 0)
                                                                break candidates;
                                                        }
                                                        if (this.constraintSet.isOrdered(node.graph(), node, other))
                                                            break scanned;
                                                    }
                                                    else if (this.fixedLevels != null && this.fixedLevels[index] >= 0 && this.fixedLevels[other.index()] >= 0)
                                                    {
                                                        // Levels act the same way: a smaller level on this
                                                        // node than on the other forces the slot after the
                                                        // other, while a larger level ends the scan.
                                                        if (this.fixedLevels[index] > this.fixedLevels[other.index()])
                                                        {
                                                            bestCrossings = crossings;
                                                            bestSlot = this.orderIndex[other.index()] + 1;
                                                            if (flow == 0)
                                                                break candidates;
                                                        }
                                                        if (this.fixedLevels[index] < this.fixedLevels[other.index()])
                                                            break scanned;
                                                    }
                                                    // Compare the crossings just before and just after the other node.
                                                    final int candidate = this.orderIndex[other.index()] - 1;
                                                    int delta = 0;
                                                    if (useUpper)
                                                    {
                                                        // order[index] is set to the gap before other, edges
                                                        // are re-linked, and the crossings with this node
                                                        // first are subtracted. Then the gap after (+2) is
                                                        // set and the crossings with other first are added,
                                                        // so delta is the change from moving the node past
                                                        // other.
                                                        order[index] = candidate;
                                                        reorderNodeEdges(node, this.lowerOrder, null, true);
                                                        final int partial = delta - countPortCrossingsTop(node, other, this.orderIndex);
                                                        order[index] += 2;
                                                        reorderNodeEdges(node, this.lowerOrder, null, true);
                                                        delta = partial + countPortCrossingsTop(other, node, this.orderIndex);
                                                    }
                                                    if (useLower)
                                                    {
                                                        order[index] = candidate;
                                                        reorderNodeEdges(node, null, this.upperOrder, true);
                                                        final int partial = delta - countSideCrossingsRight(node, other, this.orderIndex);
                                                        order[index] += 2;
                                                        reorderNodeEdges(node, null, this.upperOrder, true);
                                                        delta = partial + countSideCrossingsRight(other, node, this.orderIndex);
                                                    }
                                                    // crossings is the running change from the first gap
                                                    // to the gap after the current movable node.
                                                    // Example: deltas -1, +2, -2 over movable nodes at
                                                    // orders 1, 3, 5 give -1, 1, -1. Slot 2 is taken
                                                    // first, and the later tie at slot 6 wins only if it
                                                    // is nearer the target.
                                                    crossings += delta;
                                                    if (crossings < bestCrossings)
                                                    {
                                                        bestSlot = candidate + 2;
                                                        bestCrossings = crossings;
                                                        if (flow == 0)
                                                            break candidates;
                                                    }
                                                    if (crossings == bestCrossings && Math.abs(candidate + 2 - target) < Math.abs(bestSlot - target))
                                                        bestSlot = candidate + 2;
                                                }
                                                m++;
                                                if (flow == 0)
                                                    continue;
                                            }
                                        }
                                        // The slot plus a fraction of the target keeps subgraph
                                        // nodes that share a gap ordered by their targets.
                                        values[index] = bestSlot + target / scale;
                                        if (flow != 0)
                                            break;
                                        break assigned;
                                    }
                                }
                                // With no movable nodes in the layer, the target itself becomes
                                // the value.
                                values[index] = target;
                            }
                            if (maxValue < values[index])
                                maxValue = values[index];
                            k++;
                            if (flow == 0)
                                continue;
                        }
                        constraints = this.constraintSet;
                    }
                    if (constraints != null)
                    {
                        ChainLink c = layer.firstCell();
                        while (c != null)
                        {
                            final int index = ((Node) c.getInfo()).index();
                            // Constraint case: values are normalised by the largest value and
                            // mapped into each node's span, starting from its offset.
                            values[index] = values[index] / maxValue * this.spans[index] + this.offsets[index];
                            c = c.succ();
                            if (flow != 0)
                                break notify;
                        }
                    }
                    else if (this.fixedLevels != null)
                    {
                        // Level case: a known level L adds (L + 1) * band, with band = 3 * layer
                        // size, while a node without level is scaled across (maxLevel + 1) bands.
                        // With 4 nodes (band 12), a level 0 node at 3 moves to 15.
                        final float band = layer.size() * 3;
                        ChainLink c = layer.firstCell();
                        do
                        {
                            if (c == null)
                                break;
                            final int index = ((Node) c.getInfo()).index();
                            final int level = this.fixedLevels[index];
                            active = level;
                            if (flow != 0)
                                break scaled;
                            leveled: {
                                if (active >= 0)
                                {
                                    values[index] += (level + 1) * band;
                                    if (flow == 0)
                                        break leveled;
                                }
                                values[index] = values[index] / (scale + 1) * (this.maxLevels[layerNumber] + 1) * band;
                            }
                            c = c.succ();
                        } while (flow == 0);
                    }
                    // An active listener receives the positions, and then the layer is not sorted
                    // here; otherwise it is sorted by position.
                    active = this.listener.isActive() ? 1 : 0;
                }
                if (active != 0)
                {
                    this.listener.positionsComputed(layer, layerNumber, this.positions, this.orderIndex, true);
                    if (flow == 0)
                        break;
                }
            }
            sortLayer(layer, this.orderIndex, this.positionComparator);
            break;
        }
        // The following transposition counts in-edges when the upper layer is the reference and
        // out-edges when the lower layer is.
        if (this.transpositionEnabled && !this.listener.isActive())
        {
            if (useUpper)
                sweepLayer(layerNumber, layer, true, false, this.orderIndex);
            if (useLower)
                sweepLayer(layerNumber, layer, false, true, this.orderIndex);
        }
    }

    /**
     * Positions the nodes of a layer according to the layer above it.
     */
    void sweepDown(final PointList[] layers, final int layerNumber, final int[] order)
    {
        // Gives each node of the layer a position from its in-edges into the layer above, by
        // barycenter or median. It adds order / (upperSize * 200), so equal positions keep the
        // current order; with upperSize 5, order 3 adds 0.003. Level or constraint scaling
        // follows, and the layer is sorted unless the listener is active. Transposition then
        // counts in-edges only.
        int flow = LayoutConfig.flowState;
        final PointList upper = layers[layerNumber - 1];
        final PointList layer = layers[layerNumber];
        final int upperSize = upper.size();
        final int size = layer.size();
        float maxValue = 1.0F;
        ChainLink cell = layer.firstCell();
        while (true)
        {
            notify: {
                int check;
                computed: {
                    if (cell != null)
                    {
                        final Node node = (Node) cell.getInfo();
                        final int index = node.index();
                        check = this.weightHeuristic;
                        if (flow != 0)
                            break computed;
                        switch (check)
                        {
                        case 0:
                            // weightHeuristic 0 selects barycenter and 1 selects median;
                            // setWeightHeuristic admits no other value.
                            this.positions[index] = barycenterPosition(node, size, false, upperSize, order);
                            if (flow != 0)
                                this.positions[index] = medianPosition(node, size, false, upperSize, order);
                            break;
                        case 1:
                            this.positions[index] = medianPosition(node, size, false, upperSize, order);
                            break;
                        default:
                            break;
                        }
                        this.positions[index] += (float) order[index] / (upperSize * 200);
                        // A known level L adds (L + 1) * 2(upperSize + 1), giving each level its
                        // own band; with upperSize 4, level 0 adds 10 and level 1 adds 20. A node
                        // without a level is stretched by 2(maxLevel + 1) instead.
                        if (this.fixedLevels != null)
                        {
                            final int level = this.fixedLevels[index];
                            if (level < 0)
                            {
                                this.positions[index] = 2.0F * this.positions[index] * (this.maxLevels[layerNumber] + 1);
                                if (flow != 0)
                                    this.positions[index] += (float) ((level + 1) * ((upperSize + 1) * 2));
                            }
                            else
                                this.positions[index] += (float) ((level + 1) * ((upperSize + 1) * 2));
                        }
                        if (maxValue < this.positions[index])
                            maxValue = this.positions[index];
                        cell = cell.succ();
                        if (flow == 0)
                            continue;
                    }
                    if (this.constraintSet != null)
                    {
                        ChainLink c = layer.firstCell();
                        do
                        {
                            if (c == null)
                                break;
                            final int index = ((Node) c.getInfo()).index();
                            // Constraint case: positions are normalised by the largest one and
                            // mapped into the node's span.
                            this.positions[index] = this.positions[index] / maxValue * this.spans[index] + this.offsets[index];
                            c = c.succ();
                            if (flow != 0)
                                break notify;
                        } while (flow == 0);
                    }
                    check = this.listener.isActive() ? 1 : 0;
                }
                if (check != 0)
                {
                    this.listener.positionsComputed(layer, layerNumber, this.positions, order, true);
                    if (flow == 0)
                        break;
                }
            }
            sortLayer(layer, order, this.positionComparator);
            break;
        }
        if (this.transpositionEnabled && !this.listener.isActive())
        {
            // The in-edges here are sorted first because the in-edge merge in
            // countPortCrossingsTop walks them in list order. Afterwards the upper layer's
            // out-edges are sorted by rightOrder.
            applyNodeComparators(layer, this.lowerOrder, null);
            sweepLayer(layerNumber, layer, true, false, order);
            applyNodeComparators(upper, null, this.rightOrder);
        }
    }

    /**
     * Positions the nodes of a layer according to the layer below it.
     */
    void sweepUp(final PointList[] layers, final int layerNumber, final int[] order)
    {
        // Mirror of sweepDown using out-edges into the layer below and lowerSize. The listener is
        // told false for the direction. After transposition, this layer's out-edges and the lower
        // layer's in-edges are re-sorted by rightOrder and leftOrder.
        int flow = LayoutConfig.flowState;
        final PointList lower = layers[layerNumber + 1];
        final PointList layer = layers[layerNumber];
        final int lowerSize = lower.size();
        final int size = layer.size();
        float maxValue = 1.0F;
        ChainLink cell = layer.firstCell();
        while (true)
        {
            notify: {
                int check;
                computed: {
                    if (cell != null)
                    {
                        final Node node = (Node) cell.getInfo();
                        final int index = node.index();
                        check = this.weightHeuristic;
                        if (flow != 0)
                            break computed;
                        switch (check)
                        {
                        case 0:
                            // barycenterPosition and medianPosition get downward = true here,
                            // which makes them read out-edges.
                            this.positions[index] = barycenterPosition(node, size, true, lowerSize, order);
                            if (flow != 0)
                                this.positions[index] = medianPosition(node, size, true, lowerSize, order);
                            break;
                        case 1:
                            this.positions[index] = medianPosition(node, size, true, lowerSize, order);
                            break;
                        default:
                            break;
                        }
                        this.positions[index] += (float) order[index] / (lowerSize * 200);
                        if (this.fixedLevels != null)
                        {
                            final int level = this.fixedLevels[index];
                            if (level < 0)
                            {
                                this.positions[index] = 2.0F * this.positions[index] * (this.maxLevels[layerNumber] + 1);
                                if (flow != 0)
                                    this.positions[index] += (float) ((level + 1) * ((lowerSize + 1) * 2));
                            }
                            else
                                this.positions[index] += (float) ((level + 1) * ((lowerSize + 1) * 2));
                        }
                        if (maxValue < this.positions[index])
                            maxValue = this.positions[index];
                        cell = cell.succ();
                        if (flow == 0)
                            continue;
                    }
                    if (this.constraintSet != null)
                    {
                        ChainLink c = layer.firstCell();
                        do
                        {
                            if (c == null)
                                break;
                            final int index = ((Node) c.getInfo()).index();
                            this.positions[index] = this.positions[index] / maxValue * this.spans[index] + this.offsets[index];
                            c = c.succ();
                            if (flow != 0)
                                break notify;
                        } while (flow == 0);
                    }
                    check = this.listener.isActive() ? 1 : 0;
                }
                if (check != 0)
                {
                    this.listener.positionsComputed(layer, layerNumber, this.positions, order, false);
                    if (flow == 0)
                        break;
                }
            }
            sortLayer(layer, order, this.positionComparator);
            break;
        }
        if (this.transpositionEnabled && !this.listener.isActive())
        {
            applyNodeComparators(layer, null, this.rightOrder);
            sweepLayer(layerNumber, layer, false, true, order);
            applyNodeComparators(lower, this.leftOrder, null);
        }
    }

    /**
     * Returns the position of the opposite end of an edge, shifted slightly
     * by the side and port count of the edge.
     */
    private float edgePosition(final boolean incoming, final Edge edge, final int layerSize, final int otherSize, final int[] order)
    {
        // Returns the position of an edge's far end on the other layer's scale. A plain neighbour
        // gives its order index, moved by 0.3 for side -1 or 1 and by 0.01 per port count. A dummy
        // neighbour stands for a same-layer partner, whose order is mapped from this layer's range
        // onto the other: with layerSize 5 and otherSize 9, a partner at order 2 gives 8 * 2 / 4 =
        // 4. For a dummy the side shift points the opposite way to the plain case.
        int flow = LayoutConfig.flowState;
        float position;
        if (incoming)
        {
            final int index = edge.source().index();
            if (this.layerIndex[index] < 0)
            {
                final Edge sibling = edge.nextOutEdge() == null ? edge.prevOutEdge() : edge.nextOutEdge();
                position = (float) ((otherSize - 1) * order[sibling.target().index()]) / (layerSize - 1);
                // Without a side array the bare mapped position is returned.
                if (this.rightSides == null)
                    return position;
                int siblingIndex;
                switch (this.rightSides[siblingIndex = sibling.index()])
                {
                case -1:
                    position += 0.3F;
                    break;
                case 1:
                    position -= 0.3F;
                    if (flow != 0)
                        position += 0.3F;
                    break;
                default:
                    break;
                }
                position -= this.verticalCounts[siblingIndex] * 0.01F;
                if (flow == 0)
                    return position;
            }
            position = order[index];
            if (this.leftSides == null)
                return position;
            int edgeIndex;
            switch (this.leftSides[edgeIndex = edge.index()])
            {
            case -1:
                position -= 0.3F;
                break;
            case 1:
                position += 0.3F;
                if (flow != 0)
                    position -= 0.3F;
                break;
            default:
                break;
            }
            position += this.horizontalCounts[edgeIndex] * 0.01F;
            if (flow == 0)
                return position;
        }
        final int index = edge.target().index();
        if (this.layerIndex[index] < 0)
        {
            final Edge sibling = edge.nextInEdge() == null ? edge.prevInEdge() : edge.nextInEdge();
            position = (float) ((otherSize - 1) * order[sibling.source().index()]) / (layerSize - 1);
            if (this.leftSides == null)
                return position;
            int siblingIndex;
            switch (this.leftSides[siblingIndex = sibling.index()])
            {
            case -1:
                position += 0.3F;
                break;
            case 1:
                position -= 0.3F;
                if (flow != 0)
                    position += 0.3F;
                break;
            default:
                break;
            }
            position -= this.horizontalCounts[siblingIndex] * 0.01F;
            if (flow == 0)
                return position;
        }
        position = order[index];
        if (this.rightSides != null)
        {
            int edgeIndex;
            switch (this.rightSides[edgeIndex = edge.index()])
            {
            case -1:
                position -= 0.3F;
                break;
            case 1:
                position += 0.3F;
                if (flow != 0)
                    position -= 0.3F;
                break;
            default:
                break;
            }
            position += this.verticalCounts[edgeIndex] * 0.01F;
        }
        return position;
    }

    /**
     * Returns the (weighted) median of the positions of the adjacent nodes.
     */
    private float medianPosition(final Node node, final int layerSize, final boolean downward, final int otherSize, final int[] order)
    {
        // Collects the far-end positions of out-edges (downward) or in-edges into sortBuffer and
        // returns their median. An odd count returns the middle value and two values return their
        // mean. Larger even counts weight the two middle values by the spread of the opposite
        // half, pulling toward the tighter side: for 0, 1, 4, 10, left spread 1 and right spread 6
        // give (1 * 6 + 4 * 1) / 7 ≈ 1.43.
        int flow = LayoutConfig.flowState;
        int count = 0;
        sorted: {
            collected: {
                if (downward)
                {
                    Edge e = node.firstOutEdge();
                    do
                    {
                        if (e == null)
                            break collected;
                        this.sortBuffer[count] = edgePosition(false, e, layerSize, otherSize, order);
                        e = e.nextOutEdge();
                        count++;
                        if (flow != 0)
                            break sorted;
                    } while (flow == 0);
                }
                Edge e = node.firstInEdge();
                while (e != null)
                {
                    this.sortBuffer[count] = edgePosition(true, e, layerSize, otherSize, order);
                    e = e.nextInEdge();
                    count++;
                    if (flow != 0)
                        break sorted;
                    if (flow != 0)
                        break;
                }
            }
            // A node without edges in that direction keeps its place. The first node goes before
            // everything (-1), the last after everything (otherSize), and others scale
            // proportionally: order 2 of 5 with otherSize 9 gives 4.
            if (count == 0)
            {
                final int position = order[node.index()];
                if (position == 0)
                    return -1.0F;
                if (position >= layerSize - 1)
                    return otherSize;
                return (float) ((otherSize - 1) * order[node.index()]) / (layerSize - 1);
            }
            Arrays.sort(this.sortBuffer, 0, count);
        }
        final int middle = count >> 1;
        if (count % 2 == 1)
            return this.sortBuffer[middle];
        if (count == 2)
            return (this.sortBuffer[0] + this.sortBuffer[1]) * 0.5F;
        final float left = this.sortBuffer[middle - 1] - this.sortBuffer[0];
        final float right = this.sortBuffer[count - 1] - this.sortBuffer[middle];
        // If neither half has any spread, the two middle values are averaged, which avoids
        // dividing by zero.
        if (left == 0.0F && right == 0.0F)
            return (this.sortBuffer[middle - 1] + this.sortBuffer[middle]) * 0.5F;
        return (this.sortBuffer[middle - 1] * right + this.sortBuffer[middle] * left) / (left + right);
    }

    /**
     * Returns the mean of the positions of the adjacent nodes.
     */
    private float barycenterPosition(final Node node, final int layerSize, final boolean downward, final int otherSize, final int[] order)
    {
        // Mean of the far-end positions over out-edges (downward) or in-edges, with the same
        // fallback as medianPosition for a node without such edges.
        int flow = LayoutConfig.flowState;
        float sum = 0.0F;
        final int degree = downward ? node.outDegree() : node.inDegree();
        if (degree == 0)
        {
            final int position = order[node.index()];
            if (position == 0)
                return -1.0F;
            if (position >= layerSize - 1)
                return otherSize;
            return (float) ((otherSize - 1) * order[node.index()]) / (layerSize - 1);
        }
        if (downward)
        {
            Edge e = node.firstOutEdge();
            do
            {
                if (e == null)
                {
                    sum /= (float) degree;
                    return sum;
                }
                sum += edgePosition(false, e, layerSize, otherSize, order);
                e = e.nextOutEdge();
                if (flow != 0)
                    return sum;
            } while (flow == 0);
        }
        Edge e = node.firstInEdge();
        while (e != null)
        {
            sum += edgePosition(true, e, layerSize, otherSize, order);
            e = e.nextInEdge();
            if (flow != 0)
                return sum;
            if (flow != 0)
                break;
        }
        sum /= (float) degree;
        return sum;
    }

    /**
     * Sets each node's order index to its list position, counting from 0.
     */
    private final void updateOrderIndices(final PointList layer, final int[] order)
    {
        int flow = LayoutConfig.flowState;
        int i = 0;
        ChainLink cell = layer.firstCell();
        while (cell != null)
        {
            order[((Node) cell.getInfo()).index()] = i++;
            cell = cell.succ();
            if (flow != 0)
                break;
        }
    }

    /**
     * Copies the whole array, so target must be at least as long as source.
     */
    private final void copyOrder(final int[] source, final int[] target)
    {
        System.arraycopy(source, 0, target, 0, source.length);
    }

    /**
     * Restores the given order and rearranges all layers accordingly.
     */
    private final void restoreOrder(final int[] saved)
    {
        // After copying, each layer is rearranged so its list positions match the restored
        // indices. This needs each layer's saved indices to be exactly 0 to size - 1.
        int flow = LayoutConfig.flowState;
        copyOrder(saved, this.orderIndex);
        int i = 0;
        while (i < this.layers.length)
        {
            applyOrder(this.layers[i], this.orderIndex);
            i++;
            if (flow != 0)
                break;
        }
    }

    /**
     * Works in two passes: nodes are first placed into orderedNodes at their order index, then
     * written back into the layer's existing cells in that order. The indices of the layer's nodes
     * must form 0 to size - 1.
     */
    private final void applyOrder(final PointList layer, final int[] order)
    {
        int flow = LayoutConfig.flowState;
        ChainLink cell = layer.firstCell();
        while (cell != null)
        {
            final Node node = (Node) cell.getInfo();
            this.orderedNodes[order[node.index()]] = node;
            cell = cell.succ();
            if (flow != 0)
                break;
        }
        int i = 0;
        ChainLink target = layer.firstCell();
        while (target != null)
        {
            target.setInfo(this.orderedNodes[i]);
            target = target.succ();
            i++;
            if (flow != 0)
                break;
        }
    }

    /**
     * Sorts the nodes of a layer and updates their order indices.
     */
    private final void sortLayer(final PointList layer, final int[] order, final Comparator comparator)
    {
        // Copies the nodes into orderedNodes, sorts the first size entries with the comparator,
        // and writes them back into the same cells. Each order index is set to its new position,
        // so order stays consistent with the list.
        int flow = LayoutConfig.flowState;
        int i = 0;
        ChainLink cell = layer.firstCell();
        while (true)
        {
            if (cell != null)
            {
                this.orderedNodes[i] = (Node) cell.getInfo();
                cell = cell.succ();
                i++;
                if (flow != 0)
                    break;
                if (flow == 0)
                    continue;
            }
            ComparisonUtil.sort(this.orderedNodes, 0, layer.size(), comparator);
            i = 0;
            break;
        }
        ChainLink target = layer.firstCell();
        while (target != null)
        {
            final Node node = this.orderedNodes[i];
            target.setInfo(node);
            order[node.index()] = i;
            target = target.succ();
            i++;
            if (flow != 0)
                break;
        }
    }

    /**
     * Compares edges by their target side data first, then by the order of
     * their source nodes and then by their source side data.
     */
    static class SourceEdgeComparator implements Comparator
    {
        /**
         * Side and count arrays are indexed by edge index and order by node index; all of them are
         * held as given rather than copied.
         */
        final byte[] firstSides;
        final byte[] secondSides;
        final int[] firstCounts;
        final int[] secondCounts;
        final int[] order;

        SourceEdgeComparator(int[] order, byte[] firstSides, int[] firstCounts, byte[] secondSides, int[] secondCounts)
        {
            this.order = order;
            this.firstSides = firstSides;
            this.secondSides = secondSides;
            this.firstCounts = firstCounts;
            this.secondCounts = secondCounts;
        }

        /**
         * Edges sort first by the second side code, then by the second count. Any positive count
         * comes before zero, and smaller positive counts come first (3 before 0, 2 before 5). Next
         * comes source order, then the first side code and count under the same rule.
         */
        public int compare(Object o1, Object o2)
        {
            final Edge e1 = (Edge) o1;
            final Edge e2 = (Edge) o2;
            int index1;
            int index2;
            final int compare = ComparisonUtil.compare(secondSides[index1 = e1.index()], secondSides[index2 = e2.index()]);
            if (compare != 0)
                return compare;
            final int count1 = secondCounts[index1];
            final int count2 = secondCounts[index2];
            if (count1 > 0)
            {
                if (count2 > 0)
                    return ComparisonUtil.compare(count1, count2);
                return -1;
            }
            if (count2 > 0)
                return 1;
            final int compareOrder = ComparisonUtil.compare(order[e1.source().index()], order[e2.source().index()]);
            if (compareOrder != 0)
                return compareOrder;
            final int compareSides = ComparisonUtil.compare(firstSides[index1], firstSides[index2]);
            if (compareSides != 0)
                return compareSides;
            final int first1 = firstCounts[index1];
            final int first2 = firstCounts[index2];
            if (first1 > 0)
            {
                if (first2 > 0)
                    return ComparisonUtil.compare(first1, first2);
                return -1;
            }
            if (first2 > 0)
                return 1;
            return 0;
        }
    }

    /**
     * Compares edges by their source side data first, then by the order of
     * their target nodes and then by their target side data.
     */
    static final class TargetEdgeComparator implements Comparator
    {
        final byte[] firstSides;
        final byte[] secondSides;
        final int[] firstCounts;
        final int[] secondCounts;
        final int[] order;

        TargetEdgeComparator(int[] order, byte[] firstSides, int[] firstCounts, byte[] secondSides, int[] secondCounts)
        {
            this.order = order;
            this.firstSides = firstSides;
            this.secondSides = secondSides;
            this.firstCounts = firstCounts;
            this.secondCounts = secondCounts;
        }

        /**
         * Mirror: the first side code and count lead, then target order, then the second side code
         * and count, with the same positive-before-zero rule.
         */
        public int compare(Object o1, Object o2)
        {
            final Edge e1 = (Edge) o1;
            final Edge e2 = (Edge) o2;
            int index1;
            int index2;
            final int compare = ComparisonUtil.compare(firstSides[index1 = e1.index()], firstSides[index2 = e2.index()]);
            if (compare != 0)
                return compare;
            final int count1 = firstCounts[index1];
            final int count2 = firstCounts[index2];
            if (count1 > 0)
            {
                if (count2 > 0)
                    return ComparisonUtil.compare(count1, count2);
                return -1;
            }
            if (count2 > 0)
                return 1;
            final int compareOrder = ComparisonUtil.compare(order[e1.target().index()], order[e2.target().index()]);
            if (compareOrder != 0)
                return compareOrder;
            final int compareSides = ComparisonUtil.compare(secondSides[index1], secondSides[index2]);
            if (compareSides != 0)
                return compareSides;
            final int second1 = secondCounts[index1];
            final int second2 = secondCounts[index2];
            if (second1 > 0)
            {
                if (second2 > 0)
                    return ComparisonUtil.compare(second1, second2);
                return -1;
            }
            if (second2 > 0)
                return 1;
            return 0;
        }
    }

    /**
     * Compares nodes by their computed positions.
     */
    static final class PositionComparator implements Comparator
    {
        final float[] values;

        /**
         * Holds the array by reference, so later writes to it change the result of the comparison.
         */
        PositionComparator(float[] values)
        {
            this.values = values;
        }

        /**
         * Compares two nodes by the values stored at their indices.
         */
        public int compare(Object o1, Object o2)
        {
            return ComparisonUtil.compare(values[((Node) o1).index()],
                    values[((Node) o2).index()]);
        }
    }
}
