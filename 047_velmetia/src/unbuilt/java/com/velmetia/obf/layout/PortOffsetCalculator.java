package com.velmetia.obf.layout;

import com.velmetia.obf.geometry.Point;
import com.velmetia.labeling.BoundingBox;

/**
 * Used to calculate the offset for a port position.
 */
class PortOffsetCalculator extends PortCalculator {
    protected int side;
    protected boolean mirrored;
    protected BoundingBox node;

    /**
     * Instantiates a new instance.
     *
     * @param node The node for which this calculator determines the offsets.
     * @param side The side of the node.
     * @param mirrored If true, mirrors the port resp.
     */
    public PortOffsetCalculator(BoundingBox node, int side, boolean mirrored) {
        this.node = node;
        this.side = side;
        this.mirrored = mirrored;
    }

    /**
     * Returns the relative offset along the horizontal axis.
     *
     * @param layer The layer position.
     * @param band The band position within a layer.
     * @return dx The x offset.
     */
    @Override
    public double getXOffset(double layer, double band) {
        // Offsets are relative to the node centre, since getPortPoint adds the centre. Mirroring
        // negates x on sides 0 and 2 and y on sides 1 and 3, and leaves the other sides unchanged.
        if (mirrored) {
            switch (side) {
                case 0:
                    return (0.5 * node.getWidth()) - layer;
                case 1:
                    return (0.5 * node.getWidth()) + band;
                case 2:
                    return -(0.5 * node.getWidth()) + layer;
                case 3:
                    return -(0.5 * node.getWidth()) - band;
            }
        } else {
            switch (side) {
                case 0:
                    // Width 40 and layer 5 give -20 + 5 = -15 here, and 15 when mirrored.
                    return -(0.5 * node.getWidth()) + layer;
                case 1:
                    return (0.5 * node.getWidth()) + band;
                case 2:
                    return (0.5 * node.getWidth()) - layer;
                case 3:
                    return -(0.5 * node.getWidth()) - band;
            }
        }

        // Reached only for a side outside 0 to 3.
        throw new RuntimeException("Cannot be!");
    }

    /**
     * Returns the relative offset along the vertical axis.
     *
     * @param layer The layer position.
     * @param band The band position within a layer.
     * @return dy The y offset.
     */
    @Override
    public double getYOffset(double layer, double band) {
        if (mirrored) {
            switch (side) {
                case 0:
                    return -(0.5 * node.getHeight()) - band;
                case 1:
                    return (0.5 * node.getHeight()) - layer;
                case 2:
                    return (0.5 * node.getHeight()) + band;
                case 3:
                    return -(0.5 * node.getHeight()) + layer;
            }
        } else {
            switch (side) {
                case 0:
                    return -(0.5 * node.getHeight()) - band;
                case 1:
                    return -(0.5 * node.getHeight()) + layer;
                case 2:
                    return (0.5 * node.getHeight()) + band;
                case 3:
                    return (0.5 * node.getHeight()) - layer;
            }
        }

        // Reached only for a side outside 0 to 3.
        throw new RuntimeException("Cannot be!");
    }

    /**
     * Returns the absolute location to which the tip of the edge is connected.
     * @param layer The layer position.
     * @param band The band position within a layer.
     * @return point The absolute position.
     */
    @Override
    public Point getPortPoint(double layer, double band) {
        // Centre plus offset. x 100, width 40 and an x offset of -15 give 100 + 20 - 15 = 105.
        return new Point(
                node.getX() + (0.5 * node.getWidth()) +
                getXOffset(layer, band),
                node.getY() + (0.5 * node.getHeight()) +
                getYOffset(layer, band));
    }
}
