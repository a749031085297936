/*
 * Computes where an edge label goes along the edge's routed path, using nine position bits. Each
 * bit fixes a segment and a point on it (the first segment at its start, the longest at its
 * middle, or the last at its end), plus one of three groups passed to the line placer. The mask
 * given at construction says which bits are allowed. getLabelCandidates builds one placed
 * candidate per allowed bit, createModelParameter picks the best candidate for given label bounds,
 * and getLabelPlacement turns one position into label bounds; all three go through
 * computePlacement.
 */
package com.velmetia.labels;

import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.SegmentIterator;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;

public class LabelPlacer implements EdgeLabelPlacer
{

    public LabelPlacer()
    {
        this(POSITION_ALL);
    }

    /**
     * The engine argument depends on the mask: exactly POSITION_128 or POSITION_448 gives 0 while
     * controlMode is 0, and every other case gives 1. distanceFactor starts at 2.
     */
    public LabelPlacer(int mask)
    {
        positionMask = POSITION_ALL;
        distanceFactor = 2D;
        positionMask = mask;
        if(mask == POSITION_128 || mask == POSITION_448)
        {
            layoutEngine = new LineLabelPlacer((byte)0);
            if(GraphLayoutBase.controlMode == 0)
            {
                return;
            }
        }
        layoutEngine = new LineLabelPlacer((byte)1);
    }

    public int getPositionMask()
    {
        return positionMask;
    }

    public void setDistanceFactor(double d)
    {
        distanceFactor = d;
    }

    /**
     * Picks the first enabled bit among 128, 64, 16 and 8, and falls back to 128. Example:
     * POSITION_ALL (63) lacks 128 and 64 but has 16, so 16 is returned.
     */
    public Object getDefaultPosition()
    {
        if((positionMask & 0x80) != 0)
        {
            return DEFAULT_POSITION_OBJ;
        }
        if((positionMask & 0x40) != 0)
        {
            return POSITION_OBJ_64;
        }
        if((positionMask & 0x10) != 0)
        {
            return POSITION_OBJ_16;
        }
        if((positionMask & 8) != 0)
        {
            return POSITION_OBJ_8;
        } else
        {
            return DEFAULT_POSITION_OBJ;
        }
    }

    /**
     * Rejects bounds that contain NaN. The bounds are wrapped in a binding so candidates can be
     * generated for them. When the mask enables no position, as with mask 0, the default position
     * is returned instead of a choice made by LabelUtil.selectBest.
     */
    public Object createModelParameter(LabelBox bounds, EdgeLayout edgelayout, NodeBox nodebox, NodeBox nodebox1)
    {
        if(OrthogonalRouter.containsNaN(bounds))
        {
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid label bounds: ").append(bounds).toString());
        }
        EdgeBindingImpl edgebindingimpl = new EdgeBindingImpl();
        edgebindingimpl.setBounds(bounds);
        EdgeList2 edgelist2 = getLabelCandidates(edgebindingimpl, edgelayout, nodebox, nodebox1);
        if(edgelist2.isEmpty())
        {
            return getDefaultPosition();
        } else
        {
            return LabelUtil.selectBest(edgelist2, bounds).getValue();
        }
    }

    /**
     * Accepts only the nine single bits; combined values such as 18 or 63 throw
     * IllegalArgumentException.
     */
    public static Object positionObject(int i)
    {
        switch(i)
        {
        case POSITION_1: 
        case POSITION_2: 
        case POSITION_4: 
        case POSITION_8: 
        case POSITION_16: 
        case POSITION_32: 
        case POSITION_64: 
        case POSITION_128: 
        case POSITION_256: 
            return new Integer(i);
        }
        throw new IllegalArgumentException((new StringBuffer()).append("Invalid position: ").append(i).toString());
    }

    /**
     * Non-Integer positions, null among them, are never enabled.
     */
    public boolean isPositionEnabled(Object position)
    {
        if(position instanceof Integer)
        {
            int i = ((Integer)position).intValue();
            return (positionMask & i) != 0;
        } else
        {
            return false;
        }
    }

