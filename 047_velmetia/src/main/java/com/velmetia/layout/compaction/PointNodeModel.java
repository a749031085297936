/*
 * Node model that treats every node as a point: all four borders are 0, spacing and weight factor
 * are 1, and it always reports valid and finished. Whether a node is allowed or movable is decided
 * by layoutGraph.accepts, so setLayoutGraph must be called first. clearState does nothing.
 */
package com.velmetia.layout.compaction;

import com.velmetia.obf.edgelabel.EdgeLabelHost;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.Diagnostics;

class PointNodeModel implements NodeModel
{
	private EdgeLabelHost layoutGraph;

    public boolean isValid ()
    {
        return true;
    }

	public void setLayoutGraph(EdgeLabelHost g)
	{
		Diagnostics.info(this, "Point Node Model !");

		this.layoutGraph = g;
	}

	public boolean isNodeAllowed(Node node)
	{
		return layoutGraph.accepts(node);
	}

	public int getLeftBorder(Node node)
	{
		return 0;
	}

	public int getRightBorder(Node node)
	{
		return 0;
	}

	public boolean isNodeMovable(Node node)
	{
		return layoutGraph.accepts(node);
	}

	public double getWeightFactor()
	{
		return 1;
	}

	public int getSpacing()
	{
		return 1;
	}

	public boolean isFinished()
	{
		return true;
	}

	public int getTopBorder(Node node)
	{
		return 0;
	}

	public int getBottomBorder(Node node)
	{
		return 0;
	}

	public void clearState()
	{
	}
}
