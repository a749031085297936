package com.velmetia.layout;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.partition.GraphReducer;
import com.velmetia.obf.util.Log;

import java.util.Comparator;

/**
 * Layout, das Knoten mit genau einer eingehenden und einer ausgehenden Kante
 * zu Ketten zusammenfasst, die Knoten einer Kette auf eine gemeinsame
 * Mittellinie setzt und die übrigen Knoten danach in Richtung des Medians
 * ihrer Nachbarn verschiebt.
 */
public class BalancedLayout extends AbstractLayout {

    /**
     * Führt das Layout aus.
     * Berechnet zuerst ein vorläufiges Layout, fasst die Knoten zu Ketten
     * zusammen, ordnet die Ketten und setzt danach die Positionen der Knoten
     * im Originalgraph.
     */
    protected void computeLayout(NodeList[] nodeListArray, DataMap2 dm) {
        /*----------------- Vorläufiges Layout für den Graph --------------------------*/
        layoutNodeLists(graph, nodeListArray);
        /*----------------- Kettenknoten im Basisgraph bauen --------------------------------------------*/
        Graph baseGraph = new Graph();
        NodeMap chainMap = baseGraph.createNodeMap();
        assignChains(graph, nodeListArray, baseGraph, chainMap);
        /*----------------- Reihenfolge der Knoten im Basisgraph berechnen --------*/
        NodeList nl = GraphReducer.orderNodes(baseGraph);
        /* Positionieren der Ketten in dieser Reihenfolge */
        double minX[] = new double[nodeListArray.length];
        NodeCursor basecursor = nl.nodes();
        while (basecursor.ok()) {
            NodeList nnl = (NodeList) chainMap.get(basecursor.node());
            /* Gemeinsame Mittellinie: größter Mindestwert über alle Reihen der Kette */
            double centerLine = 0;
            NodeCursor ncNnl = nnl.nodes();
            while (ncNnl.ok()) {
                Node nv = ncNnl.node();
                int dn = dm.getInt(nv);
                // The common center must clear the free space in every row the chain touches.
                // Example: minX values 0 and 30 with widths 20 and 40 give 10 and 50, so the
                // center becomes 50.
                double minXX = minX[dn] + graph.getWidth(nv) / 2;
                centerLine = Math.max(centerLine, minXX);
                ncNnl.next();
            }
            // Second pass, because the center is only known after every member was seen.
            ncNnl = nnl.nodes();
            while (ncNnl.ok()) {
                Node nv = ncNnl.node();
                // Continuing the example, width 40 and nodeDistance 10 leave that row free from 80
                // on.
                int dn = dm.getInt(nv);
                /* Setzen der gemeinsamen Mittellinie */
                graph.setCenter(nv, centerLine, graph.getCenterY(nv));
                /* Der nächste Knoten dieser Reihe beginnt rechts von diesem Knoten */
                minX[dn] = centerLine + graph.getWidth(nv) / 2 + nodeDistance;
                ncNnl.next();
            }
            basecursor.next();
        }
        balanceLayout(nodeListArray);
    }

