/*
 * Scores a label placement by comparing where the label should sit along its edge with where the
 * placement puts it, both as fractions of the edge. The preferred fraction comes from the label's
 * placement flags and the actual one from the placement parameter. The result is one minus twice
 * their distance, so an exact match gives 1.0 and each 0.1 of distance costs 0.2.
 */
package com.velmetia.labels;

public class LabelAlignmentCost implements CostFunction {
    public LabelAlignmentCost() {
    }

    public double labelCost(Placement placement) {
        int sentinel = GraphLayoutBase.sentinel;
        LayoutElement owner = placement.getOwner();
        // Placements owned by an EdgeInfo get the top value without any side check; any other
        // owner must be a Bond, as the cast below requires.
        if(owner instanceof EdgeInfo) {
            return 1.0D;
        }

        Bond label = (Bond)owner;
        byte flags = label.getPreferredPlacement();
        EdgeLabelPlacer model = label.getEdgeLabelModel();
        double actual = 0.0D;
        double preferred = 0.5D;
        alignment:
        {
            center:
            {
                // The low three flag bits pick the preferred fraction. On the path where sentinel
                // is zero, 1 gives 0.0, 2 gives 1.0 and 4 gives 0.5, while any other value, such
                // as 0 or 3, keeps the default 0.5.
                switch(flags & 7) {
                    case 1:
                        preferred = 0.0D;
                        if(sentinel != 0) {
                            break;
                        }
                        break alignment;
                    case 2:
                        break;
                    case 4:
                        break center;
                    default:
                        break alignment;
                }

                preferred = 1.0D;
                if(sentinel == 0) {
                    break alignment;
                }
            }

            preferred = 0.5D;
        }

        if(model instanceof LineLabelPlacer) {
            actual = ((LineLabelPlacer.Candidate)placement.getParameter()).getDistanceFraction();
        }

        // Node label models carry an Integer position code: 1, 8 and 64 map to 0.05, 2, 16 and 128
        // to 0.5, and 4, 32 and 256 to 0.95. Any other code leaves actual unchanged, which is 0.0
        // unless the line model branch set it.
        if(model instanceof NodeLabelPlacer) {
            high:
            {
                switch(((Integer)placement.getParameter()).intValue()) {
                    case 1:
                    case 8:
                    case 64:
                        actual = 0.05D;
                        if(sentinel != 0) {
                            break;
                        }
                        return 1.0D - Math.abs((preferred - actual) * 2.0D);
                    case 2:
                    case 16:
                    case 128:
                        break;
                    case 4:
                    case 32:
                    case 256:
                        break high;
                    default:
                        return 1.0D - Math.abs((preferred - actual) * 2.0D);
                }

                actual = 0.5D;
                if(sentinel == 0) {
                    return 1.0D - Math.abs((preferred - actual) * 2.0D);
                }
            }

            actual = 0.95D;
        }

        // Example: preferred 0.0 with actual 0.05 gives 1 - |(0.0 - 0.05) * 2| = 0.9, while
        // preferred 1.0 with actual 0.0 gives -1.0.
        return 1.0D - Math.abs((preferred - actual) * 2.0D);
    }
}