    /**
     * Null falls back to getDefaultPosition; any other value must be a Number, or the cast throws
     * ClassCastException.
     */
    public LabelBox getLabelPlacement(Size2 size, EdgeLayout edgelayout, NodeBox nodebox, NodeBox nodebox1, Object position)
    {
        int i = position == null ? ((Number)getDefaultPosition()).intValue() : ((Number)position).intValue();
        return computePlacement(size, edgelayout, nodebox, nodebox1, i);
    }

    /**
     * Candidates come out in POSITION_BITS order, each with its bounds already computed. The bits
     * 64, 128 and 256 get a true flag in their BondLine.
     */
    public EdgeList2 getLabelCandidates(Bond bond, EdgeLayout edgelayout, NodeBox nodebox, NodeBox nodebox1)
    {
        int mode = GraphLayoutBase.controlMode;
        EdgeList2 edgelist2 = new EdgeList2();
        Size2 size = bond.getLine().getSize();
        for(int i = 0; i < POSITION_BITS.length; i++)
        {
            int j = POSITION_BITS[i].intValue();
            if((positionMask & j) != 0)
            {
                boolean flag = false;
                if(j == POSITION_128 || j == POSITION_64 || j == POSITION_256)
                {
                    flag = true;
                }
                LabelBox bounds = computePlacement(size, edgelayout, nodebox, nodebox1, j);
                BondLine bondline = new BondLine(bounds, POSITION_BITS[i], bond, flag);
                edgelist2.add(bondline);
            }
            // a nonzero mode stops after the first position
            if(mode != 0)
            {
                break;
            }
        }

        return edgelist2;
    }

    /**
     * First scans the path, built with a margin of 10, for the index of the longest segment and of
     * the last one. On ties the earliest longest segment is kept, since only a strictly longer one
     * replaces it. The position then picks the segment and the ratio along it. Example: lengths
     * 30, 80 and 80 give longest 1 and last 2, so POSITION_16 uses segment 1 at ratio 0.5 in group
     * 1.
     */
    protected LabelBox computePlacement(Size2 size, EdgeLayout edgelayout, NodeBox nodebox, NodeBox nodebox1, int i)
    {
        int mode = GraphLayoutBase.controlMode;
        Path polyline = OrthogonalRouter.buildPathWithMargin(edgelayout, nodebox, nodebox1, 10D);
        int k1 = 0;
        double d2 = 0.0D;
        int j1 = -1;
        int i1 = 0;
        int j = 0;
        for(SegmentIterator segmentcursor = polyline.segments(); segmentcursor.valid();)
        {
            double d1 = segmentcursor.currentSegment().getLength();
            j1++;
            // a nonzero mode stops at the first segment and keeps the length comparison as index
            if(mode != 0)
            {
                j = d1 > d2 ? 1 : d1 == d2 ? 0 : -1;
                break;
            }
            if(d1 > d2)
            {
                d2 = d1;
                i1 = j1;
            }
            segmentcursor.next();
        }

        // 3 marks an unknown position; such a position keeps d at 0 and leaves j as the scan set
        // it.
        byte byte1 = 3;
        double d = 0.0D;
        switch(i)
        {
        case POSITION_1:
            byte1 = 2;
            j = 0;
            d = 0.0D;
            break;

        case POSITION_2:
            byte1 = 2;
            j = i1;
            d = 0.5D;
            break;

        case POSITION_4:
            byte1 = 2;
            j = j1;
            d = 1.0D;
            break;

        case POSITION_8:
            byte1 = 1;
            j = k1;
            d = 0.0D;
            break;

        case POSITION_16:
            byte1 = 1;
            j = i1;
            d = 0.5D;
            break;

        case POSITION_32:
            byte1 = 1;
            j = j1;
            d = 1.0D;
            break;

        case POSITION_64:
            byte1 = 0;
            j = 0;
            d = 0.0D;
            break;

        case POSITION_128:
            byte1 = 0;
            j = i1;
            d = 0.5D;
            break;

        case POSITION_256:
            byte1 = 0;
            j = j1;
            d = 1.0D;
            break;
        }
        // with a nonzero mode every known position ends at the last segment's end
        if(mode != 0 && byte1 != 3)
        {
            byte1 = 1;
            j = j1;
            d = 1.0D;
        }
        LineSegment segment = polyline.segment(j);
        LabelBox bounds = new LabelBox(new Point(0.0D, 0.0D), size);
        Rectangle2 rectangle = bounds.getBox();
        // When there is no segment at the chosen index, as with a path that has no segments, the
        // label goes to the source node's position shifted by half the label width in x and minus
        // half its height in y.
        if(segment == null)
        {
            bounds.setLocation(nodebox.getPosX() + 0.5D * rectangle.width, nodebox.getPosY() + -0.5D * rectangle.height);
            return bounds;
        }
        Point point = segment.getStart();
        Point point1 = segment.getEnd();
        double d4 = point1.getX() - point.getX();
        double d3 = point1.getY() - point.getY();
        // A zero-length segment has no direction, so the code uses the vector between the two node
        // centers, each moved by the edge's end offset. If that is zero as well, a tiny x step
        // keeps the direction defined.
        if(d4 == 0.0D && d3 == 0.0D)
        {
            d4 = (nodebox.getPosX() + 0.5D * nodebox.getWidth() + edgelayout.getSourceOffset().x) - (nodebox1.getPosX() + 0.5D * nodebox1.getWidth() + edgelayout.getTargetOffset().x);
            d3 = (nodebox.getPosY() + 0.5D * nodebox.getHeight() + edgelayout.getSourceOffset().y) - (nodebox1.getPosY() + 0.5D * nodebox1.getHeight() + edgelayout.getTargetOffset().y);
            if(d4 == 0.0D && d3 == 0.0D)
            {
                d4 = 1E-006D;
            }
        }
        // The engine's offset is normalized and then scaled, so the offset handed to the candidate
        // has length distanceFactor.
        Vec vector = layoutEngine.computeAnchorOffset(d4, d3, rectangle.getWidth(), rectangle.getHeight(), byte1);
        vector.normalize();
        vector.scale(distanceFactor);
        LineLabelPlacer.Candidate candidate = new LineLabelPlacer.Candidate(j, d, vector, byte1, d);
        return layoutEngine.getLabelPlacement(size, edgelayout, nodebox, nodebox1, candidate);
    }

