/*
 * Routes groups of long edges in a layered graph through shared bundle nodes, then turns the
 * routed pieces back into single edge paths. alignBundles walks each pair of adjacent layers from
 * the top. For edges that have a source group or a target group, it inserts a layer of bundle
 * nodes, splits each edge into pieces through one node per group, hides the original edges and
 * chains bundles of the same group across layers. emitBundledEdges later reinserts the originals,
 * stitches each path from the pieces by walking forward and backward through those bundles, and
 * removes the bundle nodes. The two calls share the bundle lists, the node-to-bundle maps and the
 * bend store, so alignBundles must run first and release last, because release nulls that state.
 */
package com.velmetia.layout2;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.Bend;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutKeys;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.geometry.Point;
import com.velmetia.layout.BendRouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance carries state from alignBundles to emitBundledEdges: the bundle lists and node maps
 * built by the first are walked by the second, so both calls must go to the same instance.
 */
class EdgeBundleRouter
{
    /**
     * Every forward bundle (grouped by source group) in creation order; emitBundledEdges starts
     * its forward walk from these and removes their anchor nodes.
     */
    private EdgeList2      forwardBundles;
    /**
     * Every backward bundle (grouped by target group) in creation order; emitBundledEdges rebuilds
     * path tails from these and removes their anchors after the forward ones.
     */
    private EdgeList2      backwardBundles;
    /**
     * Edge map holding Bend arrays for the pieces created here. It exists only when the graph has
     * an edge label layout provider; otherwise it stays null and no bends are copied, which also
     * leaves every bend list empty so no set call on it is reached.
     */
    private EdgeMap        bendStore;
    private DataMap2       overrides;
    /**
     * Reads the existing bends of an original edge, keyed by the edge label layout key; it is
     * created together with bendStore and disposed in release.
     */
    private BendRouter     bendIndex;
    /**
     * Bundle node to forward bundle. findForwardPoint uses it to decide whether a walk may
     * continue through a node, and findBackwardPoint uses it to stop where a forward bundle
     * begins.
     */
    private Map            forwardByNode;
    /**
     * Bundle node to backward bundle, used by findBackwardPoint to continue a backward walk
     * through a node.
     */
    private Map            backwardByNode;
    /**
     * Optional source of SortKeys by index; when null, keys is false and no bundle node gets a
     * sequence key.
     */
    private SequenceOrderer grid;

    public EdgeBundleRouter()
    {
    }

    SequenceOrderer getGrid()
    {
        return grid;
    }

    /**
     * Must be set before alignBundles for bundle nodes to receive sequence keys; a null grid turns
     * that step off.
     */
    void setGrid( SequenceOrderer grid )
    {
        this.grid = grid;
    }

