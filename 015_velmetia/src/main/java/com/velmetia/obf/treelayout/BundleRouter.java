/*
 * Splits a node's out-edges into two bundles, the first outDegree/2 targets in order (leading) and
 * the rest taken from the last edge backwards (trailing), and uses that split in two ways.
 * layoutEdge places each child's layout against the parent's bounds, one bundle per side.
 * SideBuilder temporarily reroutes the graph instead. routeSegments adds a leading and a trailing
 * helper node copying the root's box, moves each bundle's edges onto its helper and links the root
 * to both. commitRoutes moves the edges back and deletes the helpers, so it must follow
 * routeSegments on the same builder.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.GraphFlags;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.ArrayList;

public class BundleRouter extends Flags {
  public static final byte LEADING = 0;
  public static final byte TRAILING = 1;
  
  final private TreeLayoutPhase leadingSide;
  final private TreeLayoutPhase trailingSide;
  private byte mode;
  public BundleRouter(LayoutOption option,
      TreeLayoutPhase leadingSide,
      TreeLayoutPhase trailingSide) {
    super(option);
    this.leadingSide = leadingSide;
    this.trailingSide = trailingSide;
  }
  
  /**
   * Returns a builder bound to this router's bundle split and side phases; tl2 is not used.
   */
  public BendRouter createLayout(TreeLayouter2 tl2, final GraphLayoutBase lg, Node root) {
    return new SideBuilder(lg,root);
  }

  /**
   * Does nothing here: bundles are chosen by collectLeading/collectTrailing rather than recorded
   * in sideMap.
   */
  public void route(Node node, DataMap sideMap) {
  }

  public TreeLayouter2.SubtreeShape layoutEdge(
      DataMap2 topAligner, DataMap2 bottomAligner, GraphLayoutBase lg, Node n, byte side) {
    // A node without edges has no children to place, so the shape already stored for it in
    // topAligner is returned unchanged.
    if (n.degree() == 0) {
      return (TreeLayouter2.SubtreeShape) topAligner.get(n);
    }
    // The aligners, graph and a fresh pending list are kept in fields for the layout-node lookups
    // below, so they are replaced on every call.
    sourceBindings = topAligner;
    targetBindings = bottomAligner;
    this.graph = lg;
    pending = new ArrayList<>();
    LayoutNode layoutNode = getLayoutNode(n);
    double nodeRight = layoutNode.getRight();
    double nodeCenterY = layoutNode.getCenterY();
    double nodeLeft = layoutNode.getLeft();
    double nodeTop = layoutNode.getTop();
    double nodeX = layoutNode.getX();
    double nodeBottom = layoutNode.getBottom();
    // Leading targets are the first outDegree/2 out-edge targets; trailing targets are the rest,
    // last edge first.
    NodeList leading = collectLeading(n);
    NodeList trailing = collectTrailing(n);
    for (int i = 0; i < leading.size(); i++) {
      Node ci = (Node) leading.get(i);
      LayoutNode ln = createLayoutNode(ci);
      LayoutNode sln = getLayoutNode(ci);
      if (dog) {
        break;
      }
      // In mode 0 a leading child is moved so its right and bottom edges meet the parent's; e.g. a
      // parent right of 100 and a child right of 40 shift it by 60. Other modes line up x and
      // center y instead.
      if (mode == 0) {
        ln.shiftX(-sln.getRight() + nodeRight);
        ln.shiftY(-sln.getBottom() + nodeBottom);
        if (dog) {
          ln.shiftX(-sln.getX() + nodeX);
          ln.shiftY(-sln.getCenterY() + nodeCenterY);
        }
      } else {
        ln.shiftX(-sln.getX() + nodeX);
        ln.shiftY(-sln.getCenterY() + nodeCenterY);
      }

      layoutNode.addChild(ln);
      if (dog) {
        break;
      }
    }
    for (int i = 0; i < trailing.size(); i++) {
      Node ci = (Node) trailing.get(i);
      LayoutNode ln = createLayoutNode(ci);
      LayoutNode sln = getLayoutNode(ci);
      if (dog) {
        break;
      }
      // Mirrors the leading loop: in mode 0 the child's left and bottom edges are aligned with the
      // parent's, otherwise x and top.
      if (mode == 0) {
        ln.shiftX(-sln.getLeft() + nodeLeft);
        ln.shiftY(-sln.getBottom() + nodeBottom);
        if (dog) {
          ln.shiftX(-sln.getX() + nodeX);
          ln.shiftY(-sln.getTop() + nodeTop);
        }
      } else {
        ln.shiftX(-sln.getX() + nodeX);
        ln.shiftY(-sln.getTop() + nodeTop);
      }

      layoutNode.addChild(ln);
      if (dog) {
        break;
      }
    }
    // Children must all be added before the node is finished and turned into the returned shape.
    layoutNode.finishChildren();
    return layoutNode.toShape();
  }

  /**
   * Takes degree - degree/2 targets (out-degree), walking from the last out-edge backwards. With degree 5
   * that is the last three targets, last one first, while collectLeading takes the first two in order.
   */
  protected NodeList collectTrailing(Node n) {
    NodeList nl = new NodeList();
    int degree = n.outDegree();
    int leftDegree = degree / 2;
    int rightDegree = degree - leftDegree;
    /*
     * collect in backwards order
     */
    
    int i = 0;
    for (Edge e = n.lastOutEdge(); e != null && i<rightDegree;
      e = e.prevOutEdge()) {
      nl.add(e.target());
      i++;
      if (dog) {
        break;
      }
    }
    return nl;
  }
  /**
   * Takes the first outDegree/2 targets in edge order; degree 1 gives an empty list, so a single
   * child always goes to the trailing bundle.
   */
  protected NodeList collectLeading(Node n) {
    NodeList nl = new NodeList();
    int degree = n.outDegree();
    int leftDegree = degree / 2;

    int i = 0;
    for (Edge e = n.firstOutEdge(); e != null && i<leftDegree;
      e = e.nextOutEdge()) {
      nl.add(e.target());
      i++;
      if (dog) {
        break;
      }
    }
    return nl;
  }

  /**
   * Throws on every call; side choice is not used by this router.
   */
  protected byte defaultSide(Node n) {
    throw new IllegalArgumentException("Should not reach");
  }

  /**
   * Throws on every call; only the DataMap2 overload of layoutEdge does layout here.
   */
  protected LayoutNode layoutEdge(Node node, byte side) {
    throw new IllegalArgumentException("Should not reach");
  }

  public void setMode(byte newMode) {
    this.mode = newMode;
  }

  public byte getMode() {
    return mode;
  }
  public TreeLayoutPhase getTrailingSide() {
    return trailingSide;
  }
  public TreeLayoutPhase getLeadingSide() {
    return leadingSide;
  }
  private class SideBuilder implements BendRouter {
    private GraphLayoutBase lg;
    private Node root;
    private Node leadingNode;
    private Node trailingNode;

    SideBuilder(GraphLayoutBase lg, Node root) {
      this.lg = lg;
      this.root = root;
    }

    public void routeSegments(DataMap layoutMap, DataMap commitMap,
        DataMap branchMap) {
      // Both helper nodes copy the root's size and location so they start exactly where the root
      // is.
      NodeBox naB = lg.nodeBox(root);
      /*
       * Add leading node
       */
      leadingNode = lg.newNode();
      NodeBox naBL = lg.getNodeBox(leadingNode);
      naBL.setSize(naB.getWidth(),naB.getHeight());
      naBL.setLocation(naB.getX(), naB.getY());
      layoutMap.set(leadingNode,leadingSideOf(BundleRouter.this));
      /*
       * Add trailing node
       */
      trailingNode = lg.newNode();
      NodeBox naBR = lg.getNodeBox(trailingNode);
      naBR.setSize(naB.getWidth(),naB.getHeight());
      naBR.setLocation(naB.getX(), naB.getY());
      layoutMap.set(trailingNode,trailingSideOf(BundleRouter.this));

      /*
       * Assign new edges:
       */

      NodeList leftList = collectLeading(root);
      NodeList rightList = collectTrailing(root);
      /*
       * Leading bundle
       */
      for (NodeCursor tl = leftList.cursor(); tl.ok(); tl.next()) {
        Node ci = tl.node();
        Edge e = root.edgeTo(ci);
        // changeEdge keeps the target and only swaps the source, so each child stays attached but
        // now hangs below the helper.
        lg.changeEdge(e, leadingNode, e.target());
        if (dog) {
          break;
        }
      }
      /*
       * Trailing bundle
       */
      for (NodeCursor tr = rightList.cursor(); tr.ok(); tr.next()) {
        Node ci = tr.node();
        Edge e = root.edgeTo(ci);
        lg.changeEdge(e, trailingNode, e.target());
        if (dog) {
          break;
        }
      }
      
      /*
       * Join the side nodes to the root
       */
      lg.linkNodes(root,leadingNode);
      lg.linkNodes(root,trailingNode);
      if (GraphFlags.guard) {
        Flags.dog = !dog;
      }
    }

    public void commitRoutes() {
      /*
       * Move the edges of the leading node back to the root:
       */
      for (Edge nextOut, e = leadingNode.firstOutEdge(); e != null; e = nextOut) {
        // The next edge is read before the current one is moved off the helper, so the walk does
        // not follow links of an edge already reattached to the root.
        nextOut = e.nextOutEdge();
        lg.changeEdge(e, root, e.target());
        if (dog) {
          break;
        }
      }
      // The helper is removed only after its edges are moved back, so the bundled edges survive
      // the removal.
      lg.removeNode(leadingNode);
      /*
       * Move the edges of the trailing node back to the root:
       */
      for (Edge nextOut, e = trailingNode.firstOutEdge(); e != null; e = nextOut) {
        nextOut = e.nextOutEdge();
        lg.changeEdge(e, root, e.target());
        if (dog) {
          return;
        }
      }
      lg.removeNode(trailingNode);
    }

  }

  /**
   * Static accessors that let the inner builder read the private side phases of its enclosing
   * router.
   */
  static TreeLayoutPhase leadingSideOf(BundleRouter d) {
    return d.leadingSide;
  }
  static TreeLayoutPhase trailingSideOf(BundleRouter d) {
    return d.trailingSide;
  }
}
