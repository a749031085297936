/*
 * Produces candidate label positions in two ways. placeRingBonds lays boxes in columns and rows
 * around the bounds of the label's owning node. placeBondLines walks each segment of the owning
 * edge's orthogonal route. For each side code from bondPattern it samples fractions with
 * sampleOffsets, turns them into box corners with offsetPoint and sideOffset, and keeps those
 * within 100 of an anchored node. patternWidths, patternSteps and patternPhases return arrays
 * indexed in parallel with the side array, so their lengths must match it. Each candidate gets its
 * model parameter from the label's placer or labeler before it is added to the returned EdgeList2.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.PointCursor;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;
import com.velmetia.labels.Bond;
import com.velmetia.labels.BondLine;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.labeling.GeometryDistance;
import com.velmetia.labeling.NodeLabelPlacement;
import com.velmetia.labels.NodeLabelPlacer;
import com.velmetia.labels.OrthogonalRouter;

class RingBondLayout {

   /**
    * Side codes found in the arrays from bondPattern: 0 puts a line left of the segment, 1 on it,
    * 3 right of it.
    */
   static final byte SIDE_LEFT = 0;
   static final byte SIDE_CENTER = 1;
   static final byte SIDE_RIGHT = 3;
   static final byte SIDE_FULL = 4;
   /**
    * Same value as the distance cutoff written inline in placeBondLines.
    */
   private static final double DISTANCE_LIMIT = 100.0;


   private RingBondLayout() {
   }

   static EdgeList2 placeRingBonds(EdgeInfo p_info, GraphLayoutBase p_ag) {
      // Uses a gap of 4.0 between node and label.
      return placeRingBonds(p_info, p_ag, 4.0D);
   }

   /**
    * Each candidate box is a copy of the label's bounds, re-centred at a computed top-left corner
    * plus half the label size. The first loop fills the left and right columns and the second
    * fills the top and bottom rows.
    */
   static EdgeList2 placeRingBonds(EdgeInfo p_info, GraphLayoutBase p_ag, double p_stdbond) {
      boolean flag = Flags.flag;

      EdgeList2 candidates = new EdgeList2();
      LabelBox labelBounds = p_info.getBounds();
      Size2 labelSize = p_info.getSize();
      NodeLabelPlacer placer = p_info.getLabelPlacer();
      Node node = p_ag.getNodeOwner(p_info);
      NodeBox box = p_ag.nodeBox(node);
      Rectangle2 nodeBounds = p_ag.getNodeBounds(node);
      // Larger graphs get fewer candidates per column: 15 by default, 10 above 100 nodes, 5 above
      // 500.
      int maxCount = 15;
      if(p_ag.getNodeCount() > 500) {
         maxCount = 5;
      } else if(p_ag.getNodeCount() > 100) {
         maxCount = 10;
         if(flag) {
            EdgeList2.flag = !EdgeList2.flag;
         }
      }

      // The count is at least 3 and at most maxCount. A node 60 wide with a label 20 wide gives
      // max(3, 3) = 3 and a step of (60 - 20) / 2 = 20, so y takes y, y+20 and y+40.
      int count = Math.min((int)Math.max(3.0D, nodeBounds.width / labelSize.width), maxCount);
      double step = (nodeBounds.width - labelSize.width) / (double)(count - 1);
      double leftX = nodeBounds.getX() - p_stdbond - labelSize.height;
      double rightX = nodeBounds.getX() + nodeBounds.height + p_stdbond;
      double y = nodeBounds.getY();

      for(int i = 0; i < count; ++i) {
         Point leftPoint = new Point(leftX, y);
         LabelBox leftBounds = new LabelBox(labelBounds);
         leftBounds.setCenter(leftPoint.getX() + labelSize.getWidth() * 0.5D, leftPoint.getY() + labelSize.getHeight() * 0.5D);
         // The placer turns the box into a model parameter relative to the node box, and the
         // candidate stores both.
         Object leftParam = placer.computeLabelPoint(leftBounds, box);
         candidates.add(new NodeLabelPlacement(leftBounds, leftParam, p_info, false));
         Point rightPoint = new Point(rightX, y);
         LabelBox rightBounds = new LabelBox(labelBounds);
         rightBounds.setCenter(rightPoint.getX() + labelSize.getWidth() * 0.5D, rightPoint.getY() + labelSize.getHeight() * 0.5D);
         Object rightParam = placer.computeLabelPoint(rightBounds, box);
         candidates.add(new NodeLabelPlacement(rightBounds, rightParam, p_info, false));
         y += step;
         if(flag) {
            break;
         }

         if(!flag) {
            continue;
         }
      }

      if(!flag) {
         // Rows use their own count, capped at 15 whatever the node count. For a height of 30 and
         // a label height of 10, 30/10 + 2 = 5 gives count 5 and step (30 + 10) / 4 = 10.
         count = Math.min((int)Math.max(3.0D, nodeBounds.height / labelSize.height + 2.0D), 15);
         step = (nodeBounds.height + labelSize.height) / (double)(count - 1);
      }

      double topY = nodeBounds.getY() - p_stdbond - labelSize.width;
      double bottomY = nodeBounds.getY() + nodeBounds.width + p_stdbond;
      // Rows start left of the node and advance x by step, while topY and bottomY stay fixed.
      double x = nodeBounds.getX() - labelSize.height;

      for(int i = 0; i < count; ++i) {
         Point topPoint = new Point(x, topY);
         LabelBox topBounds = new LabelBox(labelBounds);
         topBounds.setCenter(topPoint.getX() + labelSize.getWidth() * 0.5D, topPoint.getY() + labelSize.getHeight() * 0.5D);
         Object topParam = placer.computeLabelPoint(topBounds, box);
         candidates.add(new NodeLabelPlacement(topBounds, topParam, p_info, false));
         Point bottomPoint = new Point(x, bottomY);
         LabelBox bottomBounds = new LabelBox(labelBounds);
         bottomBounds.setCenter(bottomPoint.getX() + labelSize.getWidth() * 0.5D, bottomPoint.getY() + labelSize.getHeight() * 0.5D);
         Object bottomParam = placer.computeLabelPoint(bottomBounds, box);
         NodeLabelPlacement bottomCandidate = new NodeLabelPlacement(bottomBounds, bottomParam, p_info, false);
         if(flag) {
            break;
         }

         // The top candidate is added before the break check, and the bottom one only after it.
         candidates.add(bottomCandidate);
         x += step;
         if(flag) {
            break;
         }
      }

      return candidates;
   }

   /**
    * p_base holds the side bits from adjustSide: 8 on the line, 16 left and 32 right, or their
    * sums 24, 40 and 48. Each chosen side other than on-line gives two entries, a near and a far
    * line. Any other value, including 0 and 56, falls through to the five-entry pattern.
    */
   private static byte[] bondPattern(Bond p_give, byte p_base) {
      boolean flag = Flags.flag;
      byte[] sides;
      if(p_base == 8) {
         sides = new byte[]{1};
         if(!flag) {
            return sides;
         }
      }

      if(p_base == 32) {
         sides = new byte[]{3, 3};
         if(!flag) {
            return sides;
         }
      }

      if(p_base == 16) {
         sides = new byte[]{0, 0};
         if(!flag) {
            return sides;
         }
      }

      if(p_base == 40) {
         sides = new byte[]{1, 3, 3};
         if(!flag) {
            return sides;
         }
      }

      if(p_base == 48) {
         sides = new byte[]{0, 0, 3, 3};
         if(!flag) {
            return sides;
         }
      }

      if(p_base == 24) {
         sides = new byte[]{1, 0, 0};
         if(!flag) {
            return sides;
         }
      }

      sides = new byte[]{0, 0, 1, 3, 3};
      return sides;
   }

   /**
    * The widths become the p_bs divisor in sampleOffsets. The 2.0 on the outer entries of the
    * five-entry pattern halves their sample count, for example floor(100 / (20 * 2)) = 2 instead
    * of 5.
    */
   private static double[] patternWidths(byte[] p_sides) {
      boolean flag = Flags.flag;

      double[] widths = new double[p_sides.length];
      if(p_sides.length < 5) {
         for(int i = 0; i < p_sides.length; ++i) {
            if(flag) {
               return widths;
            }

            widths[i] = 1.0D;
         }

         return widths;
      } else {
         if(p_sides.length == 5) {
            widths[0] = 2.0D;
            widths[1] = 1.0D;
            widths[2] = 1.0D;
            widths[3] = 1.0D;
            widths[4] = 2.0D;
         }

         return widths;
      }
   }

   /**
    * A step s scales the side offset by 1 + s, so 40 gives a far line at 41 times and 1 a near
    * line at twice. For pattern 32, {3, 3} gets {40, 1}: one far and one near line on the right.
    */
   private static int[] patternSteps(byte[] p_sides) {
      boolean flag = Flags.flag;

      int[] steps = new int[p_sides.length];
      if(p_sides.length == 1) {
         steps[0] = 1;
         if(!flag) {
            return steps;
         }
      }

      if(p_sides.length == 2) {
         steps[0] = 40;
         steps[1] = 1;
         if(!flag) {
            return steps;
         }
      }

      if(p_sides.length == 3) {
         steps[0] = 1;
         steps[1] = 1;
         steps[2] = 40;
         if(!flag) {
            return steps;
         }
      }

      if(p_sides.length == 4) {
         steps[0] = 40;
         steps[1] = 1;
         steps[2] = 1;
         steps[3] = 40;
         if(!flag) {
            return steps;
         }
      }

      if(p_sides.length == 5) {
         steps[0] = 40;
         steps[1] = 1;
         steps[2] = 1;
         steps[3] = 1;
         steps[4] = 40;
      }

      return steps;
   }

   /**
    * A phase of 1 on the second and fourth of five entries keeps their samples off both segment
    * ends (see sampleOffsets).
    */
   private static int[] patternPhases(byte[] p_sides) {
      boolean flag = Flags.flag;

      int[] phases = new int[p_sides.length];
      if(p_sides.length < 5) {
         for(int i = 0; i < p_sides.length; ++i) {
            if(flag) {
               return phases;
            }

            phases[i] = 0;
         }

         return phases;
      } else {
         if(p_sides.length == 5) {
            phases[0] = 0;
            phases[1] = 1;
            phases[2] = 0;
            phases[3] = 1;
            phases[4] = 0;
         }

         return phases;
      }
   }

   /**
    * Only bits 8, 16 and 32 of the style survive. The on-line bit 8 is never touched, and when
    * both 16 and 32 are set the result is unchanged. With p_mergeParts false the masked style is
    * returned as is.
    */
   private static byte adjustSide(Bond p_give, Point p_src, Point p_dst, boolean p_mergeParts) {
      boolean flag = Flags.flag;

      byte side = (byte)(p_give.getStyle() & 56);
      // on segments whose y does not decrease the left (16) and right (32) flags trade places
      if(p_mergeParts && p_src.getY() <= p_dst.getY()) {
         boolean leftSet = (16 & side) != 0;
         boolean rightSet = (32 & side) != 0;
         if(leftSet) {
            side = (byte)(side | 32);
            if(flag && rightSet) {
               side = (byte)(side ^ 32);
            }
         } else if(rightSet) {
            side = (byte)(side ^ 32);
         }

         if(rightSet) {
            side = (byte)(side | 16);
            if(!flag) {
               return side;
            }
         }

         if(leftSet) {
            side = (byte)(side ^ 16);
         }
      }

      return side;
   }

   static EdgeList2 placeBondLines(Bond p_give, GraphLayoutBase p_ag) {
      // Defaults to false, so left and right come straight from the style.
      return placeBondLines(p_give, p_ag, false);
   }

   static EdgeList2 placeBondLines(Bond p_give, GraphLayoutBase p_ag, boolean p_mergeParts) {
      boolean flag = Flags.flag;

      Size2 size = p_give.getSize();
      double width = size.getWidth();
      double height = size.getHeight();
      Edge edge = p_ag.getEdgeOwner(p_give);
      Node source = edge.getSource();
      Node target = edge.getTarget();
      EdgeLayout path = p_ag.edgePath(edge);
      NodeBox sourceBox = p_ag.nodeBox(edge.getSource());
      NodeBox targetBox = p_ag.nodeBox(edge.getTarget());
      Path line = OrthogonalRouter.buildPathWithMargin(path, sourceBox, targetBox, 0.0D);
      EdgeList2 candidates = new EdgeList2();
      PointCursor cursor = line.cursor();
      // A route with no points yields an empty list.
      if(!cursor.hasNext()) {
         return candidates;
      } else {
         int samples = (int)Math.floor(30.0D / (double)(line.length() - 1));
         if(p_ag.getEdgeCount() > 500) {
            samples = (int)Math.floor(10.0D / (double)(line.length() - 1));
         } else if(p_ag.getEdgeCount() > 100) {
            samples = (int)Math.floor(15.0D / (double)(line.length() - 1));
         }

         int maxSamples = Math.max(samples, 5);
         Point current = cursor.currentPoint();
         // The first point is read before the loop. Each pass reads the next point as the segment
         // end and advances the cursor only at its close.
         cursor.next();

         while(cursor.hasNext()) {
            Point previous = current;
            current = cursor.currentPoint();
            double dx = current.getX() - previous.getX();
            double dy = current.getY() - previous.getY();
            // The side is recomputed for each segment because adjustSide depends on whether that
            // segment's y decreases.
            byte side = adjustSide(p_give, previous, current, p_mergeParts);
            byte[] sides = bondPattern(p_give, side);
            double[] widths = patternWidths(sides);
            int[] steps = patternSteps(sides);
            int[] phases = patternPhases(sides);
            // the low style bits tie the label to the source (1) or the target (2) node
            int anchor = p_give.getStyle() & 7;

            for(int j = 0; j < sides.length; ++j) {
               double[] offsets = sampleOffsets(dx, dy, width, height, widths[j], phases[j], maxSamples);
               // sideOffset gives the direction off the segment, and 1 + steps[j] sets how far the
               // near or far line lies. The shift is the same for all of this entry's samples.
               Vec shift = Vec.normalize(sideOffset(dx, dy, width, height, sides[j]));
               shift.multiply((double)(1 + steps[j]));
               if(flag) {
                  return candidates;
               }

               for(int k = 0; k < offsets.length; ++k) {
                  // The point from offsetPoint is relative to the segment start. It is combined
                  // with the shift and then placed relative to previous to give the box's top-left
                  // corner.
                  Point corner = Point.offset(Vec.scaleAt(offsetPoint(offsets[k], previous, current, size, sides[j]), shift), previous);
                  Rectangle2 labelBox = new Rectangle2(corner.getX(), corner.getY(), p_give.getSize().getWidth(), p_give.getSize().getHeight());
                  // With an anchor other than 1 or 2 the distance stays 0, so the box is always
                  // kept.
                  double distance = 0.0D;
                  if(anchor == 1) {
                     distance = GeometryDistance.rectDistance(p_ag.getNodeBounds(source), labelBox);
                  }

                  if(anchor == 2) {
                     distance = GeometryDistance.rectDistance(p_ag.getNodeBounds(target), labelBox);
                  }

                  if(distance < 100.0D) {
                     LabelBox labelBounds = new LabelBox(p_give.getBounds());
                     labelBounds.setCenter(labelBox.getX() + labelBox.getWidth() * 0.5D, labelBox.getY() + labelBox.getHeight() * 0.5D);
                     // The labeler gets the route and both node boxes to derive the model
                     // parameter for the re-centred box.
                     Object param = p_give.getLabeler().computeLabelPoint(labelBounds, path, sourceBox, targetBox);
                     candidates.add(new BondLine(labelBounds, param, p_give, false));
                  }
               }
            }

            cursor.next();
         }

         return candidates;
      }
   }

   /**
    * Returns the centre shift that moves a label of size p_w by p_h clear of a segment. Flat
    * example: (100, 0) with a label 20 by 10 gives 5 + |10 * 0| = 5. For side 0 moving right the
    * result is (0, -5).
    */
   private static Vec sideOffset(double p_vx, double p_vy, double p_w, double p_h, byte p_side) {
      if(p_side == 1) {
         return new Vec(0.0D, 0.0D);
      } else {
         double absX = Math.abs(p_vx);
         double absY = Math.abs(p_vy);
         // NaN arises only for a zero-length segment. A vertical segment gives an infinite slope,
         // takes the steep branch and shifts by exactly halfWidth, because halfHeight / infinity
         // is 0.
         double slope = p_vy / p_vx;
         if(Double.isNaN(slope)) {
            slope = 1.0D;
         }

         p_w = Math.max(0.01D, p_w);
         p_h = Math.max(0.01D, p_h);
         double ratio = p_h / p_w;
         double halfWidth = 0.5D * p_w;
         double halfHeight = 0.5D * p_h;
         // Treats the segment as flat when its slope is below the label's height-to-width ratio.
         if(absY < absX * ratio) {
            double distance = halfHeight + Math.abs(halfWidth * slope);
            return isPositiveSide(p_side, p_vx, p_vy)?new Vec(0.0D, -distance):new Vec(0.0D, distance);
         } else {
            double distance = halfWidth + Math.abs(halfHeight / slope);
            return isNegativeSide(p_side, p_vx, p_vy)?new Vec(-distance, 0.0D):new Vec(distance, 0.0D);
         }
      }
   }

   /**
    * Returns the label's top-left corner, relative to p_src, at fraction p_id between inset start
    * and end points. For a segment of (100, 0), a label 20 by 10, side 0 and p_id 0.5: start x 11,
    * end x 89, both y shifted to -5, centre (50, -5), corner (40, -10).
    */
   private static Point offsetPoint(double p_id, Point p_src, Point p_dst, Size2 p_s, byte p_side) {
      boolean flag = Flags.flag;
      double dx = p_dst.getX() - p_src.getX();
      double dy = p_dst.getY() - p_src.getY();
      double absDx = Math.max(1.0E-7D, Math.abs(dx));
      double absDy = Math.max(1.0E-7D, Math.abs(dy));
      double slope = dy / dx;
      if(Double.isNaN(slope)) {
         slope = 1.0D;
      }

      double width = Math.max(0.01D, p_s.getWidth());
      double height = Math.max(0.01D, p_s.getHeight());
      double ratio = height / width;
      double halfWidth = 0.5D * width;
      double halfHeight = 0.5D * height;
      double startY;
      double startX;
      double endX;
      double endY;
      if(absDy < absDx * ratio) {
         if(dx > 0.0D) {
            // Insets the start by 1 plus half the label width so the box clears the segment ends.
            // The end is inset by the same amount from the other side.
            startX = 1.0D + halfWidth;
            if(flag) {
               startX = -(1.0D + halfWidth);
            }
         } else {
            startX = -(1.0D + halfWidth);
         }

         endX = dx - startX;
         startY = slope * startX;
         endY = dy - startY;
         if(p_side != 1) {
            // Same side shift as sideOffset, applied to both the start and end points.
            double shift = halfHeight + Math.abs(halfWidth * slope);
            if(isPositiveSide(p_side, dx, dy)) {
               startY -= shift;
               endY -= shift;
            } else {
               startY += shift;
               endY += shift;
            }
         }
      } else {
         double inverse = 1.0D / slope;
         if(dy > 0.0D) {
            startY = 1.0D + halfHeight;
            if(flag) {
               startY = -(1.0D + halfHeight);
            }
         } else {
            startY = -(1.0D + halfHeight);
         }

         endY = dy - startY;
         startX = startY / slope;
         endX = dx - startX;
         if(p_side != 1) {
            double shift = halfWidth + Math.abs(halfHeight * inverse);
            if(isNegativeSide(p_side, dx, dy)) {
               startX -= shift;
               endX -= shift;
               if(flag) {
                  startX += shift;
                  endX += shift;
               }
            } else {
               startX += shift;
               endX += shift;
            }
         }
      }

      double spanX = endX - startX;
      double spanY = endY - startY;
      // When the insets cross on a short segment, the span points against the segment and the
      // label is centred instead. For dx 15: start x 11, end x 4, span -7, so the corner x is 7.5
      // - 10 = -2.5.
      if(!(spanX * dx < 0.0D) && !(spanY * dy < 0.0D)) {
         return new Point(startX + spanX * p_id - halfWidth, startY + spanY * p_id - halfHeight);
      } else {
         return new Point(0.5D * (startX + endX) - halfWidth, 0.5D * (startY + endY) - halfHeight);
      }
   }

   /**
    * True when the side shift should go to negative y. Flipping both the travel direction and the
    * side code gives the same answer, so left and right stay relative to the direction of travel.
    */
   private static boolean isPositiveSide(byte p_side, double p_vx, double p_vy) {
      if(p_vx > 0.0D && p_side == 0) {
         return true;
      } else if(p_vx < 0.0D && p_side == 3) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Horizontal counterpart of isPositiveSide: true when the shift should go to negative x, for a
    * right side moving toward positive y or a left side moving toward negative y.
    */
   private static boolean isNegativeSide(byte p_side, double p_vx, double p_vy) {
      if(p_vy > 0.0D && p_side == 3) {
         return true;
      } else if(p_vy < 0.0D && p_side == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static double[] sampleOffsets(double p_vx, double p_vy, double p_w, double p_h, double p_bs, int p_start, int p_step) {
      boolean flag = Flags.flag;

      p_vx = Math.abs(p_vx);
      p_vy = Math.abs(p_vy);
      p_w = Math.max(0.01D, p_w);
      // Counts how many label lengths, scaled by p_bs, fit along the segment's dominant axis, with
      // at least 2. For (100, 0) and a label 20 by 10 with p_bs 1: 100 * 10 / 20 = 50 > 0, so
      // count = floor(100 / 20) = 5.
      int count = p_vx * p_h / p_w > p_vy?Math.max(2, (int)Math.floor(p_vx / (p_w * p_bs))):Math.max(2, (int)Math.floor(p_vy / (p_h * p_bs)));
      if(flag) {
         count = Math.max(2, (int)Math.floor(p_vy / (p_h * p_bs)));
      }

      p_step = Math.min(count, p_step);
      // fractions along the segment; a phase of zero ends exactly at 1.0
      double unit = 1.0D / (p_step - 1 + 2 * p_start);
      double[] offsets = new double[p_step];
      int index = 0;

      // With 5 samples and phase 0 the unit is 1/4, giving 0, 0.25, 0.5, 0.75 and 1. With phase 1
      // the unit is 1/6, giving 1/6 through 5/6, clear of both ends.
      for(int i = p_start; i < p_step + p_start; ++i) {
         offsets[index++] = unit * i;
         if(flag) {
            return offsets;
         }

         if(flag) {
            break;
         }
      }

      if(p_start == 0) {
         offsets[p_step - 1] = 1.0D;
      }

      return offsets;
   }
}
