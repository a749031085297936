package com.velmetia.layout;

import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;

/**
 * Wraps another layout and forwards every setting to it. It only changes the per-node values the
 * delegate reads under FORWARD_KEY and BACKWARD_KEY.
 */
public class BoundsConstrainedLayout implements Layout {
  private Layout delegate;
  private GraphLayoutBase context;
  
  public BoundsConstrainedLayout(Layout delegate) {
    this.delegate = delegate;
  }
  
  // Swaps in widened forward/backward data maps while the delegate runs and restores them afterwards.
  public void applyLayout(GraphLayoutBase context, NodeList[] layers, DataMap2 fixedNodeLocations) {
    DataMap2 original = context.getDataMap(Layout.FORWARD_KEY);
    DataMap2 dm = new OffsetFunction(original, true);
    DataMap2 originalBackward = context.getDataMap(Layout.BACKWARD_KEY);
    DataMap2 dmBackward = new OffsetFunction(originalBackward, false);
    // Set before the maps are swapped in, because OffsetFunction.getDouble reaches computeGap, which
    // reads this.context.
    this.context = context;
    context.setDataMap(Layout.FORWARD_KEY, dm);
    context.setDataMap(Layout.BACKWARD_KEY, dmBackward);
    try {
      delegate.applyLayout(context, layers, fixedNodeLocations);
    } finally {
      this.context = null;
      context.setDataMap(Layout.FORWARD_KEY, original);
      context.setDataMap(Layout.BACKWARD_KEY, originalBackward);
    } 
  }
  
  /**
   * Returns how far the node's port edge boxes reach past its box along x, and 0 with no ports.
   * Only usable while applyLayout runs. Example: box x=10, width=20 and edge box x=4, width=30
   * give forward 6 and backward 4.
   */
  protected double computeGap(Node node, boolean forward) {
    int i = AbstractLayout.flag;
    NodeBox slab = this.context.nodeBox(node);
    EdgeInfo[] port2EdgeArray = this.context.getNodePorts(node);
    double res = 0.0D;
    if (port2EdgeArray != null && port2EdgeArray.length > 0)
      for (int sln = 0; sln < port2EdgeArray.length; sln++) {
        Rectangle2 ebox = port2EdgeArray[sln].box();
        if (forward) {
          res = Math.max(res, slab.getX() - ebox.getX());
          if (i != 0)
            res = Math.max(res, ebox.getX() + ebox.getWidth() - (slab.getX() + slab.getWidth())); 
        } else {
          res = Math.max(res, ebox.getX() + ebox.getWidth() - (slab.getX() + slab.getWidth()));
        } 
        if (i != 0)
          break; 
      }  
    return res;
  }
  
  public void setFixedNodes(NodeMap fixedNodes) {
    this.delegate.setFixedNodes(fixedNodes);
  }
  
  public void setBorderDistance(double p) {
    this.delegate.setBorderDistance(p);
  }
  
  public void setLayerDistance(double o) {
    this.delegate.setLayerDistance(o);
  }
  
  public void setEdgeSpacing(double s) {
    this.delegate.setEdgeSpacing(s);
  }
  
  public void setNodeDistance(double l) {
    this.delegate.setNodeDistance(l);
  }
  
  // Reports at least the gap that the node's edge boxes need beyond the node box.
  final class OffsetFunction implements DataMap2 {
    DataMap2 inner;
    
    boolean forward;
    
    OffsetFunction(DataMap2 inner, boolean forward) {
      this.inner = inner;
      this.forward = forward;
    }
    
    public Object get(Object node) {
      return this.inner.get(node);
    }
    
    public boolean getBool(Object node) {
      return this.inner.hasValue(node);
    }
    
    public double getDouble(Object node) {
      // Never reports less than the wrapped map's own value.
      return Math.max(this.inner.getDouble(node), BoundsConstrainedLayout.this.computeGap((Node)node, this.forward));
    }
    
    public int getInt(Object node) {
      return this.inner.count(node);
    }
  }
}
