/*
 * Places the nodes of a layout graph on a circle. doLayoutCore takes a node order from the
 * sequencer, which is either the one the caller set or a default built on demand. It then either
 * fits the radius to the node sizes, giving each node an arc in proportion to its size, or puts
 * the nodes at equal angles on the fixed radius. measureNodes fills nodeDiameters, totalDiameter
 * and maxNodeRadius, which computeRadius reads, and layoutGraph must be set before any placement
 * call. The nested angle sequencer orders nodes around a center that doLayoutCore sets to the
 * middle of the nodes' bounds.
 */
package com.velmetia.circular;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.partition.NodeSequencer;

import java.awt.geom.Rectangle2D;

public class CircularLayout extends AbstractLayouter2
{
    /**
     * Orders nodes by the angle of their center around `center`, minus startAngle, after
     * Angles.normalizeAngle. The angles are kept in a node map for the sort.
     */
    class AngleSortSequencer
        implements NodeSequencer
    {

        public com.velmetia.obf.geometry.Point getCenter()
        {
            return center;
        }

        public void setCenter(com.velmetia.obf.geometry.Point point)
        {
            center = point;
        }

        /**
         * Needs a GraphLayoutBase for node centers and a node map, and throws
         * IllegalArgumentException for any other graph. Example: with the center at (0, 0) and
         * startAngle 0, a node centered at (0, 10) gets atan2(10, 0) = π/2 before normalizing.
         */
        public NodeCursor sequence(Graph graph)
        {
            boolean stopping = CircularLayout.stopRequested;
            if(!(graph instanceof GraphLayoutBase))
            {
                throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");
            }
            GraphLayoutBase graphlayout1 = (GraphLayoutBase)graph;
            NodeList nodelist1 = new NodeList(graphlayout1.nodes());
            NodeMap nodemap1 = graphlayout1.nodeMap();
            double d = center.getX();
            double d1 = center.getY();
            NodeCursor nodecursor = graphlayout1.nodes();
            while(true)
            {
                if(nodecursor.valid())
                {
                    Node node = nodecursor.node();
                    double d2 = graphlayout1.centerY(node) - d1;
                    double d3 = graphlayout1.centerX(node) - d;
                    nodemap1.set(node, Angles.normalizeAngle(Math.atan2(d2, d3) - CircularLayout.startAngleOf(CircularLayout.this)));
                    nodecursor.next();
                    if(stopping)
                    {
                        break;
                    }
                    if(!stopping)
                    {
                        continue;
                    }
                }
                nodelist1.sort(ComparisonUtil.angleComparator(nodemap1));
                // The map is borrowed from the graph and is handed back here, once the sort no
                // longer reads it.
                graphlayout1.disposeNodeMap(nodemap1);
                break;
            }

            return nodelist1.cursor();
        }

        /**
         * Set by doLayoutCore before sequence runs; a new sequencer starts at the default Point.
         */
        private com.velmetia.obf.geometry.Point center;
        private final CircularLayout owner;

        AngleSortSequencer()
        {
            super();
            owner = CircularLayout.this;
            center = new com.velmetia.obf.geometry.Point();
        }
    }


    /**
     * Because fitToRadius is on by default, radius 200 is used only after fitting is turned off.
     * In fitting mode the radius comes from the node sizes and is raised to minRadius or to the
     * biggest node size when it falls below them.
     */
    public CircularLayout()
    {
        angleSortEnabled = false;
        startAngle = 0.0D;
        rotation = 0.0D;
        radius = 200D;
        nodeSpacing = 30;
        fitToRadius = true;
        minRadius = 5D;
    }

    public void setNodeSpacing(int i)
    {
        nodeSpacing = i;
    }

    public int getNodeSpacing()
    {
        return nodeSpacing;
    }

    /**
     * Negative values become 0, and placeNodes then puts every node on the origin.
     */
    public void setRadius(double d)
    {
        if(d < 0.0D)
        {
            d = 0.0D;
        }
        radius = d;
    }

    public double getRadius()
    {
        return radius;
    }

