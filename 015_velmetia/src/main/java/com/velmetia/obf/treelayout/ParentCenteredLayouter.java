/*
 * Lays out a node whose children stand one after another, each positioned against two running
 * envelopes, then places the parent through the configured direction and routes every child edge
 * over one shared path. layoutSubtree receives a node and a side byte, takes each child's shape
 * from getSubtreeShape, and returns the parent's shape. applyEdgeStyles then adds bends and a port
 * to the edge entering that node, chosen by the side and by the side code of that edge's
 * direction.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;

/**
 * A tree layout algorithm that places the children of a node in a row and
 * connects them to the parent through a common path.
 */
public class ParentCenteredLayouter extends Flags
{

    /**
     * Strategy that positions the parent shape once every child has been placed and committed; it
     * receives the inherited offset and spacing.
     */
    private Direction direction;
    /**
     * When true, the parent starts one extra spacing further left, and the shared edge path starts
     * at subLayout's maximum instead of half the parent's height above it.
     */
    private boolean reversed;

    /**
     * Creates a new ParentCenteredLayouter with toplevel orientation set to
     * {@link LayoutOption#DEFAULT} and direction set to {@link Direction#DEFAULT}.
     */
    public ParentCenteredLayouter()
    {
        this( LayoutOption.DEFAULT );
    }

    /**
     * Creates a new ParentCenteredLayouter with toplevel orientation set to
     * topLayoutOption and direction set to {@link Direction#DEFAULT}.
     */
    public ParentCenteredLayouter( LayoutOption topLayoutOption )
    {
        this( topLayoutOption, Direction.DEFAULT );
    }

    /**
     * Creates a new ParentCenteredLayouter with toplevel orientation set to
     * topLayoutOption and direction set to direction.
     */
    public ParentCenteredLayouter(
        LayoutOption topLayoutOption,
        Direction direction
    )
    {
        super( topLayoutOption );
        this.direction = direction;
    }

    /**
     * @see #setDirection(Direction)
     */
    public Direction getDirection()
    {
        return this.direction;
    }

    /**
     * @see #getDirection()
     */
    public void setDirection( Direction direction )
    {
        this.direction = direction;
    }

    /**
     * Returns ORIENT_LEFT for every node, whatever its place in the tree.
     */
    protected byte getSideIndex( Node n )
    {
        return TreeLayoutPhase.ORIENT_LEFT;
    }

    public boolean isReversed()
    {
        return this.reversed;
    }

    public void setReversed( boolean b )
    {
        this.reversed = b;
    }

    /**
     * A node without outgoing edges keeps its own shape and only has its incoming edge styled.
     * Otherwise the parent is first moved left of x = 0 by its width, the children are placed in
     * out-edge order, the parent is positioned by direction and shifted by offset, and the
     * returned shape's border is widened to span the children. Example: width 40 and spacing 10
     * give x = -40, or -50 when reversed.
     */
    protected LayoutNode layoutSubtree( Node r, byte side )
    {
        LayoutNode parentShape = getNodeShape( r );

        if ( r.outDegree() == 0 )
        {
            this.applyEdgeStyles( r, side, parentShape );
        }
        else
        {
            if ( reversed )
            {
                // keep an additional spacing in front of the parent
                parentShape.setX( -parentShape.getWidth() - spacing );
            }
            else
                parentShape.setX( -parentShape.getWidth() );

            // Both envelopes start unbounded at level 0; dominantLine takes in each placed child
            // through mergeRight, so each following child is placed right of those before it.
            Envelope dominantLine = new Envelope(
                -Double.MAX_VALUE, Double.MAX_VALUE, 0.0 );

            Envelope subLayout = new Envelope(
                -Double.MAX_VALUE, Double.MAX_VALUE, 0.0 );

            // firstChild and lastChild keep the first and last shapes in out-edge order; they
            // bound the border set after the loop.
            LayoutNode firstChild = null;
            LayoutNode lastChild = null;
            for ( EdgeCursor fc = r.outEdges(); fc.ok(); fc.next() )
            {
                Edge f = fc.edge();

                LayoutNode childShape = getSubtreeShape( f.target() );
                if ( firstChild == null )
                {
                    firstChild = childShape;
                }
                lastChild = childShape;

                // configure the position of the child subtree
                childShape.placeBelow( subLayout, spacing );
                childShape.placeRightOf( dominantLine, spacing );
                childShape.mergeRight( dominantLine );

                // Each child's borders are refreshed and the child is committed before the next
                // one is placed against dominantLine.
                childShape.updateBorders();
                childShape.commit();
            }

            // The parent is placed only after every child is committed, and is committed itself
            // before the edge path is built.
            direction.placeParent( parentShape, this.offset, spacing );
            parentShape.commit();

            // Every child edge shares this one path. Example: a subLayout maximum of 100 and a
            // parent height of 30 give a start point of (0, 85), or (0, 100) when reversed.
            PortLocator.Path path;
            if ( reversed )
            {
                path = new PortLocator.Path( new Point( 0,
                    subLayout.maxValue() ) );
            }
            else
            {
                path = new PortLocator.Path( new Point( 0,
                    subLayout.maxValue() - parentShape.getHeight() / 2 ) );
            }

            // connect parent with each of the children
            for ( EdgeCursor fc = r.outEdges(); fc.ok(); fc.next() )
            {
                // Each locator gets the shared path, left port 1 and down port 0, and is applied
                // at once.
                Edge e = fc.edge();
                PortLocator.Locator locator = createLocator( e, getSubtreeShape( e.target() ) );
                locator.setPath( path );
                locator.setLeftPort( 1 );
                locator.setDownPort( 0 );
                locator.apply();
            }
            parentShape.translate( offset );

            // The new border spans from the smaller of the parent's top and the first child's y to
            // the larger of the parent's bottom and the last child's y. Example: parent 0 to 30,
            // first child at 40 and last at 120 give 0 to 120, at the first child's border offset.
            if ( firstChild != null )
            {
                parentShape.setBorder(
                    new Envelope(
                    Math.min( parentShape.getMinY(),
                    firstChild.getY() ),
                    Math.max( parentShape.getMaxY(),
                    lastChild.getY() ),
                    firstChild.getBorderOffset()
                ) );
            }

            this.applyEdgeStyles( r, side, parentShape );
        }

        return parentShape;
    }

