/*
 * Base for node placers that compute a byte value for each child and a Path.Shape for a node.
 * computeChildValues stores computeValue for each child of a node into an Event. computeWithMaps
 * installs the two attribute maps and the graph, calls computeInfo, and clears them in finally, so
 * getPrimaryInfo and getSecondaryInfo work only during computeInfo.
 */
package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Event;
import com.velmetia.obf.graph.Node;

public abstract class AbstractNodePlacer implements Layout, Cloneable
{

    private AttributeMap primaryMap;
    private AttributeMap secondaryMap;
    protected GraphLayoutBase graph;

    /**
     * Always returns null.
     */
    public Handle createLayoutNode(Path path, GraphLayoutBase layoutgraph, Node node)
    {
        return null;
    }

    protected Path.Shape getPrimaryInfo(Node node)
    {
        return (Path.Shape)primaryMap.get(node);
    }

    protected Path.Shape getSecondaryInfo(Node node)
    {
        return (Path.Shape)secondaryMap.get(node);
    }

    public void computeChildValues(Node node, Event event)
    {
        boolean dummy = ControlFlags.halt;
        // Assumes the node belongs to a GraphLayoutBase; the field is cleared again in finally.
        graph = (GraphLayoutBase)node.getGraph();
        try
        {
            Edge edge;
            for(edge = node.firstOutEdge(); edge != null;)
            {
                Node child = edge.target();
                // The byte from computeValue is stored as an int.
                event.setInt(child, computeValue(child));
                edge = edge.nextOutEdge();
                if(dummy)
                    break;
                if(dummy)
                    break;
            }

        }
        finally
        {
            graph = null;
        }
    }

    protected abstract byte computeValue(Node node);

    protected abstract Path.Shape computeInfo(Node node, byte mode);

    /**
     * The secondary map comes first in the parameter list, before the primary map.
     */
    public Path.Shape computeWithMaps(AttributeMap secondarymap, AttributeMap primarymap, GraphLayoutBase layoutgraph, Node node, byte mode)
    {
        primaryMap = primarymap;
        secondaryMap = secondarymap;
        graph = layoutgraph;
        try
        {
            Path.Shape shape = computeInfo(node, mode);
            return shape;
        }
        finally
        {
            graph = null;
            secondaryMap = null;
            primaryMap = null;
        }
    }

    public Object clone()
    {
        try
        {
            // Shallow copy; the checked exception cannot occur for a Cloneable class, and is
            // rethrown unchecked.
            return super.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            throw new RuntimeException(clonenotsupportedexception.toString());
        }
    }
}