    public void setMinRadius(double d)
    {
        minRadius = d;
    }

    public double getMinRadius()
    {
        return minRadius;
    }

    public void setFitToRadius(boolean flag)
    {
        fitToRadius = flag;
    }

    public boolean isFitToRadius()
    {
        return fitToRadius;
    }

    public void setSequencer(NodeSequencer nodesequencer)
    {
        sequencer = nodesequencer;
        sequencerSet = true;
    }

    /**
     * A sequencer passed to setSequencer wins, even null, because sequencerSet stays true.
     * Otherwise a default is built once and cached: an AngleSortSequencer when angle sorting is on
     * and stopRequested is clear, else a RadialLayouter. setAngleSortEnabled clears the cache so
     * the next call rebuilds it.
     */
    public NodeSequencer getSequencer()
    {
        if(sequencerSet)
        {
            return sequencer;
        }
        if(defaultSequencer == null)
        {
            if(angleSortEnabled)
            {
                defaultSequencer = new AngleSortSequencer();
                if(!stopRequested)
                {
                    return defaultSequencer;
                }
            }
            defaultSequencer = new RadialLayouter();
        }
        return defaultSequencer;
    }

    public double getComputedRadius()
    {
        return computedRadius;
    }

    public boolean canLayoutCore(GraphLayoutBase graphlayout)
    {
        return true;
    }

    /**
     * Normalizes edges first, then orders the nodes and places them. In fitting mode computeRadius
     * both picks the radius and sets the node centers, so the fixed-radius branch after it is
     * skipped.
     */
    public void doLayoutCore(GraphLayoutBase graphlayout)
    {
        layoutGraph = graphlayout;
        OrthogonalRouter.normalizeEdges(graphlayout);
        NodeSequencer nodesequencer = getSequencer();
        // The default angle sequencer measures angles around a center, so it is given the middle
        // of the current node bounds; a sequencer set by the caller is left alone.
        if(!sequencerSet && angleSortEnabled)
        {
            Rectangle2D rectangle2d = OrthogonalRouter.nodeBounds(graphlayout, graphlayout.nodes());
            ((AngleSortSequencer)nodesequencer).setCenter(new com.velmetia.obf.geometry.Point(rectangle2d.getCenterX(), rectangle2d.getCenterY()));
        }
        NodeCursor nodecursor = nodesequencer.sequence(graphlayout);
        if(isFitToRadius())
        {
            measureNodes(nodecursor);
            // Raising the largest node size to minRadius makes minRadius the floor for the fitted
            // radius.
            if(maxNodeRadius < minRadius)
            {
                maxNodeRadius = minRadius;
            }
            computedRadius = computeRadius(nodecursor, maxNodeRadius);
            if(!stopRequested)
            {
                return;
            }
        }
        computedRadius = radius;
        placeNodes(nodecursor, 0.0D);
    }

    /**
     * Sizes the circle so that its circumference equals the sum of the node slots: radius =
     * totalDiameter / 2π, raised to d if smaller. Each node gets an arc of 2π times its share of
     * totalDiameter, and its center sits in the middle of that arc. Example: slots 50, 50 and 100
     * give a radius of 200 / 2π ≈ 31.8 and arcs of π/2, π/2 and π. The start moves back by half
     * the first arc so the first node's center lands on the rotation angle. With no nodes the loop
     * does not run and d is returned.
     */
    double computeRadius(NodeCursor nodecursor, double d)
    {
        boolean stopping = stopRequested;
        int i = nodecursor.size();
        double d1 = Angles.toRadians(360D / i);
        measureNodes(nodecursor);
        double d2 = totalDiameter / i;
        double d3 = totalDiameter / (2 * Math.PI);
        if(d3 < d)
        {
            d3 = d;
        }
        nodecursor.toFirst();
        double d4 = rotation;
        if(nodeDiameters.length > 0)
        {
            double d5 = d1 / d2 * nodeDiameters[0];
            d4 -= d5 / 2D;
        }
        for(int j = 0; j < i; j++)
        {
            double d6 = d1 / d2 * nodeDiameters[j];
            double d7 = d4 + d6 / 2D;
            double d8 = d3 * Math.cos(d7);
            double d9 = d3 * Math.sin(d7);
            d4 = d7 + d6 / 2D;
            if(stopping)
            {
                return d4;
            }
            layoutGraph.setNodeCenter(nodecursor.node(), d8, d9);
            nodecursor.next();
            if(stopping)
            {
                break;
            }
        }

        return d3;
    }

