/*
 * Orders edges by a value stored for each edge's target node in a data provider registered on the
 * graph under nodeOrderKey.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.util.Comparator;

public class NodeOrderComparator implements Comparator
{
    public static final Object nodeOrderKey = "y.layout.tree.TreeLayouter.NODE_ORDER_DPKEY";

    public int compare( Object object1, Object object2 )
    {
        Edge e1 = (Edge) object1;
        Edge e2 = (Edge) object2;
        Node n1 = e1.target();
        Node n2 = e2.target();
        // The provider is looked up on the first edge's graph; without it every pair compares
        // equal.
        DataProvider nodeOrder = n1.getGraph().getDataProvider(
            nodeOrderKey );
        if ( nodeOrder == null ) return 0;

        Object i1 = nodeOrder.get( n1 );
        Object i2 = nodeOrder.get( n2 );

        // Values that are missing or not Comparable sort before Comparable ones and tie with each
        // other.
        if ( !( i1 instanceof Comparable ) )
        {
            if ( i2 instanceof Comparable )
            {
                return -1;
            }
            return 0;
        }
        Comparable c1 = (Comparable) i1;
        if ( !( i2 instanceof Comparable ) )
        {
            return 1;
        }
        return c1.compareTo( i2 );
    }
}
