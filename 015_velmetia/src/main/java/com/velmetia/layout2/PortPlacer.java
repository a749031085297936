/*
 * Computes port positions on the border of a node box. computeOffsetX and computeOffsetY turn a
 * distance along a side and a distance across it into an offset from the box centre. The side is
 * chosen by a direction from 0 to 3. computePortPoint adds that offset to the centre.
 */
package com.velmetia.layout2;

import com.velmetia.obf.geometry.Point;
import com.velmetia.labels.NodeBox;

class PortPlacer extends Placer {
   protected int direction;
   protected boolean mirrored;
   protected NodeBox nodeLayout;

   public PortPlacer(NodeBox nodeLayout, int direction, boolean mirrored) {
      this.nodeLayout = nodeLayout;
      this.direction = direction;
      this.mirrored = mirrored;
   }

   /**
    * Unmirrored, directions 0 to 3 walk the sides clockwise with y growing downward: the min-y
    * side left to right, the max-x side downward, the max-y side right to left, then the min-x
    * side upward. Mirrored reverses the walk on each side. A positive across value always moves
    * away from the box. Any other direction throws.
    */
   public double computeOffsetX(double along, double across) {
      if (this.mirrored) {
         switch(this.direction) {
         case 0:
            return this.nodeLayout.getWidth() * 0.5D - along;
         case 1:
            return this.nodeLayout.getWidth() * 0.5D + across;
         case 2:
            return this.nodeLayout.getWidth() * -0.5D + along;
         case 3:
            return this.nodeLayout.getWidth() * -0.5D - across;
         default:
            throw new RuntimeException("Cannot be!");
         }
      } else {
         switch(this.direction) {
         case 0:
            return this.nodeLayout.getWidth() * -0.5D + along;
         case 1:
            return this.nodeLayout.getWidth() * 0.5D + across;
         case 2:
            return this.nodeLayout.getWidth() * 0.5D - along;
         case 3:
            return this.nodeLayout.getWidth() * -0.5D - across;
         default:
            throw new RuntimeException("Cannot be!");
         }
      }
   }

   public double computeOffsetY(double along, double across) {
      if (this.mirrored) {
         switch(this.direction) {
         case 0:
            return this.nodeLayout.getHeight() * -0.5D - across;
         case 1:
            return this.nodeLayout.getHeight() * 0.5D - along;
         case 2:
            return this.nodeLayout.getHeight() * 0.5D + across;
         case 3:
            return this.nodeLayout.getHeight() * -0.5D + along;
         default:
            throw new RuntimeException("Cannot be!");
         }
      } else {
         switch(this.direction) {
         case 0:
            return this.nodeLayout.getHeight() * -0.5D - across;
         case 1:
            return this.nodeLayout.getHeight() * -0.5D + along;
         case 2:
            return this.nodeLayout.getHeight() * 0.5D + across;
         case 3:
            return this.nodeLayout.getHeight() * 0.5D - along;
         default:
            throw new RuntimeException("Cannot be!");
         }
      }
   }

   /**
    * Example: a box at (10,20) sized 40x30, direction 1 unmirrored, along 5 and across 2 gives
    * (10+20+22, 20+15-10) = (52, 25). That point is 2 past the right side and 5 below its top.
    */
   public Point computePortPoint(double along, double across) {
      return new Point(this.nodeLayout.getX() + this.nodeLayout.getWidth() * 0.5D + this.computeOffsetX(along, across), this.nodeLayout.getY() + this.nodeLayout.getHeight() * 0.5D + this.computeOffsetY(along, across));
   }
}