    /**
     * Fasst einfache Knoten zu Ketten zusammen; jede Kette wird durch einen
     * Knoten im Basisgraph vertreten (chainMap: Basisknoten -> Kette).
     */
    void assignChains(Graph gr, NodeList[] nodeListArray, Graph baseGraph, NodeMap chainMap) {
        NodeMap baseMap = gr.createNodeMap();
        for (NodeCursor nc = gr.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            boolean isSimpleNode = isSimpleNode(v);
            if (isSimpleNode) {
                // A non-null entry means v was already collected while growing the chain of an
                // earlier node.
                if (baseMap.get(v) == null) {
                    /*-------------------------------------------------------------------------------
                     * Erstellen zunächst eine Kette mit dem Knoten v.
                     * Erweitern die Kette so weit wie möglich, erst über die Vorgänger,
                     * dann über die Nachfolger.
                     * Dann speichern diese Kette mit einem neuen Knoten im Basisgraph.
                     *-------------------------------------------------------------------------------*/
                    NodeList chain = new NodeList();
                    chain.add(v);
                    Node baseNode = baseGraph.createNode();
                    baseMap.set(v, baseNode);

                    // A simple node has exactly one in-edge and one out-edge, so these edges
                    // exist; each walk stops at the first non-simple node, which stays out of the
                    // chain.
                    Node vhand = v.firstInEdge().source();
                    while (isSimpleNode(vhand)) {
                        baseMap.set(vhand, baseNode);
                        chain.addFirst(vhand);
                        vhand = vhand.firstInEdge().source();
                    }
                    vhand = v.firstOutEdge().target();
                    while (isSimpleNode(vhand)) {
                        baseMap.set(vhand, baseNode);
                        chain.addLast(vhand);
                        vhand = vhand.firstOutEdge().target();
                    }
                    chainMap.set(baseNode, chain);
                }
            }
            else {
                /* bauen eine einzelne Ketteninstanz */
                Node baseNode = baseGraph.createNode();
                NodeList chain = new NodeList();
                chain.add(v);
                chainMap.set(baseNode, chain);
                baseMap.set(v, baseNode);
            }
        }
        int chainNumber = gr.nodeCount();
        /*-------------------------------------------------------------
         * Kettenordnungen nun unter Berücksichtigung von Konflikten
         * im Basisgraph aufrechterhalten,
         * über jede Reihe gehend
         *-------------------------------------------------------------*/
        int verticalSequenceNumber[] = new int[chainNumber];
        for (int row = 0; row < nodeListArray.length; row++) {
            int highestVert = 0;
            NodeList nl = nodeListArray[row];
            NodeCursor nc = nl.nodes();
            for (nc.toFirst(); nc.ok(); nc.next()) {
                Node n = nc.node();
                Node bn = (Node) baseMap.get(n);
                int notyet = verticalSequenceNumber[bn.index()];
                // Zero means no number from an earlier row, since numbering starts at 1. A number
                // below the highest seen further left in this row means this chain would cross
                // another one, so it is split at n.
                if (notyet != 0) {
                    /* Kette existiert bereits */
                    if (notyet >= highestVert)
                        highestVert = notyet; /* höchsten vertikalen Wert merken */
                    else {
                        /* Konflikte mit Ketten? => Kette aufteilen. */
                        NodeList chain = (NodeList) chainMap.get(bn);
                        Node newBn = baseGraph.createNode();
                        NodeList newChain = new NodeList();
                        chainMap.set(newBn, newChain);
                        // Moves n and the simple nodes after it into a new chain and drops as many
                        // nodes from the end of the old chain, which relies on them being its
                        // tail.
                        Node head = n;
                        while (isSimpleNode(head)) {
                            baseMap.set(head, newBn);
                            newChain.addLast(head);
                            chain.popLast();
                            head = head.firstOutEdge().target();
                        }
                    } // split node
                }
            }
            /* Ketten dieser Reihe neu durchnummerieren und benachbarte Ketten verbinden */
            nc.toFirst();
            Node lastChainNode = (Node) baseMap.get(nc.node());
            int lastVertNumber = 1;
            verticalSequenceNumber[lastChainNode.index()] = lastVertNumber++;
            for (nc.next(); nc.ok(); nc.next()) {
                Node lastBn = (Node) baseMap.get(nc.node()); // nächster Knoten
                // Records the left-to-right order of neighbouring chains in the base graph for the
                // ordering step; an existing edge is not added again.
                Edge e = lastChainNode.getEdgeTo(lastBn);
                if (e == null) {
                    /* Kante zwischen den benachbarten Ketten anlegen */
                    baseGraph.createEdge(lastChainNode, lastBn);
                }
                // Numbers are per row and overwrite those from earlier rows.
                verticalSequenceNumber[lastBn.index()] = lastVertNumber++;
                /* Vorrücken bis nächsten Knoten */
                lastChainNode = lastBn;
            }
        }
        // baseMap is only needed while building chains; chainMap stays with the caller.
        gr.disposeNodeMap(baseMap);
    }

    /**
     * Wahr, wenn der Knoten genau eine eingehende und eine ausgehende Kante hat.
     */
    private boolean isSimpleNode(Node v) {
        if (v.inDegree() != 1) return false;
        if (v.outDegree() != 1) return false;
        return true;
    }

