/*
 * Lays out a node's children in two alternating groups: one is placed against topBorder and
 * stacked below leftBorder, the other against bottomBorder and stacked below rightBorder, while in
 * alternating mode the last child is instead put at the level of the first out edge's port, clear
 * of both groups. assignSides records a side byte per child in out-edge order. layoutSubtree
 * places the children, adds each to the parent's shape and styles the edge entering the parent
 * through applyEdgeStyles.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.labels.GraphLayoutBase;

import java.util.Comparator;

/**
 * A tree layout algorithm that places the children of a node alternately on
 * two sides; in alternating mode the last child gets a side of its own.
 */
public class TopDownTreeLayouter extends Flags
{
    /**
     * Default true; when set, the last child in out-edge order is treated apart from the
     * alternation in both assignSides and layoutSubtree.
     */
    private boolean alternating = true;

    /**
     * Creates a new TopDownTreeLayouter with toplevel orientation set to
     * {@link LayoutOption#DEFAULT}.
     */
    public TopDownTreeLayouter()
    {
        this( LayoutOption.DEFAULT );
    }

    /**
     * Creates a new TopDownTreeLayouter with toplevel orientation set to
     * topLayoutOption.
     */
    public TopDownTreeLayouter( LayoutOption topLayoutOption )
    {
        super( topLayoutOption );
    }

    /**
     * Distance passed to placeLeftOf and placeRightOf for each child that is not the alternating
     * last one.
     */
    private double nodeSpacing = 20.0;

    public double getNodeSpacing()
    {
        return this.nodeSpacing;
    }

    public void setNodeSpacing( double spacing )
    {
        this.nodeSpacing = spacing;
    }

    /**
     * Distance passed to placeBelow, and subtracted from the last child's horizontal move in
     * alternating mode.
     */
    private double gapSpacing = 20.0;

    public double getGapSpacing()
    {
        return this.gapSpacing;
    }

    public void setGapSpacing( double spacing )
    {
        this.gapSpacing = spacing;
    }

    /**
     * Sets the inherited spacing and both local spacings to one value; the two setters stay
     * independent afterwards.
     */
    public void setSpacing( double spacing )
    {
        super.setSpacing( spacing );
        setNodeSpacing( spacing );
        setGapSpacing( spacing );
    }

    /**
     * Writes one side per child of root into sides; graph is set only for the call and cleared in
     * finally, even if sides.set throws. Example with three children and alternating on: RIGHT,
     * DOWN, LEFT; with it off: RIGHT, DOWN, RIGHT. A single child with alternating on gets LEFT,
     * since index 0 is also the last index.
     */
    public void assignSides( Node root, DataMap sides )
    {
        this.graph = (GraphLayoutBase) root.getGraph();
        try
        {
            // With no children maxIdx is -1 and the loop does not run.
            final int maxIdx = root.outDegree() - 1;
            int childIdx = 0;
            boolean firstSide = true;
            for ( Edge f = root.firstOutEdge(); f != null; f = f.nextOutEdge() )
            {
                Node child = f.target();
                byte side;
                // the last child gets its own side, the others alternate
                if ( this.alternating && childIdx == maxIdx )
                {
                    side = TreeLayoutPhase.ORIENT_LEFT;
                }
                else
                {
                    side = firstSide ? TreeLayoutPhase.ORIENT_RIGHT
                        : TreeLayoutPhase.ORIENT_DOWN;
                }
                // The toggle also runs for the last child; it has no effect there, since no child
                // follows.
                firstSide = !firstSide;
                sides.set( child, toSideObject( side ) );
                ++childIdx;
            }
        }
        finally
        {
            this.graph = null;
        }
    }

    /**
     * Sides come from assignSides; any call to this method throws IllegalStateException.
     */
    protected byte getSideIndex( Node child )
    {
        throw new IllegalStateException( "Should not be called" );
    }