    public static final int POSITION_1 = 1;
    public static final int POSITION_2 = 2;
    public static final int POSITION_4 = 4;
    public static final int POSITION_8 = 8;
    public static final int POSITION_16 = 16;
    public static final int POSITION_32 = 32;
    public static final int POSITION_64 = 64;
    public static final int POSITION_128 = 128;
    public static final int POSITION_256 = 256;
    public static final int POSITION_18 = 18;
    public static final int POSITION_128_ALIAS = 128;
    /**
     * POSITION_ALL is bits 1 to 32 together; POSITION_448 is 64 + 128 + 256.
     */
    public static final int POSITION_ALL = 63;
    public static final int POSITION_448 = 448;
    private int positionMask;
    private LineLabelPlacer layoutEngine;
    private double distanceFactor;
    private static final double ZERO_VALUE = 0D;
    private static final double ONE_VALUE = 1D;
    private static final double HALF_VALUE = 0.5D;
    /**
     * This order fixes the order in which getLabelCandidates emits candidates.
     */
    static final Integer POSITION_BITS[] = {
        new Integer(1), new Integer(2), new Integer(4), new Integer(8), new Integer(16), new Integer(32), new Integer(64), new Integer(128), new Integer(256)
    };
    private static final Object DEFAULT_POSITION_OBJ;
    private static final Object POSITION_OBJ_64;
    private static final Object POSITION_OBJ_16;
    private static final Object POSITION_OBJ_8;

    /**
     * Shared boxed values for getDefaultPosition, so each call returns the same object for a given
     * position.
     */
    static 
    {
        DEFAULT_POSITION_OBJ = new Integer(128);
        POSITION_OBJ_64 = new Integer(64);
        POSITION_OBJ_16 = new Integer(16);
        POSITION_OBJ_8 = new Integer(8);
    }
}