    /**
     * Verschiebt die Knoten, die keine einfachen Kettenknoten sind, in Richtung
     * des Medians ihrer Nachbarn, ohne sie nach links zu bewegen.
     */
    void balanceLayout(NodeList[] nodeListArray) {
        Log.debug(this, "balanceLayout");
        /*------------------------------------------------------------
          * Aus- und eingehende Kanten jedes Knotens nach der x-Position
          * des Ziel- bzw. Quellknotens sortieren.
          *------------------------------------------------------------*/
        Comparator compTarget = new Comparator() {
            public int compare(Object edgeObjA, Object edgeObjB) {
                Edge edgeA = (Edge) edgeObjA;
                Edge edgeB = (Edge) edgeObjB;
                Node nodeA = edgeA.target();
                Node nodeB = edgeB.target();
                return compareNodes(BalancedLayout.this, nodeA, nodeB);
            }
        };
        Comparator compSource = new Comparator() {
            public int compare(Object edgeObjA, Object edgeObjB) {
                Edge edgeA = (Edge) edgeObjA;
                Edge edgeB = (Edge) edgeObjB;
                Node nodeA = edgeA.source();
                Node nodeB = edgeB.source();
                return compareNodes(BalancedLayout.this, nodeA, nodeB);
            }
        };
        // Sorted once, before any node moves, so the order reflects x positions from before
        // balancing. medianX takes the middle entry of the neighbour cursor, which is a median
        // only when neighbours are ordered by x.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            v.sortOutEdges(compTarget);
            v.sortInEdges(compSource);
        }
        /*------------------------------------------------------------------------------
          * Drei Runden: erst von oben nach unten, dann von unten nach oben.
          * Jede Reihe wird von rechts nach links durchlaufen.
          *------------------------------------------------------------------------------*/
        for (int searchround = 0; searchround < 3; searchround++) {
            /* von oben nach unten, ohne die erste Reihe */
            for (int row = 1; row < nodeListArray.length; row++) {
                // The rightmost node of a row has no neighbour limiting it.
                double upperLimitX = java.lang.Double.MAX_VALUE;
                NodeList nextRowNl = nodeListArray[row];
                NodeCursor rowNc = nextRowNl.nodes();
                Log.debug(this, "ROW : " + row);
                for (rowNc.toLast(); rowNc.ok(); rowNc.prev()) {
                    Node v = rowNc.node();
                    Log.debug(this, "balancing node "+v+" old centerX = "+graph.getCenter(v).getX());

                    if (!isSimpleNode(v)) {
                        double targetPos = medianX(v, v.predecessors());
                        targetPos -= graph.getWidth(v) / 2;
                        Log.debug(this, "medianX = "+targetPos+"  upperLimitX = "+upperLimitX);
                        // Caps the left edge so the right edge stays nodeDistance left of the node
                        // placed just before in this right-to-left pass. The next line forbids
                        // moving left, so on a conflict the node stays put. Example: median center
                        // 100 and width 20 give 90; a right neighbour at x 105 with distance 10
                        // caps it at 95 - 20 = 75; a current x of 80 keeps 80.
                        targetPos = Math.min(targetPos, upperLimitX - graph.getWidth(v));
                        targetPos = Math.max(graph.getX(v), targetPos);
                        Log.debug(this, "node " +v+ " previous posX = "+graph.getX(v) +" freshX = "+targetPos);
                        graph.setLocation(v, new Point(targetPos, graph.getY(v)));
                    }

                    // Uses the final x of v, moved or not, including simple nodes, which are never
                    // moved here.
                    upperLimitX = graph.getX(v) - getNodeDistance();
                }
            }
            /* von unten nach oben, ohne die letzte Reihe */
            for (int row = nodeListArray.length - 2; row >= 0; row--) {
                double upperLimitX = java.lang.Double.MAX_VALUE;
                NodeList nextRowNl = nodeListArray[row];
                NodeCursor rowNc = nextRowNl.nodes();
                for (rowNc.toLast(); rowNc.ok(); rowNc.prev()) {
                    Node v = rowNc.node();
                    if (!isSimpleNode(v)) {
                        double targetPos = medianX(v, v.successors());
                        targetPos -= graph.getWidth(v) / 2;
                        targetPos = Math.min(targetPos, upperLimitX - graph.getWidth(v));
                        targetPos = Math.max(graph.getX(v), targetPos);
                        graph.setLocation(v, new Point(targetPos, graph.getY(v)));
                    }
                    upperLimitX = graph.getX(v) - getNodeDistance();
                }
            }
        }
    }

    private int compareX(Node nodeA, Node nodeB) {
        double xa = graph.getX(nodeA);
        double xb = graph.getX(nodeB);
        return compareDoubles(xa, xb);
    }

    /**
     * Returns 0 for equal values and also when either value is NaN.
     */
    private static int compareDoubles(double a, double b) {
        if (a > b) return 1;
        else if (a < b) return -1;
        return 0;
    }

    /**
     * Liefert die x-Koordinate des Mittelpunkts des mittleren Knotens im Cursor,
     * oder die des Knotens v selbst, falls der Cursor leer ist.
     */
    double medianX(Node v, NodeCursor nc) {
        // With no neighbours the own center is returned; minus half the width that is the current
        // x, so the node does not move.
        if (!nc.ok()) {
            /* return original Position */
            return graph.getCenter(v).getX();
        }
        // Steps to the lower middle: 4 neighbours give 1 step (second entry), 5 give 2 (third).
        // The cursor is consumed and must start at its first entry.
        int de = (nc.size() - 1) / 2;
        while (de > 0) {
            nc.next();
            de--;
        }
        return graph.getCenter(nc.node()).getX();
    }

    static int compareNodes(BalancedLayout instance, Node nodeA, Node nodeB) {
        return instance.compareX(nodeA, nodeB);
    }

}