    /**
     * For a node without children, the edge is styled on tree but nodeside is returned; otherwise
     * tree is returned with every child added through addChild. Children are handled in out-edge
     * order: first the alternating-last check, then lastLeft, which flips after each child that is
     * not the last.
     */
    protected LayoutNode layoutSubtree(
        Node root,
        byte side
    )
    {
        LayoutNode tree = getNodeShape( root );
        // nodeside supplies the height at which the left and right borders start.
        LayoutNode nodeside = getNodeShape( root );

        if ( root.outDegree() == 0 )
        {
            this.applyEdgeStyles( root, side, tree );
            return nodeside;
        }
        else
        {
            Edge f = root.firstOutEdge();
            if ( f == null ) return tree;

            // The first out edge's port offset fixes the level of the top and bottom borders and
            // the y at which the alternating last child is put.
            Point portPoint = getPortOffset( f );

            // All four borders start unbounded in both directions. The left and right borders sit
            // at the node's height; the top and bottom borders sit at the port's x.
            Envelope leftBorder = new Envelope(
                -Double.MAX_VALUE, Double.MAX_VALUE, nodeside.getHeight() );
            Envelope rightBorder = new Envelope(
                -Double.MAX_VALUE, Double.MAX_VALUE, nodeside.getHeight() );
            Envelope topBorder = new Envelope(
                -Double.MAX_VALUE, Double.MAX_VALUE, portPoint.getX() );
            Envelope bottomBorder = new Envelope(
                -Double.MAX_VALUE, Double.MAX_VALUE, portPoint.getX() );
            // lastLeft starts true, so the first child that is not the alternating last one goes
            // against topBorder and leftBorder.
            boolean lastLeft = true;
            final int maxIdx = root.outDegree() - 1;
            int childIdx = 0;
            for ( EdgeCursor fc = root.outEdges(); fc.ok(); fc.next() )
            {
                Edge e = fc.edge();
                LayoutNode childShape = getSubtreeShape( e.target() );
                // Example: with four children and alternating on, children 0 and 2 take the
                // topBorder branch, child 1 the bottomBorder branch and child 3 this one.
                if ( this.alternating && childIdx == maxIdx )
                {
                    // the last child is placed at the port, clear of both sides
                    childShape.moveY( portPoint.getY() - childShape.getY() );
                    // The horizontal move is the smaller of the child's distances to the two side
                    // envelopes, less gapSpacing. Example: distances 50 and 30 with gapSpacing 20
                    // give a move of 10.
                    childShape.moveX(
                        Math.min( childShape.distanceTo( 0, leftBorder ),
                            childShape.distanceTo( 0, rightBorder ) )
                            - gapSpacing );
                    // The locator is created only after both moves, and finish runs after the
                    // borders are refreshed.
                    PortLocator.Locator locator = createLocator( e, childShape );
                    childShape.updateBorders();
                    locator.finish();
                }
                else
                if ( lastLeft )
                {
                    // Horizontal placement against topBorder comes first, and the borders are
                    // refreshed before the vertical placement below leftBorder.
                    childShape.placeLeftOf( topBorder, nodeSpacing );

                    PortLocator.Locator locator = createLocator( e, childShape );
                    locator.setRightPort( 0 );

                    childShape.updateBorders();

                    childShape.placeBelow( leftBorder, gapSpacing );

                    // finish runs after both placements and before the merge; the merge into
                    // leftBorder means the next child on this side is placed below this one.
                    locator.finish();

                    childShape.mergeBelow( leftBorder );
                    lastLeft = false;
                }
                else
                {
                    // Mirrors the other branch with bottomBorder, the down port and rightBorder.
                    childShape.placeRightOf( bottomBorder, nodeSpacing );

                    PortLocator.Locator locator = createLocator( e, childShape );
                    locator.setDownPort( 0 );

                    childShape.updateBorders();

                    childShape.placeBelow( rightBorder, gapSpacing );
                    locator.finish();

                    childShape.mergeBelow( rightBorder );
                    lastLeft = true;
                }

                tree.addChild( childShape );
                ++childIdx;
            }

            this.applyEdgeStyles( root, side, tree );
        }

        return tree;
    }

    /**
     * Returns early when root has no incoming edge; otherwise adds bends chosen by side and by the
     * edge direction's side code, sets no port, and refreshes lr's borders.
     */
    private void applyEdgeStyles( Node root, byte side, LayoutNode lr )
    {
        if ( root.firstInEdge() == null )
            // nothing to style without an incoming edge
            return;

        com.velmetia.labels.Direction rd = getEdgeDirection( root );
        PortLocator.Arrow arrow = createArrow( root, lr );
        // Example: side ORIENT_UP with side code 2 adds a south bend at 0 and a west bend at 1;
        // any code other than 1, 2 and 8 adds only the west bend. A side outside the four codes
        // adds nothing.
        switch ( side )
        {
            case TreeLayoutPhase.ORIENT_LEFT :
                switch ( rd.getSide() )
                {
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        arrow.addWestBend( 0, true );
                        break;
                    case 4 :
                        arrow.addWestBend( 0, true );
                        break;
                    case 8 :
                        arrow.addEastBend( 0, true );
                        break;
                    default :
                        break;
                }
                break;

            case TreeLayoutPhase.ORIENT_RIGHT :
                switch ( rd.getSide() )
                {
                    case 1 :
                        arrow.addNorthBend( 0, true );
                        break;
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        break;
                    case 8 :
                        arrow.addEastBend( 0, true );
                        arrow.addNorthBend( 1, true );
                        break;
                    default :
                        break;
                }
                break;

            case TreeLayoutPhase.ORIENT_UP :
                switch ( rd.getSide() )
                {
                    case 1 :
                        arrow.addNorthBend( 0, true );
                        arrow.addEastBend( 1, true );
                        break;
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        arrow.addWestBend( 1, true );
                        break;
                    case 8 :
                        arrow.addEastBend( 1, true );
                        break;
                    default :
                        arrow.addWestBend( 1, true );
                        break;
                }
                break;

            case TreeLayoutPhase.ORIENT_DOWN :
                switch ( rd.getSide() )
                {
                    case 1 :
                        arrow.addNorthBend( 0, true );
                        break;
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        break;
                    case 4 :
                        arrow.addWestBend( 0, true );
                        arrow.addNorthBend( 0, true );
                        break;
                    default :
                        break;
                }
                break;
        }
        lr.updateBorders();
    }

    public boolean getAlternating()
    {
        return this.alternating;
    }

    public void setAlternating( boolean b )
    {
        this.alternating = b;
    }

    /**
     * Always returns null; no ordering of children is supplied here.
     */
    public Comparator getComparator()
    {
        return null;
    }
}