    /**
     * Returns the larger of width and height, so a 20 x 10 node counts as 20; measureNodes adds
     * nodeSpacing to this value to get the node's slot.
     */
    double getNodeRadius(Node node)
    {
        double d = layoutGraph.getNodeWidth(node);
        double d1 = layoutGraph.getNodeHeight(node);
        return d > d1 ? d : d1;
    }

    /**
     * Recomputes all three measures from scratch in sequence order, so nodeDiameters[k] belongs to
     * the k-th node of the cursor.
     */
    void measureNodes(NodeCursor nodecursor)
    {
        boolean stopping = stopRequested;
        totalDiameter = 0.0D;
        nodeDiameters = new double[nodecursor.size()];
        maxNodeRadius = 0.0D;
        nodecursor.toFirst();
        for(int i = 0; i < nodeDiameters.length; i++)
        {
            double d = getNodeRadius(nodecursor.node());
            nodeDiameters[i] = d + nodeSpacing;
            maxNodeRadius = Math.max(maxNodeRadius, d);
            totalDiameter += nodeDiameters[i];
            nodecursor.next();
            if(stopping)
            {
                break;
            }
        }

    }

    /**
     * Spaces the nodes evenly, 360 / n degrees apart, on the fixed radius, starting at the
     * rotation angle. With four nodes and rotation 0 they land at 0, 90, 180 and 270 degrees. When
     * called before doLayoutCore, the graph is taken from the first node.
     */
    void placeNodes(NodeCursor nodecursor, double d)
    {
        boolean stopping = stopRequested;
        double d1 = Angles.toRadians(360D / nodecursor.size());
        double d2 = rotation;
        for(nodecursor.toFirst(); nodecursor.valid();)
        {
            double d3 = radius * Math.cos(d2);
            double d4 = radius * Math.sin(d2);
            if(layoutGraph == null)
            {
                layoutGraph = (GraphLayoutBase)nodecursor.node().getGraph();
            }
            layoutGraph.setNodeCenter(nodecursor.node(), d3, d4);
            d2 += d1;
            nodecursor.next();
            if(stopping)
            {
                break;
            }
        }

    }
    static double startAngleOf(CircularLayout CircularLayout1)
    {
        return CircularLayout1.startAngle;
    }
    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double d)
    {
        rotation = d;
    }

    double getStartAngle()
    {
        return startAngle;
    }

    void setStartAngle(double d)
    {
        startAngle = d;
    }

    public boolean isAngleSortEnabled()
    {
        return angleSortEnabled;
    }

    public void setAngleSortEnabled(boolean flag)
    {
        angleSortEnabled = flag;
        defaultSequencer = null;
    }

    GraphLayoutBase layoutGraph;
    private NodeSequencer sequencer;
    double radius;
    int nodeSpacing;
    boolean fitToRadius;
    /**
     * Radius used by the last doLayoutCore, either the fitted value or radius.
     */
    private double computedRadius;
    private double minRadius;
    double maxNodeRadius;
    /**
     * Slot length of each node, its larger side plus nodeSpacing, in sequence order.
     */
    private double nodeDiameters[];
    double totalDiameter;
    boolean angleSortEnabled = false;
    /**
     * Subtracted from each angle the nested sequencer measures, which shifts where its order
     * starts.
     */
    private double startAngle;
    /**
     * True once setSequencer has been called, even with null.
     */
    private boolean sequencerSet;
    private NodeSequencer defaultSequencer;
    /**
     * In radians, since placement passes it straight to Math.cos and Math.sin.
     */
    private double rotation;
    public static boolean stopRequested;

}
