/*
 * Orders edges by a double looked up per end node in a DoubleMap, using port positions as
 * tie-breakers; in value mode it orders the compared objects directly by their value. The mode
 * chosen at construction picks the key chain in compare, and an unknown mode fails only when
 * compare runs. sourcePortOffset and targetPortOffset turn a port's side and coordinate into one
 * double, so that ports on different sides fall in different ranges.
 */
package com.velmetia.layout.hierarchic;

import com.velmetia.labels.Direction;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

class NodeComparator
    implements Comparator
{

    /**
     * Looked up for end nodes in the edge modes, and for the compared objects themselves in
     * MODE_VALUE.
     */
    protected DoubleMap valueProvider;
    protected byte mode;
    public static final byte MODE_NODE_FIRST = 0;
    public static final byte MODE_EDGE_FIRST = 1;
    public static final byte MODE_VALUE = 2;
    public static final byte MODE_SOURCE_PORT = 3;
    public static final byte MODE_TARGET_PORT = 4;

    public NodeComparator(DoubleMap valueProvider, byte mode)
    {
        this.valueProvider = valueProvider;
        this.mode = mode;
    }

    public int compare(Object o1, Object o2)
    {
        switch(mode)
        {
        // Keys in order: source node value, target port offset, target node value, source port
        // offset. A later key is used only when all earlier ones tie.
        case MODE_NODE_FIRST:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                // The graph is taken from e1 alone, so both edges must belong to the same
                // GraphLayoutBase.
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                Node n1a = e1.getSource();
                Node n2a = e2.getSource();
                int result = ComparisonUtil.compare(valueProvider.getDouble(n1a), valueProvider.getDouble(n2a));
                if(result == 0)
                {
                    int a = ComparisonUtil.compare(targetPortOffset(Direction.forTarget(graph, e1), graph.getTargetPoint(e1)), targetPortOffset(Direction.forTarget(graph, e2), graph.getTargetPoint(e2)));
                    if(a == 0)
                    {
                        Node n1b = e1.getTarget();
                        Node n2b = e2.getTarget();
                        result = ComparisonUtil.compare(valueProvider.getDouble(n1b), valueProvider.getDouble(n2b));
                        if(result == 0)
                            result = ComparisonUtil.compare(sourcePortOffset(Direction.forSource(graph, e1), graph.getSourcePoint(e1)), sourcePortOffset(Direction.forSource(graph, e2), graph.getSourcePoint(e2)));
                    } else
                    {
                        result = a;
                    }
                }
                return result;
            }

        // Same chain with the ends swapped: target node value, source port offset, source node
        // value, target port offset.
        case MODE_EDGE_FIRST:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                Node n1a = e1.getTarget();
                Node n2a = e2.getTarget();
                int result = ComparisonUtil.compare(valueProvider.getDouble(n1a), valueProvider.getDouble(n2a));
                if(result == 0)
                {
                    int a = ComparisonUtil.compare(sourcePortOffset(Direction.forSource(graph, e1), graph.getSourcePoint(e1)), sourcePortOffset(Direction.forSource(graph, e2), graph.getSourcePoint(e2)));
                    if(a == 0)
                    {
                        Node n1b = e1.getSource();
                        Node n2b = e2.getSource();
                        result = ComparisonUtil.compare(valueProvider.getDouble(n1b), valueProvider.getDouble(n2b));
                        if(result == 0)
                        {
                            result = ComparisonUtil.compare(targetPortOffset(Direction.forTarget(graph, e1), graph.getTargetPoint(e1)), targetPortOffset(Direction.forTarget(graph, e2), graph.getTargetPoint(e2)));
                            return result;
                        }
                    } else
                    {
                        result = a;
                    }
                }
                return result;
            }

        case MODE_VALUE:
            return ComparisonUtil.compare(valueProvider.getDouble(o1), valueProvider.getDouble(o2));

        case MODE_SOURCE_PORT:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                return ComparisonUtil.compare(sourcePortOffset(Direction.forSource(graph, e1), graph.getSourcePoint(e1)), sourcePortOffset(Direction.forSource(graph, e2), graph.getSourcePoint(e2)));
            }

        case MODE_TARGET_PORT:
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                GraphLayoutBase graph = (GraphLayoutBase)e1.getGraph();
                return ComparisonUtil.compare(targetPortOffset(Direction.forTarget(graph, e1), graph.getTargetPoint(e1)), targetPortOffset(Direction.forTarget(graph, e2), graph.getTargetPoint(e2)));
            }
        }
        // Reached only when mode is none of the five constants, since every case returns.
        throw new IllegalStateException((new StringBuilder()).append("Unknown mode ").append(mode).toString());
    }

    /**
     * A null direction gives 0. North ports lie near 0.1, south near -0.1, west near -0.3 and any
     * other side near 0, with the coordinate divided by 10000 ordering ports within a side. North
     * y = 25 gives 0.1 - 0.0025 = 0.0975; west x = 40 gives -0.304.
     */
    public static double sourcePortOffset(Direction label, Point point)
    {
        double result = 0.0D;
        if(label != null)
        {
            double x = point.x;
            double y = point.y;
            // The side ranges stay apart only for small coordinates: north y = 2000 gives -0.1,
            // the same as south y = 0.
            if(label.isNorth())
                result = 0.10000000000000001D - y / 10000D;
            else
            if(label.isSouth())
                result = -0.10000000000000001D + y / 10000D;
            else
            if(label.isWest())
                result = -0.29999999999999999D - x / 10000D;
            else
                result = x / 10000D;
        }
        return result;
    }

    /**
     * Uses the same ranges as sourcePortOffset, but the y term changes sign on north and south,
     * and east takes the place of west near -0.3. South y = 25 gives -0.1025; east x = 40 gives
     * -0.304.
     */
    public static double targetPortOffset(Direction label, Point point)
    {
        double result = 0.0D;
        if(label != null)
        {
            double x = point.x;
            double y = point.y;
            if(label.isNorth())
                result = 0.10000000000000001D + y / 10000D;
            else
            if(label.isSouth())
                result = -0.10000000000000001D - y / 10000D;
            else
            if(label.isEast())
                result = -0.29999999999999999D - x / 10000D;
            else
                result = x / 10000D;
        }
        return result;
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof NodeComparator))
            return false;
        // The provider is compared by reference, so comparators over distinct but equal maps are
        // not equal. hashCode stays consistent because equal comparators share one provider
        // object.
        return this == o || valueProvider == ((NodeComparator)o).valueProvider && mode == ((NodeComparator)o).mode;
    }

    public int hashCode()
    {
        return 31 * (valueProvider == null ? 0 : valueProvider.hashCode()) + mode;
    }
}