    /**
     * Adds bends and a port to the edge entering r, chosen by side and by the side code of that
     * edge's direction, then refreshes lr's borders.
     */
    private void applyEdgeStyles(
        Node r,
        byte side,
        LayoutNode lr )
    {
        // A node without an incoming edge returns before any arrow is created.
        if ( r.firstInEdge() == null )
            // nothing to style without an incoming edge
            return;

        com.velmetia.labels.Direction rd = getEdgeDirection( r );
        PortLocator.Arrow arrow = createArrow( r, lr );
        // A side outside the four orientation codes matches no case; no bend or port is added, but
        // the borders are still refreshed.
        switch ( side )
        {
            case TreeLayoutPhase.ORIENT_LEFT :
                switch ( rd.getSide() )
                {
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        arrow.addEastBend( 0, true );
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
                arrow.setLeftPort( 1 );
                break;

            // Every branch here ends with a north bend at index 1. Example: side code 4 adds a
            // west bend at 0, then a north bend at 1, and the right port is set to 1.
            case TreeLayoutPhase.ORIENT_RIGHT :
                switch ( rd.getSide() )
                {
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        arrow.addEastBend( 0, true );
                        arrow.addNorthBend( 1, true );
                        break;
                    case 4 :
                        arrow.addWestBend( 0, true );
                        arrow.addNorthBend( 1, true );
                        break;
                    case 8 :
                        arrow.addEastBend( 0, true );
                        arrow.addNorthBend( 1, true );
                        break;
                    default :
                        arrow.addNorthBend( 1, true );
                        break;
                }
                arrow.setRightPort( 1 );
                break;

            // Every branch here ends with an east bend at index 1; code 4 adds a west and a north
            // bend at 0 first.
            case TreeLayoutPhase.ORIENT_UP :
                switch ( rd.getSide() )
                {
                    case 1 :
                        arrow.addNorthBend( 0, true );
                        arrow.addEastBend( 1, true );
                        break;
                    case 2 :
                        arrow.addSouthBend( 0, true );
                        arrow.addEastBend( 1, true );
                        break;
                    case 4 :
                        arrow.addWestBend( 0, true );
                        arrow.addNorthBend( 0, true );
                        arrow.addEastBend( 1, true );
                        break;
                    default :
                        arrow.addEastBend( 1, true );
                        break;
                }
                arrow.setUpPort( 1 );
                break;

            // Side code 4 adds two bends, codes 1 and 2 one each, and any other code none; the
            // down port is set to 1 in each of these cases.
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
                        arrow.addNorthBend( 1, true );
                        break;
                    default :
                        break;
                }
                arrow.setDownPort( 1 );
                break;
        }
        lr.updateBorders();
    }
}
