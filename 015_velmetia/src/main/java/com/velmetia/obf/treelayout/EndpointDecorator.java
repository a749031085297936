package com.velmetia.obf.treelayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Direction;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.geometry.Point;

/**
 * Sets the end points of the edges at a node, based on the Direction label.
 * 
 * If MODE_CENTER then the center of the node is used.
 * 
 * If MODE_SIDE then the end point is placed on the side of the node according
 * to the direction
 * 
 */

public class EndpointDecorator implements NodeArranger {
  
  public static final byte MODE_SIDE = 1;
  public static final byte MODE_CENTER = 0;
  
  /**
   * With no argument the mode is MODE_CENTER.
   */
  public EndpointDecorator () {
    this ((byte) 0);
  }
  
  public EndpointDecorator (byte mode) {
    this.mode = mode;
  }
  
  
  /**
   * Only the first incoming edge gets an end point. Outgoing edges are numbered in out-edge order
   * from 0.
   */
  public void decorateNode(GraphLayoutBase lg,Node n) {
    if (n.firstInEdge() != null) {
      decorateSource(lg,n,n.firstInEdge());
    }
    int c = 0;
    Edge cE = n.firstOutEdge();
    while (cE != null) {
      decorateIndexed(lg,n,cE,c);
      cE = cE.nextOutEdge();
      c++;
      if (Flags.dog) {
        break; 
      }
    }
  }
  
  /**
   * Sets the end point of the incoming edge at the node.
   */
  protected void decorateSource(GraphLayoutBase lg, Node n, Edge cE) {
    EdgeLayout el = lg.edgePath(cE);
    // In MODE_CENTER, and for any mode other than MODE_SIDE, the bend is put at the node center
    // and no direction is looked up.
    switch (mode) {
    case MODE_SIDE:
      break;
    default:
      el.setTargetPoint(Point.ORIGIN);
      if (Flags.dog) {
        break;
      }
      return;
    }
    // A free direction leaves the edge path as it is. A missing or fixed direction falls back to
    // the center.
    Direction d = resolveEnd(lg,cE);
    if (d != null && d.isFree()) {
      return;
    }
    if (d == null || d.isFixed()) {
      el.setTargetPoint(Point.ORIGIN);
      if (!Flags.dog) {
        return;
      }
    }
    // Offsets are relative to the node center, with negative y pointing up. For a 40 x 20 box, up
    // gives (0, -10), right gives (20, 0), down gives (0, 10), and any other direction gives (-20,
    // 0).
    NodeBox box = lg.nodeBox(n);
    if (d.isUp()) {
      el.setTargetPoint(new Point(0,-box.getHeight()*0.5));
      if (!Flags.dog) {
        return;
      }
    }
    if (d.isRight()) {
      el.setTargetPoint(new Point(box.getWidth()*0.5,0));
      if (!Flags.dog) {
        return;
      }
    }
    if (d.isDown()) {
      el.setTargetPoint(new Point(0,box.getHeight()*0.5));
      if (!Flags.dog) {
        return;
      }
    }
    /*
     * DEFAULT:
     */
    el.setTargetPoint(new Point(-box.getWidth()*0.5,0));
   
  }
  
  /**
   * Sets the end point of an outgoing edge at the node.
   */
  protected void decorateIndexed(GraphLayoutBase lg, Node n, Edge cE, int idx) {
    EdgeLayout el = lg.edgePath(cE);
    switch (mode) {
    case MODE_SIDE:
      break;
    default:
      el.setSourcePoint(Point.ORIGIN);
      if (Flags.dog) {
        break;
      }
      return;
    }
    // Same rules as decorateSource, but the direction comes from resolveStyle with the edge's
    // index.
    Direction d = resolveStyle(lg,cE,idx);
    if (d != null && d.isFree()) {
      return;
    }
    if (d == null || d.isFixed()) {
      el.setSourcePoint(Point.ORIGIN);
      if (!Flags.dog) {
        return;
      }
    }
    NodeBox box = lg.nodeBox(n);
    if (d.isUp()) {
      el.setSourcePoint(new Point(0,-box.getHeight()*0.5));
      if (!Flags.dog) {
        return;
      }
    }
    if (d.isRight()) {
      el.setSourcePoint(new Point(box.getWidth()*0.5,0));
      if (!Flags.dog) {
        return;
      }
    }
    if (d.isDown()) {
      el.setSourcePoint(new Point(0,box.getHeight()*0.5));
      if (!Flags.dog) {
        return;
      }
    }
    /*
     * DEFAULT:
     */
    el.setSourcePoint(new Point(-box.getWidth()*0.5,0));
   
  }
  /**
   * Returns the direction of an outgoing edge.
   * @param lg GraphLayoutBase which contains this edge
   * @param cE edge to be processed
   * @param idx edge number in the node edge list
   * @return the edge direction. Free edges are left as they are.
   */
  protected Direction resolveStyle(GraphLayoutBase lg, Edge cE, int idx) {
    return Direction.forSource(lg, cE);
  }
  /**
   * Same as <code>resolveStyle</code> but concerns the incoming edge.
   * @param lg
   * @param cE
   */
  protected Direction resolveEnd(GraphLayoutBase lg, Edge cE) {
    return Direction.forTarget(lg,cE);
  }
  
 
  
  /**
   * The arrangement mode for this layout
   */
  private byte mode;

  /**
   * The arrangement mode for this layout
   */
  public byte getMode() {
    return mode;
  }
  /**
   * The arrangement mode for this layout
   */
  public void setMode(byte newMode) {
    mode = newMode;
  }
}