    // Groups the edges between adjacent layers by their group ids and routes
    // every group through a bundle node placed in a newly inserted layer.
    public void alignBundles(
        GraphLayoutBase g,
        Accumulator elEdge, LayoutOptions cLayoutOptions,
        SplitStrategy pSplitProvider)
    {
        // m is read once and tested by most later branches; the flow traced in these comments is
        // the one taken when m is zero, where the labeled loops step through layer pairs, nodes,
        // bundles and members in turn.
        int m = HierarchicLayouter.mode;
        DataMap2 layerKey = g.getDataProvider(HierarchicLayouter.LAYER_KEY);
        // Sequence keys are computed only when the layered layout found under LAYER_KEY has
        // sequencing enabled and a grid is set; checking grid here is what makes the later
        // grid.getSequence calls run only on a non-null grid.
        boolean keys = ((LayeredLayout)layerKey.get(g)).isSequencingEnabled() &&
            grid != null;
        // With a label layout provider present, every original edge's bends are split among its
        // new pieces; without one, bendStore stays null and the pieces get no bends.
        if (g.getDataProvider(LabelLayoutKeys.
            EDGE_LABEL_LAYOUT_KEY) != null)
        {
            bendStore = g.createEdgeMap();
            bendIndex =
                new BendRouter(
                bendStore,
                g,
                LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        }
        // Fresh per run, so bundles from an earlier run are not found again.
        forwardByNode = new HashMap();
        backwardByNode = new HashMap();

        // elEdges holds every bundled original edge once, in first-seen order, for hiding at the
        // end; the set edges keeps duplicates out, because one edge can be a member of both a
        // forward and a backward bundle.
        ArrayList elEdges = new ArrayList( 255 );
        Set edges = new HashSet();
        forwardBundles = new EdgeList2();
        backwardBundles = new EdgeList2();
        // Group key to the newest forward bundle of that key that still has pending edges; it is
        // used to chain the next forward bundle of the key and to find the parent for backward
        // members. The backward map keeps the newest backward bundle per key for chaining.
        Map forwardBundleMap = new HashMap();
        Map backwardBundleMap = new HashMap();
        // temp maps group key to bundle during one scan; aNewMembers2 holds the same bundles in
        // order of first appearance, and bundles are then processed from its last entry down to
        // index 0.
        Map temp = new HashMap();
        ArrayList aNewMembers2 = new ArrayList( 255 );
        // Scratch bend lists reused per member: newBend1 takes bends with the lowest flag bit set,
        // aNewBends the others, and l2 the backward bends whose low three flag bits equal 2.
        List newBend1 = new ArrayList();
        List l2 = new ArrayList();
        new ArrayList();
        List aNewBends = new ArrayList();
        // Index of the upper layer of the pair being handled; it grows past any layer inserted for
        // that pair.
        int i = 0;
        layerLoop:
        while (true)
        {
            // The loop continues while at least two layers remain from i. Example: with 3 layers,
            // i of 1 gives 1 < 2 and a pair is handled; i of 2 ends the loop.
            int left = i;
            int right = elEdge.size() - 1;
            ArrayList hideList;
            compareLoop:
            while (true)
            {
                scanBlock:
                {
                    if (left < right)
                    {
                        // f is the upper layer and b the lower. b is fetched before any layer is
                        // inserted between them, so it remains the same lower layer object after
                        // insertLayer places a new layer at i + 1.
                        AbstractEdge f = elEdge.getLayer(i);
                        AbstractEdge b = elEdge.getLayer(i + 1);
                        temp.clear();
                        hideList = aNewMembers2;
                        if (m == 0)
                        {
                            hideList.clear();
                            // Forward scan: every node of f, then each of its out-edges in order.
                            ListCell cs1 = f.getNodes().firstCell();
                            cellLoop:
                            while (true)
                            {
                                Edge startEdge = null;
                                int scanState;
                                if (cs1 != null)
                                {
                                    startEdge = ((Node) cs1.getValue()).firstOutEdge();
                                    if (m == 0)
                                    {
                                        scanState = 0;
                                    }
                                    else
                                    {
                                        scanState = 2;
                                    }
                                }
                                else
                                {
                                    scanState = 1;
                                }
                                stateLoop:
                                while (true)
                                {
                                    AbstractEdge newLayer = null;
                                    int bundleIndex = 0;
                                    int bundleState;
                                    switch (scanState)
                                    {
                                        case 0:
                                        {
                                            Edge edge = startEdge;
                                            while (edge != null)
                                            {
                                                // An edge counts only if its target's layer index is
                                                // greater than f's index; edges to the same layer or
                                                // an earlier one are skipped.
                                                left = cLayoutOptions.getNodeData(edge.target()).getLayerIndex();
                                                right = f.getIndex();
                                                if (m != 0)
                                                {
                                                    continue compareLoop;
                                                }
                                                if (left > right)
                                                {
                                                    // Edges with a null source group are not bundled
                                                    // forward.
                                                    Object fad = cLayoutOptions.getEdgeData(edge).
                                                        getSourceGroup();
                                                    if (fad != null)
                                                    {
                                                        // The first edge of a key creates its bundle.
                                                        // Members are added node by node, so edges from one
                                                        // source node are adjacent in the member list, which
                                                        // lets the member loop below share one piece per
                                                        // source node.
                                                        Bundle bun = (Bundle)temp.get(fad);
                                                        if (bun == null)
                                                        {
                                                            bun = new Bundle(fad);
                                                            temp.put(fad, bun);
                                                            aNewMembers2.add(bun);
                                                        }
                                                        bun.members.add(edge);
                                                    }
                                                }
                                                edge = edge.nextOutEdge();
                                                if (m != 0)
                                                {
                                                    break;
                                                }
                                            }
                                            // Advance to the next node of f; once none remain,
                                            // scanState 1 decides whether a forward layer is
                                            // needed.
                                            cs1 = cs1.getNext();
                                            if (m != 0)
                                            {
                                                scanState = 1;
                                                continue;
                                            }
                                            continue cellLoop;
                                        }
                                        case 1:
                                            // A forward layer of kind 2 is inserted only when at
                                            // least one group was found. i is advanced first, so
                                            // the new layer sits at the index just after f, and
                                            // bundleIndex starts at the last bundle found.
                                            if (temp.size() > 0)
                                            {
                                                i++;
                                                newLayer = elEdge.insertLayer((byte) 2, i);
                                                bundleIndex = aNewMembers2.size() - 1;
                                                bundleState = 0;
                                                break;
                                            }
                                            // No forward groups: skip straight to the backward
                                            // scan of b.
                                            bundleState = 1;
                                            break;
                                        // Backward scan: in-edges of each node of b whose source's
                                        // layer index is lower than b's index, grouped by target
                                        // group; edges with a null target group are left out.
                                        default:
                                            if (m == 0)
                                            {
                                                Edge edge = startEdge;
                                                while (edge != null)
                                                {
                                                    left = cLayoutOptions.getNodeData(edge.source()).getLayerIndex();
                                                    right = b.getIndex();
                                                    if (m != 0)
                                                    {
                                                        continue compareLoop;
                                                    }
                                                    if (left < right)
                                                    {
                                                        Object fad = cLayoutOptions.getEdgeData(edge).
                                                            getTargetGroup();
                                                        if (fad != null)
                                                        {
                                                            Bundle bun = (Bundle)temp.get(fad);
                                                            if (bun == null)
                                                            {
                                                                bun = new Bundle(fad);
                                                                temp.put(fad, bun);
                                                                aNewMembers2.add(bun);
                                                            }
                                                            bun.members.add(edge);
                                                        }
                                                    }
                                                    edge = edge.nextInEdge();
                                                    if (m != 0)
                                                    {
                                                        break;
                                                    }
                                                }
                                                // Next node of b; bundleState 2 fetches its in-edges
                                                // or, once no nodes remain, moves to state 3.
                                                cs1 = cs1.getNext();
                                                if (m != 0)
                                                {
                                                    bundleState = 3;
                                                    break;
                                                }
                                                bundleState = 2;
                                                break;
                                            }
                                            scanState = 0;
                                            continue;
                                    }
                                    bundleLoop:
                                    while (true)
                                    {
                                        Bundle bundle = null;
                                        Node dummy = null;
                                        Object forwardLink = null;
                                        int backwardPhase;
                                        switch (bundleState)
                                        {
                                            // Forward bundles are taken from the last index down.
                                            // Each gets a bundle node in the new layer, registered
                                            // in forwardByNode, and forwardLink picks up the
                                            // pending bundle of the same key from an earlier layer
                                            // pair, if any.
                                            case 0:
                                                if (bundleIndex >= 0)
                                                {
                                                    bundle = (Bundle) aNewMembers2.get(bundleIndex);
                                                    forwardBundles.add(bundle);
                                                    dummy = pSplitProvider.createBundleNode(newLayer, bundle.key);
                                                    bundle.anchor = dummy;
                                                    forwardByNode.put(dummy, bundle);
                                                    forwardLink = forwardBundleMap.get(bundle.key);
                                                    backwardPhase = 0;
                                                    break;
                                                }
                                                bundleState = 1;
                                                continue;
                                            // Entered once every forward bundle is done, or when
                                            // none existed: the grouping state is reset and the
                                            // backward scan starts at b's first node.
                                            case 1:
                                                temp.clear();
                                                aNewMembers2.clear();
                                                cs1 = b.getNodes().firstCell();
                                                bundleState = 2;
                                                continue;
                                            case 2:
                                                if (cs1 != null)
                                                {
                                                    startEdge = ((Node) cs1.getValue()).firstInEdge();
                                                    scanState = 2;
                                                    continue stateLoop;
                                                }
                                                bundleState = 3;
                                                continue;
                                            default:
                                                // A backward layer of kind 3 is inserted after
                                                // advancing i again. Example: with f at 4, a forward
                                                // and a backward insertion move i to 5, then 6, and
                                                // the i++ after the pair makes it 7, where the next
                                                // pair starts.
                                                if (temp.size() > 0)
                                                {
                                                    i++;
                                                    newLayer = elEdge.insertLayer((byte) 3, i);
                                                    bundleIndex = aNewMembers2.size() - 1;
                                                    backwardPhase = 1;
                                                    break;
                                                }
                                                // No backward groups: leave the bundle loop; the i++
                                                // below steps to the next pair.
                                                break bundleLoop;
                                        }
                                        linkLoop:
                                        while (true)
                                        {
                                            Bundle linked = null;
                                            Object backwardLink = null;
                                            int linkState;
                                            if (backwardPhase != 0)
                                            {
                                                // All backward bundles done: the loop exits and the
                                                // pair is finished.
                                                if (bundleIndex < 0)
                                                {
                                                    break;
                                                }
                                                bundle = (Bundle) aNewMembers2.get(bundleIndex);
                                                backwardBundles.add(bundle);
                                                dummy = pSplitProvider.createBundleNode(newLayer, bundle.key);
                                                bundle.anchor = dummy;
                                                backwardByNode.put(dummy, bundle);
                                                // backwardLink is the newest earlier backward bundle
                                                // of this key, chained to this one in state 1.
                                                backwardLink = backwardBundleMap.get(bundle.key);
                                                linkState = 1;
                                            }
                                            else
                                            {
                                                // Forward phase: linked is the earlier forward
                                                // bundle of the key still holding pending edges, or
                                                // null.
                                                linked = (Bundle) forwardLink;
                                                if (m == 0)
                                                {
                                                    linkState = 0;
                                                }
                                                else
                                                {
                                                    linkState = 2;
                                                }
                                            }
                                            linkStateLoop:
                                            while (true)
                                            {
                                                switch (linkState)
                                                {
                                                    case 0:
                                                    {
                                                        // continue a bundle of the same group from the layer above
                                                        if (linked != null)
                                                        {
                                                            // The pending edges of the earlier bundle are
                                                            // carried into this one. The connector is created
                                                            // with one of them, taken in HashSet order, and
                                                            // becomes both linked.lastEdge and bundle.firstEdge;
                                                            // findForwardPoint falls back on lastEdge for
                                                            // carried edges.
                                                            Edge first = linked.pendingEdges.isEmpty() ? null
                                                                : (Edge) linked.pendingEdges.iterator().next();
                                                            Edge connector = pSplitProvider.createConnector(
                                                                linked.anchor, dummy, first);
                                                            bundle.firstEdge = connector;
                                                            linked.lastEdge = connector;
                                                            bundle.prev = linked;
                                                            linked.next = bundle;
                                                            bundle.pendingEdges.addAll(linked.pendingEdges);
                                                            linked.pendingEdges.clear();
                                                            // The earlier bundle's set is nulled.
                                                            // forwardBundleMap stops pointing at it at the end
                                                            // of this member loop, because this bundle's pending
                                                            // set is then non-empty and replaces it under the
                                                            // same key.
                                                            linked.pendingEdges = null;
                                                        }
                                                        // Extremes of the sort indices at either end, used
                                                        // for the bundle node's sequence key.
                                                        SortKey sourceMin = null;
                                                        SortKey sourceMax = null;
                                                        SortKey targetMin = null;
                                                        SortKey targetMax = null;
                                                        Edge nn = null;
                                                        newBend1.clear();
                                                        // Each member gets one piece from its source into
                                                        // the bundle node, which is shared by adjacent
                                                        // members from the same source, plus either a piece
                                                        // from the bundle node to its target or an entry in
                                                        // the pending set.
                                                        ListCell ls = bundle.members.firstCell();
                                                        while (ls != null)
                                                        {
                                                            Edge e1 = (Edge) ls.getValue();
                                                            aNewBends.clear();
                                                            Node otherEnd = e1.source();
                                                            backwardLink = nn;
                                                            if (m != 0)
                                                            {
                                                                linkState = 1;
                                                                continue linkStateLoop;
                                                            }
                                                            // nn is the last source-side piece. A change of
                                                            // source means it is complete, so its collected
                                                            // source-side bends are flushed onto it before the
                                                            // next piece is created.
                                                            if (backwardLink == null || otherEnd != nn.source())
                                                            {
                                                                if ((newBend1.size() > 0) && (nn != null))
                                                                {
                                                                    bendStore.set(nn,
                                                                        newBend1.toArray(new
                                                                        Bend[newBend1.size()]));
                                                                    newBend1.clear();
                                                                }
                                                                // A new piece from the member's source into the
                                                                // bundle node, created with e1 passed along.
                                                                nn = pSplitProvider.createEdge(
                                                                    otherEnd,
                                                                    dummy,
                                                                    e1,
                                                                    true,false);
                                                                // The source range is updated only when a new piece
                                                                // is created, that is once per distinct source node.
                                                                if (keys)
                                                                {
                                                                    Layer l = cLayoutOptions.getNodeData(
                                                                        otherEnd);
                                                                    if (l != null)
                                                                    {
                                                                        SortKey k  = l.getSortKey();
                                                                        if (k != null)
                                                                        {
                                                                            int a = k.getIndex();
                                                                            if (sourceMin == null ||
                                                                                sourceMin.getIndex() > a)
                                                                            {
                                                                                sourceMin = k;
                                                                            }
                                                                            if (sourceMax == null ||
                                                                                sourceMax.getIndex() < a)
                                                                            {
                                                                                sourceMax = k;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            bendBlock:
                                                            {
                                                                // Bends are read from last to first. A bend with the
                                                                // lowest flag bit set goes to newBend1, for the
                                                                // source-side piece; the others go to aNewBends, for
                                                                // the piece leaving the bundle node. Example: bends
                                                                // A with flags 1 and B with flags 0 give z 1: B to
                                                                // aNewBends, then z 0: A to newBend1.
                                                                if (bendStore != null)
                                                                {
                                                                    Bend[] bs = (Bend[])
                                                                                bendIndex.get(e1);
                                                                    if ((bs != null) && (bs.length > 0))
                                                                    {
                                                                        int z = bs.length - 1;
                                                                        do
                                                                        {
                                                                            if (z < 0)
                                                                            {
                                                                                break;
                                                                            }
                                                                            int bs_ =
                                                                                bs[z].getPlacementFlags() & 1;
                                                                            if (m != 0)
                                                                            {
                                                                                break bendBlock;
                                                                            }
                                                                            if (bs_ != 0)
                                                                            {
                                                                                newBend1.add(bs[z]);
                                                                                if (m != 0)
                                                                                {
                                                                                    aNewBends.add(bs[z]);
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                aNewBends.add(bs[z]);
                                                                            }
                                                                            z--;
                                                                        }
                                                                        while (m == 0);
                                                                    }
                                                                }
                                                                // A member without a target group ends here: a piece
                                                                // from the bundle node to the target is created and
                                                                // recorded in edgeMap, so findForwardPoint goes
                                                                // straight on to the target.
                                                                if (cLayoutOptions.getEdgeData(e1).getTargetGroup() == null)
                                                                {
                                                                    Edge ee = pSplitProvider.createEdge(
                                                                        dummy,
                                                                        e1.target(),
                                                                        e1,
                                                                        false,
                                                                        true);
                                                                    bundle.edgeMap.put(e1, ee);
                                                                    if (aNewBends.size() > 0)
                                                                    {
                                                                        bendStore.set(
                                                                            ee,
                                                                            aNewBends.toArray(new
                                                                            Bend[aNewBends.size()]));
                                                                        if (m != 0)
                                                                        {
                                                                            bundle.pendingEdges.
                                                                                add(e1);
                                                                        }
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    // A member with a target group waits for a backward
                                                                    // bundle; the backward pass reads its bends again
                                                                    // from bendIndex.
                                                                    bundle.pendingEdges.add(e1);
                                                                }
                                                            }
                                                            // The target range is taken over every member, not
                                                            // once per target node.
                                                            if (keys)
                                                            {
                                                                Layer l = cLayoutOptions.getNodeData(e1.target());
                                                                if (l != null)
                                                                {
                                                                    SortKey k  = l.getSortKey();
                                                                    if (k != null)
                                                                    {
                                                                        int a = k.getIndex();
                                                                        if (targetMin == null ||
                                                                            targetMin.getIndex() > a)
                                                                        {
                                                                            targetMin = k;
                                                                        }
                                                                        if (targetMax == null ||
                                                                            targetMax.getIndex() < a)
                                                                        {
                                                                            targetMax = k;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (edges.add(e1))
                                                            {
                                                                elEdges.add(e1);
                                                            }
                                                            ls = ls.getNext();
                                                            if (m != 0)
                                                            {
                                                                break;
                                                            }
                                                        }
                                                        // The last source-side piece gets its bends here,
                                                        // since no later change of source flushes it.
                                                        if ((newBend1.size() > 0) && (nn != null))
                                                        {
                                                            bendStore.set(nn, newBend1.toArray(new
                                                                Bend[newBend1.size()]));
                                                            newBend1.clear();
                                                        }
                                                        // Only a bundle with waiting edges can be chained by
                                                        // a later forward bundle or joined by a backward
                                                        // one.
                                                        if (!(bundle.pendingEdges.isEmpty()))
                                                        {
                                                            forwardBundleMap.put(bundle.key,
                                                                bundle);
                                                        }
                                                        if (keys)
                                                        {
                                                            // middle of the targets, kept within the range of the sources
                                                            int src;
                                                            clampForward:
                                                            {
                                                                // Example: targets 4 and 10 give (4 + 10) / 2 = 7,
                                                                // and sources 2 to 5 clamp it to 5. Targets 0 and 2
                                                                // give 1, and sources 3 to 6 raise it to 3, where
                                                                // the break skips the upper check. Without targets
                                                                // the lowest source is used; with no keys at all,
                                                                // src is -1 and nothing is attached.
                                                                if (targetMin != null)
                                                                {
                                                                    // targetMax is non-null here because both extremes
                                                                    // are set together on the first key; the division
                                                                    // truncates, so 3 and 6 give 4.
                                                                    src = targetMin.getIndex() + targetMax.getIndex();
                                                                    src /= 2;
                                                                    if (sourceMin != null)
                                                                    {
                                                                        if (src < sourceMin.getIndex())
                                                                        {
                                                                            src = sourceMin.getIndex();
                                                                            if (m == 0)
                                                                            {
                                                                                break clampForward;
                                                                            }
                                                                        }
                                                                        if (src > sourceMax.getIndex())
                                                                        {
                                                                            src = sourceMax.getIndex();
                                                                        }
                                                                    }
                                                                }
                                                                else
                                                                if (sourceMin != null)
                                                                {
                                                                    src = sourceMin.getIndex();
                                                                }
                                                                else
                                                                {
                                                                    src = -1;
                                                                }
                                                            }
                                                            if (src > -1)
                                                            {
                                                                // The SortKey found at that index is attached to the
                                                                // bundle node's layer data; a null from getSequence
                                                                // leaves the node without one.
                                                                SortKey sg = grid.getSequence( src );
                                                                if (sg != null)
                                                                {
                                                                    ((LayerData.RoutableNode)
                                                                        cLayoutOptions.getNodeData(dummy)).attach(sg);
                                                                }
                                                            }
                                                        }
                                                        // Next bundle, at the lower index; bundleState 0
                                                        // creates it, or moves on to the backward scan once
                                                        // the index drops below zero.
                                                        bundleIndex--;
                                                        if (m != 0)
                                                        {
                                                            bundleState = 1;
                                                            continue bundleLoop;
                                                        }
                                                        bundleState = 0;
                                                        continue bundleLoop;
                                                    }
                                                    case 1:
                                                        // The earlier backward bundle of this key becomes
                                                        // the chain predecessor.
                                                        linked = (Bundle) backwardLink;
                                                        linkState = 2;
                                                        continue;
                                                    default:
                                                        if (m == 0)
                                                        {
                                                            // Backward chains are only linked here; connectors
                                                            // between chained backward bundles are created
                                                            // lazily below when a member needs them.
                                                            if (linked != null)
                                                            {
                                                                linked.next = bundle;
                                                                bundle.prev = linked;
                                                            }
                                                            // Every backward bundle is registered, so the next
                                                            // one of the same key links to it.
                                                            backwardBundleMap.put(bundle.key, bundle);
                                                            SortKey sourceMin = null;
                                                            SortKey sourceMax = null;
                                                            SortKey targetMin = null;
                                                            SortKey targetMax = null;
                                                            Edge nn = null;
                                                            l2.clear();
                                                            ListCell ls = bundle.members.firstCell();
                                                            // Members arrive grouped by target node from the
                                                            // in-edge scan, so adjacent members share one piece
                                                            // from the bundle node to their target.
                                                            while (ls != null)
                                                            {
                                                                aNewBends.clear();
                                                                newBend1.clear();
                                                                Edge e1 = (Edge) ls.getValue();
                                                                Node otherEnd = e1.target();
                                                                forwardLink = nn;
                                                                if (m != 0)
                                                                {
                                                                    backwardPhase = 0;
                                                                    continue linkLoop;
                                                                }
                                                                // Before a new target-side piece replaces nn, the
                                                                // bends collected for nn in l2 are stored on it.
                                                                if (forwardLink == null || otherEnd != nn.target())
                                                                {
                                                                    if ((l2.size() > 0) && (nn != null))
                                                                    {
                                                                        bendStore.set(nn,
                                                                            l2.toArray(new
                                                                            Bend[l2.size()]));
                                                                        l2.clear();
                                                                    }
                                                                    // A new piece from the bundle node to the member's
                                                                    // target, created with e1 passed along.
                                                                    nn = pSplitProvider.createEdge(
                                                                        dummy,
                                                                        otherEnd,
                                                                        e1,
                                                                        false,true);
                                                                    if (keys)
                                                                    {
                                                                        Layer l = cLayoutOptions.getNodeData(otherEnd);
                                                                        if (l != null)
                                                                        {
                                                                            SortKey k  = l.getSortKey();
                                                                            if (k != null)
                                                                            {
                                                                                int a = k.getIndex();
                                                                                if (targetMin == null ||
                                                                                    targetMin.getIndex() > a)
                                                                                {
                                                                                    targetMin = k;
                                                                                }
                                                                                if (targetMax == null ||
                                                                                    targetMax.getIndex() < a)
                                                                                {
                                                                                    targetMax = k;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // Bends split three ways, last to first: low three
                                                                // flag bits equal to 2 go to l2, for the target-side
                                                                // piece; otherwise the lowest bit set goes to
                                                                // newBend1, and the rest to aNewBends. Example:
                                                                // flags 2 go to l2, 3 to newBend1, 4 to aNewBends,
                                                                // and 10 to l2.
                                                                if (bendStore != null)
                                                                {
                                                                    Bend[] bs = (Bend[])
                                                                                bendIndex.get(e1);
                                                                    if ((bs != null) && (bs.length > 0))
                                                                    {
                                                                        int z = bs.length - 1;
                                                                        do
                                                                        {
                                                                            if (z < 0)
                                                                            {
                                                                                break;
                                                                            }
                                                                            byte bs_ =
                                                                                bs[z].getPlacementFlags();
                                                                            left = bs_ & 7;
                                                                            right = 2;
                                                                            if (m != 0)
                                                                            {
                                                                                continue compareLoop;
                                                                            }
                                                                            flagBlock:
                                                                            {
                                                                                if (left == right)
                                                                                {
                                                                                    l2.add(bs[z]);
                                                                                    if (m == 0)
                                                                                    {
                                                                                        break flagBlock;
                                                                                    }
                                                                                }
                                                                                if ((bs_ & 1) != 0)
                                                                                {
                                                                                    newBend1.add(bs[z]);
                                                                                    if (m != 0)
                                                                                    {
                                                                                        aNewBends.add(bs[z]);
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    aNewBends.add(bs[z]);
                                                                                }
                                                                            }
                                                                            z--;
                                                                        }
                                                                        while (m == 0);
                                                                    }
                                                                }
                                                                // A null source group means the member was never
                                                                // forward-bundled, so it gets its own piece from its
                                                                // source; otherwise it is joined to the forward
                                                                // bundle of that group.
                                                                Object bundleSplitInfo =
                                                                    cLayoutOptions.getEdgeData(e1).getSourceGroup();
                                                                Bundle thisBundle = bundle;
                                                                attachBlock:
                                                                {
                                                                    if (bundleSplitInfo == null)
                                                                    {
                                                                        // The direct piece from the source gets every bend
                                                                        // not put in l2, with newBend1 first. Example:
                                                                        // newBend1 [A] and aNewBends [B] give [A, B].
                                                                        Edge ee = pSplitProvider.createEdge(
                                                                            e1.source(),
                                                                            thisBundle.anchor,
                                                                            e1,
                                                                            true,false);
                                                                        thisBundle.edgeMap.put(e1, ee);
                                                                        if (aNewBends.size() > 0)
                                                                        {
                                                                            if (newBend1.size() > 0)
                                                                            {
                                                                                newBend1.addAll(aNewBends);
                                                                                bendStore.set(
                                                                                    ee,
                                                                                    newBend1.toArray(new
                                                                                    Bend[newBend1.size()]));
                                                                                if (m == 0)
                                                                                {
                                                                                    break attachBlock;
                                                                                }
                                                                            }
                                                                            bendStore.set(
                                                                                ee,
                                                                                aNewBends.toArray(new
                                                                                Bend[aNewBends.size()]));
                                                                            if (m == 0)
                                                                            {
                                                                                break attachBlock;
                                                                            }
                                                                        }
                                                                        if (newBend1.size() <= 0)
                                                                        {
                                                                            break attachBlock;
                                                                        }
                                                                        bendStore.set(
                                                                            ee,
                                                                            newBend1.toArray(new
                                                                            Bend[newBend1.size()]));
                                                                        if (m == 0)
                                                                        {
                                                                            break attachBlock;
                                                                        }
                                                                    }
                                                                    // the edge continues a forward bundle: join both bundle nodes
                                                                    Bundle parentBundle = (Bundle) forwardBundleMap
                                                                        .get(bundleSplitInfo);
                                                                    int i0 = cLayoutOptions.
                                                                             getNodeData(parentBundle.anchor).getLayerIndex();
                                                                    // Walk up the backward chain while the predecessor
                                                                    // lies in a layer below the parent, giving each link
                                                                    // a connector when it lacks one. Example: parent at
                                                                    // layer 3 and chained backward bundles at 6 and 9:
                                                                    // from 9, 6 is greater than 3, so connect 6 to 9 and
                                                                    // move to 6; a predecessor at 2 stops the walk, and
                                                                    // the parent joins 6.
                                                                    while (thisBundle.prev != null)
                                                                    {
                                                                        left = cLayoutOptions.
                                                                            getNodeData(thisBundle.prev.anchor).getLayerIndex();
                                                                        right = i0;
                                                                        if (m != 0)
                                                                        {
                                                                            continue compareLoop;
                                                                        }
                                                                        if (left <= right)
                                                                        {
                                                                            break;
                                                                        }
                                                                        if (thisBundle.firstEdge == null)
                                                                        {
                                                                            // firstEdge is created once per bundle and shared by
                                                                            // later members; findBackwardPoint falls back on it
                                                                            // for members with no edgeMap entry here.
                                                                            thisBundle.firstEdge = thisBundle.prev.lastEdge =
                                                                                pSplitProvider.createConnector(
                                                                                thisBundle.prev.anchor,
                                                                                thisBundle.anchor,
                                                                                e1);
                                                                        }
                                                                        thisBundle = thisBundle.prev;
                                                                        if (m != 0)
                                                                        {
                                                                            break;
                                                                        }
                                                                    }
                                                                    // An existing connector from the parent to this
                                                                    // bundle is reused, so members of one group share a
                                                                    // single joining piece.
                                                                    Edge connector =
                                                                         parentBundle.anchor.getEdgeTo(
                                                                        thisBundle.anchor);
                                                                    mergeBlock:
                                                                    {
                                                                        createBlock:
                                                                        {
                                                                            if (connector == null)
                                                                            {
                                                                                connector =
                                                                                    pSplitProvider.createConnector(
                                                                                    parentBundle.anchor,
                                                                                    thisBundle.anchor,
                                                                                    e1);
                                                                                // A new connector gets this member's aNewBends, if
                                                                                // any.
                                                                                if (aNewBends.size() <= 0)
                                                                                {
                                                                                    break createBlock;
                                                                                }
                                                                                bendStore.set(
                                                                                    connector,
                                                                                    aNewBends.toArray(new
                                                                                    Bend[aNewBends.size()]));
                                                                                if (m == 0)
                                                                                {
                                                                                    break createBlock;
                                                                                }
                                                                            }
                                                                            // An existing connector keeps its old bends,
                                                                            // appended after this member's in reverse order.
                                                                            // Example: aNewBends [X] and old [P, Q] give [X, Q,
                                                                            // P].
                                                                            if (aNewBends.size() > 0)
                                                                            {
                                                                                Bend[] old = (Bend[])
                                                                                    bendStore.get(connector);
                                                                                if (old != null)
                                                                                {
                                                                                    int g2 = old.length - 1;
                                                                                    do
                                                                                    {
                                                                                        if (g2 < 0)
                                                                                        {
                                                                                            break;
                                                                                        }
                                                                                        aNewBends.add( old[g2] );
                                                                                        g2--;
                                                                                        if (m != 0)
                                                                                        {
                                                                                            break mergeBlock;
                                                                                        }
                                                                                    }
                                                                                    while (m == 0);
                                                                                }
                                                                                bendStore.set(
                                                                                    connector,
                                                                                    aNewBends.toArray(new
                                                                                    Bend[aNewBends.size()]));
                                                                            }
                                                                        }
                                                                        // Both ends map the member to the connector: the
                                                                        // forward walk from the parent follows it, and the
                                                                        // backward walk that reaches it stops because its
                                                                        // source is a forward bundle node.
                                                                        parentBundle.edgeMap.put(
                                                                            e1,
                                                                            connector);
                                                                        thisBundle.edgeMap.put(
                                                                            e1,
                                                                            connector);
                                                                        // The member no longer waits. Once the parent has
                                                                        // none left, its key is dropped from the map, so
                                                                        // later bundles of that key neither chain to it nor
                                                                        // join it.
                                                                        parentBundle.pendingEdges.remove(
                                                                            e1);
                                                                    }
                                                                    if (parentBundle.pendingEdges.isEmpty())
                                                                    {
                                                                        forwardBundleMap.remove(
                                                                            bundleSplitInfo);
                                                                    }
                                                                }
                                                                // The source range is taken over every member.
                                                                if (keys)
                                                                {
                                                                    Layer l = cLayoutOptions.getNodeData(e1.source());
                                                                    if (l != null)
                                                                    {
                                                                        SortKey k  = l.getSortKey();
                                                                        if (k != null)
                                                                        {
                                                                            int a = k.getIndex();
                                                                            if (sourceMin == null ||
                                                                                sourceMin.getIndex() > a)
                                                                            {
                                                                                sourceMin = k;
                                                                            }
                                                                            if (sourceMax == null ||
                                                                                sourceMax.getIndex() < a)
                                                                            {
                                                                                sourceMax = k;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                if (edges.add(e1))
                                                                {
                                                                    elEdges.add(e1);
                                                                }
                                                                ls = ls.getNext();
                                                                if (m != 0)
                                                                {
                                                                    break;
                                                                }
                                                            }
                                                            // The last target-side piece gets its l2 bends here,
                                                            // since no later change of target flushes it.
                                                            if ((l2.size() > 0) &&
                                                                (nn != null))
                                                            {
                                                                bendStore.set(nn,
                                                                    l2.toArray(new
                                                                    Bend[l2.size()]));
                                                                l2.clear();
                                                            }
                                                            if (keys)
                                                            {
                                                                // middle of the sources, kept within the range of the targets
                                                                int src;
                                                                clampBackward:
                                                                {
                                                                    if (sourceMin != null)
                                                                    {
                                                                        // Example: sources 1 to 9 give 5, and targets 6 to 8
                                                                        // raise it to 6, where the break skips the upper
                                                                        // check; sources alone give their midpoint
                                                                        // unclamped.
                                                                        src = sourceMin.getIndex() + sourceMax.getIndex();
                                                                        src /= 2;
                                                                        if (targetMin != null)
                                                                        {
                                                                            if (src < targetMin.getIndex())
                                                                            {
                                                                                src = targetMin.getIndex();
                                                                                if (m == 0)
                                                                                {
                                                                                    break clampBackward;
                                                                                }
                                                                            }
                                                                            if (src > targetMax.getIndex())
                                                                            {
                                                                                src = targetMax.getIndex();
                                                                            }
                                                                        }
                                                                    }
                                                                    else
                                                                    if (targetMin != null)
                                                                    {
                                                                        src = targetMin.getIndex();
                                                                    }
                                                                    else
                                                                    {
                                                                        src = -1;
                                                                    }
                                                                }
                                                                if (src > -1)
                                                                {
                                                                    SortKey sg = grid.getSequence( src );
                                                                    if (sg != null)
                                                                    {
                                                                        ((LayerData.RoutableNode)
                                                                            cLayoutOptions.getNodeData(dummy)).attach(sg);
                                                                    }
                                                                }
                                                            }
                                                            // Next backward bundle, at the lower index; below
                                                            // zero, the linkLoop exit ends the pair.
                                                            bundleIndex--;
                                                            if (m != 0)
                                                            {
                                                                break linkLoop;
                                                            }
                                                            backwardPhase = 1;
                                                            continue linkLoop;
                                                        }
                                                        linkState = 0;
                                                        continue;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // Step past b; the next pair starts with b as its upper layer.
                                    i++;
                                    if (m != 0)
                                    {
                                        break scanBlock;
                                    }
                                    continue layerLoop;
                                }
                            }
                        }
                        break;
                    }
                }
                // Reached once i leaves no pair; hideList then refers to elEdges, so both give the
                // same size.
                hideList = elEdges;
                break;
            }
            // Originals are hidden, not removed, in reverse order of first sighting;
            // emitBundledEdges reinserts each one that g no longer contains.
            int z3 = hideList.size() - 1;
            while (z3 >= 0)
            {
                g.hideEdge((Edge) elEdges.get(z3));
                z3--;
                if (m != 0)
                {
                    break;
                }
            }
            return;
        }
    }

    // Restores the bundled edges and rebuilds their paths from the segments
    // routed through the bundle nodes, then removes the bundle nodes.
    public void emitBundledEdges(
        GraphLayoutBase g,
        Accumulator elEdge, LayoutOptions cLayoutOptions)
    {
        int m = HierarchicLayouter.mode;
        // Forward pass: each member's path is built from its source through the chain of forward
        // bundle nodes, stopping at the target or at a backward bundle node.
        ListCell fline = forwardBundles.firstCell();
        forwardLoop:
        while (fline != null)
        {
            Object current = fline.getValue();
            bundleLoop:
            while (true)
            {
                Bundle bundle = (Bundle) current;
                ListCell ldm = bundle.members.firstCell();
                memberLoop:
                while (true)
                {
                    memberBlock:
                    {
                        if (ldm != null)
                        {
                            Edge e1 = (Edge) ldm.getValue();
                            current = g;
                            if (m == 0)
                            {
                                EdgeLayout path;
                                // A hidden member is reinserted with its points cleared, so its
                                // path is built from scratch; an edge already in g keeps its
                                // points and the new ones are appended.
                                if (!((GraphLayoutBase) current).containsEdge(e1))
                                {
                                    g.reinsertEdge(e1);
                                    path = g.edgePath(e1);
                                    path.clearPoints();
                                    if (m != 0)
                                    {
                                        path = g.edgePath(e1);
                                    }
                                }
                                else
                                {
                                    path = g.edgePath(e1);
                                }
                                // The walk starts from the piece that runs from the member's
                                // source into its bundle node.
                                Node anchor = bundle.anchor;
                                Node source = e1.source();
                                while (true)
                                {
                                    Edge e2 = anchor.getEdgeFrom(source);
                                    while (true)
                                    {
                                        if (e2 != null)
                                        {
                                            EdgeLayout segment = g.edgePath(e2);
                                            anchor = e2.source();
                                            source = e1.source();
                                            if (m != 0)
                                            {
                                                break;
                                            }
                                            Point bp;
                                            // The first piece starts at the original source, so
                                            // its start becomes the path's source point; a later
                                            // piece starts at a bundle node, whose start point g
                                            // reports is added as a bend.
                                            if (anchor == source)
                                            {
                                                path.setSourcePoint(segment.getSourcePoint());
                                                if (m != 0)
                                                {
                                                    bp = g.getSourcePoint(e2);
                                                    path.addPoint(bp.x, bp.y);
                                                }
                                            }
                                            else
                                            {
                                                bp = g.getSourcePoint(e2);
                                                path.addPoint(bp.x, bp.y);
                                            }
                                            // The piece's own bends are copied in order.
                                            int q = 0;
                                            while (true)
                                            {
                                                pointBlock:
                                                {
                                                    if (q < segment.pointCount())
                                                    {
                                                        Point sp = segment.getPoint(q);
                                                        path.addPoint(sp.x, sp.y);
                                                        q++;
                                                        if (m != 0)
                                                        {
                                                            break pointBlock;
                                                        }
                                                        if (m == 0)
                                                        {
                                                            continue;
                                                        }
                                                    }
                                                    // A piece ending at the original target supplies the
                                                    // target point and ends the copy; any other piece
                                                    // ends at a bundle node, whose end point is added as
                                                    // a bend.
                                                    if (e2.target() == e1.target())
                                                    {
                                                        path.setTargetPoint(segment.getTargetPoint());
                                                        if (m == 0)
                                                        {
                                                            break;
                                                        }
                                                    }
                                                }
                                                Point tp = g.getTargetPoint(e2);
                                                path.addPoint(tp.x, tp.y);
                                                break;
                                            }
                                            // findForwardPoint gives the next piece, or null once
                                            // the target or a node outside the forward chain is
                                            // reached.
                                            e2 = findForwardPoint(e2.target(), e1);
                                            if (m == 0)
                                            {
                                                continue;
                                            }
                                        }
                                        ldm = ldm.getNext();
                                        if (m != 0)
                                        {
                                            break memberBlock;
                                        }
                                        continue memberLoop;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    fline = fline.getNext();
                    if (m != 0)
                    {
                        break bundleLoop;
                    }
                    continue forwardLoop;
                }
            }
            break;
        }
        // Backward pass buffer: points are gathered from the target back toward the source and
        // replayed in reverse for each member.
        List points = new ArrayList(50);
        ListCell fle = backwardBundles.firstCell();
        Object bundleObject = null;
        Node ntr_ = null;
        boolean bNewAnch = false;
        int phase;
        backwardLoop:
        while (true)
        {
            ListCell loop1;
            if (fle != null)
            {
                Bundle bundle = (Bundle) fle.getValue();
                loop1 = bundle.members.firstCell();
                if (m == 0)
                {
                    ListCell cell = loop1;
                    memberLoop:
                    while (cell != null)
                    {
                        Edge e1 = (Edge) cell.getValue();
                        bundleObject = g;
                        if (m == 0)
                        {
                            EdgeLayout pd;
                            // Members handled in the forward pass are already in g, so their tails
                            // are appended to the paths built there.
                            if (!((GraphLayoutBase) bundleObject).containsEdge(e1))
                            {
                                g.reinsertEdge(e1);
                                pd = g.edgePath(e1);
                                pd.clearPoints();
                                if (m != 0)
                                {
                                    pd = g.edgePath(e1);
                                }
                            }
                            else
                            {
                                pd = g.edgePath(e1);
                            }
                            // The walk starts from the piece that runs from the member's backward
                            // bundle node to its original target.
                            Node ntr = bundle.anchor;
                            Node target = e1.target();
                            while (true)
                            {
                                Edge e2 = ntr.getEdgeTo(target);
                                points.clear();
                                while (true)
                                {
                                    if (e2 != null)
                                    {
                                        EdgeLayout segment = g.edgePath(e2);
                                        ntr = e2.target();
                                        target = e1.target();
                                        if (m != 0)
                                        {
                                            break;
                                        }
                                        // The piece reaching the original target supplies the
                                        // target point; a piece ending at a bundle node
                                        // contributes its end point.
                                        if (ntr == target)
                                        {
                                            pd.setTargetPoint(segment.getTargetPoint());
                                            if (m != 0)
                                            {
                                                points.add(g.getTargetPoint(e2));
                                            }
                                        }
                                        else
                                        {
                                            points.add(g.getTargetPoint(e2));
                                        }
                                        // The piece's bends are gathered last to first, matching
                                        // the backward direction of the walk.
                                        int q = segment.pointCount() - 1;
                                        while (true)
                                        {
                                            reversePointBlock:
                                            {
                                                if (q >= 0)
                                                {
                                                    points.add(segment.getPoint(q));
                                                    q--;
                                                    if (m != 0)
                                                    {
                                                        break reversePointBlock;
                                                    }
                                                    if (m == 0)
                                                    {
                                                        continue;
                                                    }
                                                }
                                                // Reaching the original source supplies the source
                                                // point; otherwise the piece's start point is
                                                // gathered and the walk continues.
                                                if (e2.source() == e1.source())
                                                {
                                                    pd.setSourcePoint(segment.getSourcePoint());
                                                    if (m == 0)
                                                    {
                                                        break;
                                                    }
                                                }
                                            }
                                            points.add(g.getSourcePoint(e2));
                                            break;
                                        }
                                        // findBackwardPoint gives the previous piece, or null at
                                        // the source, outside the backward chain, or where the
                                        // forward pass already wrote the front part.
                                        e2 = findBackwardPoint(e2.source(), e1);
                                        if (m == 0)
                                        {
                                            continue;
                                        }
                                    }
                                    // points were collected from the target backwards
                                    int q = points.size() - 1;
                                    // Example: gathered [t, p2, p1, s] are added as s, p1, p2, t,
                                    // so the tail runs from source side to target side.
                                    while (true)
                                    {
                                        if (q >= 0)
                                        {
                                            Point pt = (Point) points.get(q);
                                            pd.addPoint(pt.x, pt.y);
                                            q--;
                                            if (m != 0)
                                            {
                                                break;
                                            }
                                            if (m == 0)
                                            {
                                                continue;
                                            }
                                        }
                                        cell = cell.getNext();
                                        break;
                                    }
                                    if (m != 0)
                                    {
                                        break memberLoop;
                                    }
                                    continue memberLoop;
                                }
                            }
                        }
                        phase = 1;
                        break backwardLoop;
                    }
                    // Next backward bundle; once none remain, the anchors are removed.
                    fle = fle.getNext();
                    if (m == 0)
                    {
                        continue;
                    }
                    loop1 = forwardBundles.firstCell();
                }
            }
            else
            {
                // After all paths are rebuilt, each forward bundle node still in g is removed; the
                // backward ones follow in the phase loop.
                loop1 = forwardBundles.firstCell();
            }
            fle = loop1;
            while (true)
            {
                if (fle != null)
                {
                    ntr_ = ((Bundle) fle.getValue()).anchor;
                    bNewAnch = g.containsNode(ntr_);
                    if (m != 0)
                    {
                        phase = 2;
                        break;
                    }
                    if (bNewAnch)
                    {
                        g.removeNode(ntr_);
                    }
                    fle = fle.getNext();
                    if (m == 0)
                    {
                        continue;
                    }
                }
                // The phase loop then removes backward bundle nodes: phase 0 takes the next
                // bundle, 1 checks that g still contains its node, and the default case removes it
                // and advances.
                fle = backwardBundles.firstCell();
                phase = 0;
                break;
            }
            break;
        }
        while (true)
        {
            switch (phase)
            {
                case 0:
                    if (fle != null)
                    {
                        bundleObject = fle.getValue();
                        phase = 1;
                        continue;
                    }
                    break;
                case 1:
                    ntr_ = ((Bundle) bundleObject).anchor;
                    bNewAnch = g.containsNode(ntr_);
                    phase = 2;
                    continue;
                default:
                    if (bNewAnch)
                    {
                        g.removeNode(ntr_);
                    }
                    fle = fle.getNext();
                    if (m != 0)
                    {
                        break;
                    }
                    phase = 0;
                    continue;
            }
            return;
        }
    }

    // Next edge to follow from bundle node n towards the target of e;
    // null once n is that target or not a forward bundle node.
    private Edge findForwardPoint(Node n, Edge e)
    {
            // The walk has reached the original target.
            if (n == e.target())
            {
                return null;
            }
            // Not a forward bundle node, for example a backward one, so the forward walk ends
            // there.
            Bundle rc = (Bundle) this.forwardByNode.get(n);
            if (rc == null)
            {
                return null;
            }
            // The member's own exit from this node: the piece to its target, or the connector to a
            // backward bundle.
            Edge ret = (Edge) rc.edgeMap.get(e);
            if (ret == null)
            {
                // No entry means the member was carried on as pending to the next forward bundle
                // of the key, so the chain connector is followed; when it is null, the walk ends.
                ret = rc.lastEdge;
            }
            return ret;
    }

    // Next edge to follow from bundle node n back towards the source of e;
    // null once n is that source, not a backward bundle node, or the edge
    // leads into a forward bundle node.
    private Edge findBackwardPoint(Node n, Edge e)
    {
            if (n == e.source())
            {
                return null;
            }
            Bundle rc = (Bundle) this.backwardByNode.get(n);
            if (rc == null)
            {
                return null;
            }
            // The member's own entry into this node: the piece from its source, or the connector
            // from its forward parent.
            Edge ret = (Edge) rc.edgeMap.get(e);
            if (ret == null)
            {
                // No entry means the member came from the earlier backward bundle of the chain
                // through its connector.
                ret = rc.firstEdge;
            }
            // A piece whose source is a forward bundle node was already written by the forward
            // pass, so the backward walk stops before it.
            if ((ret != null) && (this.forwardByNode.containsKey(ret.source())))
            {
                return null;
            }
            return ret;
    }

    /**
     * Frees the bend store only when alignBundles created it, since bendIndex and bendStore are
     * set together, and drops the lists and maps; emitBundledEdges cannot run after this. grid is
     * kept.
     */
    public void release(GraphLayoutBase g)
    {
        if (bendIndex != null){
        bendIndex.dispose();
        g.disposeEdgeMap(bendStore);
        bendStore = null;
        bendIndex = null;
        }
        forwardByNode = null;
        backwardByNode = null;
        forwardBundles = null;
        backwardBundles = null;
    }

    /**
     * A group of original edges sharing a key, routed through one bundle node for one layer pair
     * and doubly linked to same-key bundles of other pairs.
     */
    static final class Bundle
    {
        /**
         * Group id shared by every member, taken from the source group for forward bundles and the
         * target group for backward ones.
         */
        public Object key;
        /**
         * Original edges in scan order; members with the same source node (forward) or target node
         * (backward) are adjacent.
         */
        public EdgeList2 members = new EdgeList2();
        /**
         * Forward members that still need a backward bundle; this set is moved on to the next
         * forward bundle of the key and nulled here when chained.
         */
        public Set pendingEdges = new HashSet();
        /**
         * The bundle node created in the inserted layer.
         */
        public Node anchor;
        /**
         * Connector to the next bundle of the chain, used by findForwardPoint for members without
         * an edgeMap entry.
         */
        public Edge lastEdge;
        /**
         * Connector from the previous bundle of the chain, used by findBackwardPoint for members
         * without an edgeMap entry.
         */
        public Edge firstEdge;
        public Bundle prev;
        public Bundle next;
        /**
         * Original edge to the piece leaving (forward) or entering (backward) this bundle node for
         * it, or to the connector joining a forward bundle to a backward one.
         */
        public Map edgeMap = new HashMap();

        public Bundle(Object key)
        {
            this.key = key;
        }
    }
}
