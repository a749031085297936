/*
 * Orders edges by an int rank of their end nodes, using port sides and coordinates as
 * tie-breakers; in rank mode it orders nodes directly. The mode fixed at construction picks the
 * chain in compare. The port modes and the node-first and edge-first chains use sourcePortRank and
 * targetPortRank, while the X_FIRST modes compare raw x coordinates of the end points. Equality
 * depends on the identity of the rank array and on the mode.
 */
package com.velmetia.layout.hierarchic;

import com.velmetia.labels.Direction;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

class RankComparator
    implements Comparator
{

    /**
     * Indexed by Node.index(), so the array needs an entry for every index of a compared node, or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    protected int rank[];
    protected byte mode;
    public static final byte MODE_NODE_FIRST = 0;
    public static final byte MODE_EDGE_FIRST = 1;
    public static final byte MODE_RANK = 2;
    public static final byte MODE_SOURCE_PORT = 3;
    public static final byte MODE_TARGET_PORT = 4;
    public static final byte MODE_SOURCE_PORT_X_FIRST = 5;
    public static final byte MODE_TARGET_PORT_X_FIRST = 6;

    public RankComparator(int rank[], byte mode)
    {
        this.rank = rank;
        this.mode = mode;
    }

    public int compare(Object o1, Object o2)
    {
        switch(mode)
        {
        // Keys in order: source rank, target port rank, target rank, source port rank. Each later
        // key only breaks ties of the earlier ones.
        case MODE_NODE_FIRST:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                Node n1a = e1.getSource();
                Node n2a = e2.getSource();
                int result = ComparisonUtil.compare(rank[n1a.index()], rank[n2a.index()]);
                if(result == 0)
                {
                    int a = ComparisonUtil.compare(targetPortRank(Direction.forTarget(graph, e1), graph.getTargetPoint(e1)), targetPortRank(Direction.forTarget(graph, e2), graph.getTargetPoint(e2)));
                    if(a == 0)
                    {
                        Node n1b = e1.getTarget();
                        Node n2b = e2.getTarget();
                        result = ComparisonUtil.compare(rank[n1b.index()], rank[n2b.index()]);
                        if(result == 0)
                            result = ComparisonUtil.compare(sourcePortRank(Direction.forSource(graph, e1), graph.getSourcePoint(e1)), sourcePortRank(Direction.forSource(graph, e2), graph.getSourcePoint(e2)));
                    } else
                    {
                        result = a;
                    }
                }
                return result;
            }

        // Same chain with the ends swapped: target rank, source port rank, source rank, target
        // port rank.
        case MODE_EDGE_FIRST:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                Node n1a = e1.getTarget();
                Node n2a = e2.getTarget();
                int result = ComparisonUtil.compare(rank[n1a.index()], rank[n2a.index()]);
                if(result == 0)
                {
                    int a = ComparisonUtil.compare(sourcePortRank(Direction.forSource(graph, e1), graph.getSourcePoint(e1)), sourcePortRank(Direction.forSource(graph, e2), graph.getSourcePoint(e2)));
                    if(a == 0)
                    {
                        Node n1b = e1.getSource();
                        Node n2b = e2.getSource();
                        result = ComparisonUtil.compare(rank[n1b.index()], rank[n2b.index()]);
                        if(result == 0)
                        {
                            result = ComparisonUtil.compare(targetPortRank(Direction.forTarget(graph, e1), graph.getTargetPoint(e1)), targetPortRank(Direction.forTarget(graph, e2), graph.getTargetPoint(e2)));
                            return result;
                        }
                    } else
                    {
                        result = a;
                    }
                }
                return result;
            }

        // In this mode the compared objects are nodes, not edges.
        case MODE_RANK:
            return ComparisonUtil.compare(rank[((Node)o1).index()], rank[((Node)o2).index()]);

        case MODE_SOURCE_PORT:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                return ComparisonUtil.compare(sourcePortRank(Direction.forSource(graph, e1), graph.getSourcePoint(e1)), sourcePortRank(Direction.forSource(graph, e2), graph.getSourcePoint(e2)));
            }

        case MODE_TARGET_PORT:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                return ComparisonUtil.compare(targetPortRank(Direction.forTarget(graph, e1), graph.getTargetPoint(e1)), targetPortRank(Direction.forTarget(graph, e2), graph.getTargetPoint(e2)));
            }

        // Source rank first, then the target point x, then the source point x, compared as doubles
        // with no side or strength involved, so 12.3 against 12.7 still decides.
        case MODE_SOURCE_PORT_X_FIRST:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                Node n1a = e1.getSource();
                Node n2a = e2.getSource();
                int result = ComparisonUtil.compare(rank[n1a.index()], rank[n2a.index()]);
                if(result == 0)
                {
                    result = ComparisonUtil.compare(graph.getTargetPoint(e1).x, graph.getTargetPoint(e2).x);
                    if(result == 0)
                        result = ComparisonUtil.compare(graph.getSourcePoint(e1).x, graph.getSourcePoint(e2).x);
                }
                return result;
            }

        // Target rank first, then the source point x, then the target point x.
        case MODE_TARGET_PORT_X_FIRST:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                Node n1a = e1.getTarget();
                Node n2a = e2.getTarget();
                int result = ComparisonUtil.compare(rank[n1a.index()], rank[n2a.index()]);
                if(result == 0)
                {
                    result = ComparisonUtil.compare(graph.getSourcePoint(e1).x, graph.getSourcePoint(e2).x);
                    if(result == 0)
                        result = ComparisonUtil.compare(graph.getTargetPoint(e1).x, graph.getTargetPoint(e2).x);
                }
                return result;
            }
        }
        // Reached only for a mode outside the seven constants, since every case returns.
        throw new IllegalStateException((new StringBuilder()).append("Unknown mode ").append(mode).toString());
    }

    /**
     * With no label the rank is 0. The coordinates count only when label.isStrong(), so otherwise
     * all labels on one side tie. The casts cut toward zero, turning 12.7 into 12 and -3.9 into
     * -3. At the top, y = 25 gives 9975. At the left, x = 40 gives -20040.
     */
    public static final int sourcePortRank(Direction label, Point point)
    {
        int result = 0;
        if(label != null)
        {
            int x = label.isStrong() ? (int)point.x : 0;
            int y = label.isStrong() ? (int)point.y : 0;
            // Sides keep separate ranges only while strong coordinates stay small: north y = 20000
            // gives -10000, the same as south y = 0.
            if(label.isNorth())
                result = 10000 - y;
            else
            if(label.isSouth())
                result = -10000 + y;
            else
            if(label.isWest())
                result = -20000 - x;
            else
                result = x;
        }
        return result;
    }

    /**
     * Follows sourcePortRank with the north and south y terms reversed, and with east instead of
     * west placed below -20000. For strong ports, north y = 25 gives 10025, south y = 25 gives
     * -10025 and east x = 40 gives -20040.
     */
    public static final int targetPortRank(Direction label, Point point)
    {
        int result = 0;
        if(label != null)
        {
            int x = label.isStrong() ? (int)point.x : 0;
            int y = label.isStrong() ? (int)point.y : 0;
            if(label.isNorth())
                result = 10000 + y;
            else
            if(label.isSouth())
                result = -10000 - y;
            else
            if(label.isEast())
                result = -20000 - x;
            else
                result = x;
        }
        return result;
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof RankComparator))
            return false;
        // The array is compared by reference, and hashCode uses the array's identity hash, which
        // matches that check. Two comparators over separate arrays with equal contents are
        // therefore not equal.
        return this == o || rank == ((RankComparator)o).rank && mode == ((RankComparator)o).mode;
    }

    public int hashCode()
    {
        return 31 * (rank == null ? 0 : rank.hashCode()) + mode;
    }
}
