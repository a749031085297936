/*
 * Lays out a node's children orthogonally in four groups taken by out-edge index, using half of
 * node.degree(), which also counts incoming edges, as the split point. route records a side for
 * every child in sideMap. layoutEdge builds one LayoutNode per child, hangs two groups under a top
 * border and two under a bottom border, each against its own left, right or center envelope, and
 * adds a border line where the last children of paired groups overlap. routeLabels then sets the
 * connector arrows for the node's own incoming edge from its side and the kind of its Direction.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Direction;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;

import java.util.Comparator;

public class OrthogonalRouter extends Flags {

  public OrthogonalRouter() {
    super(LayoutOption.DEFAULT);
  }

  public OrthogonalRouter(LayoutOption option) {
    super(option);
  }

  /**
   * Throws on every call: sides are assigned by route instead.
   */
  protected byte defaultSide(Node node) {
    throw new IllegalStateException("Should not reach");
  }

  public void route(Node node, DataMap sideMap) {
    // The split uses half of degree(), so an incoming edge counts too; e.g. 4 out-edges plus 1
    // in-edge give 5/2 = 2, so the first two targets get side 2 and the other two side 0.
    int degree = node.degree() / 2;
    graph = (GraphLayoutBase) node.getGraph();
    // graph is set only while the loop runs; on any exception it is cleared before rethrowing, so
    // it is not left pointing at this graph.
    try {
      int index = 0;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node currentNode = edge.target();
        if (dog) {
          return;
        }
        byte side;
        if (index < degree) {
          side = dog ? (byte) 0 : (byte) 2;
        } else {
          side = 0;
        }
        sideMap.assign(currentNode, sideFor(side));
        index++;
      }
    } catch (Throwable e) {
      graph = null;
      throw e;
    }
    graph = null;
  }

  protected LayoutNode layoutEdge(Node node, byte side) {
    LayoutNode ln = getLayoutNode(node);
    // A leaf has no children to place, so only its connector constraints are set.
    if (node.degree() == 0) {
      routeLabels(node, side, ln);
      return ln;
    }
    Envelope top = new Envelope(ln.getTop());
    // The bottom border sits two spacings below the node top, below the top border used by the
    // first two groups.
    Envelope bottom = new Envelope(ln.getTop() + spacing + spacing);
    Envelope left = new Envelope(ln.getLeft());
    Envelope right = new Envelope(ln.getRight());
    // The two center envelopes lie half a spacing either side of the node's center x, leaving one
    // spacing between the center groups.
    Envelope leftCanon = new Envelope(ln.getCenterX() - spacing / 2.0);
    Envelope rightCanon = new Envelope(ln.getCenterX() + spacing / 2.0);
    Direction d = getDirection(node);
    // A right or down direction pushes the left envelope one spacing outward, and a left direction
    // pulls the right one in.
    if (d.isRight() || d.isDown()) {
      left.offset(spacing);
    }
    if (d.isLeft()) {
      right.offset(-spacing);
    }
    Connectors.Path path = new Connectors.Path(new Point(ln.getCenterX(), ln.getTop() + spacing
    ));
    // Indices are split into quarters; e.g. 8 out-edges and 1 in-edge give degree 4 and degree2 5.
    // Indices 0-1 go to leftE, 2-3 to topLeftE, 4-5 to rightE and 6-7 to topRightE.
    int degree = node.degree() / 2;
    int degree2 = node.degree() - degree;
    int quatDegree = degree / 2;
    int quatDegree2 = degree2 / 2;
    EdgeList leftE = new EdgeList();
    EdgeList topLeftE = new EdgeList();
    EdgeList rightE = new EdgeList();
    EdgeList topRightE = new EdgeList();
    int index = 0;
    EdgeCursor cursor = node.outEdges();
    while (cursor.ok()) {
      Edge ei = cursor.edge();
      // The labeled block lets each edge leave after it is put into one list, so in the normal
      // path every edge lands in exactly one group.
      sorted: {
        if (index < degree) {
          if (index < quatDegree) {
            leftE.add(ei);
            if (!dog) {
              break sorted;
            }
          }
          topLeftE.add(ei);
          if (!dog) {
            break sorted;
          }
        }
        if (index < degree + quatDegree2) {
          rightE.add(ei);
          if (dog) {
            topRightE.add(ei);
          }
        } else {
          topRightE.add(ei);
        }
      }
      index++;
      cursor.next();
      if (dog) {
        break;
      }
    }

    LayoutNode lastRight = null;
    
    /*
     * Step A: create edges in left column
     */
    for (EdgeCursor ec = topLeftE.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      LayoutNode low = createLayoutNode(e.target());
      Connectors.Locator loc = getLocatorFor(e, low);
      loc.setPath(path);
      low.setTopBorder(top);
      low.setRoute(loc.leftLine(1));
      low.attachLeft(left, spacing);
      low.anchorLeft(left);
      loc.setInside(1);
      loc.setOffset(0);
      loc.apply();
      lastRight = low;
      low.commit();
      ln.addChild(low);
      if (dog) {
        break;
      }
    }
    LayoutNode lastLeft = null;
    
    /*
     * Step B: create edges in right column
     */
    for (EdgeCursor ec = leftE.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      LayoutNode low = createLayoutNode(e.target());
      Connectors.Locator loc = getLocatorFor(e, low);
      loc.setPath(path);
      low.setTopBorder(top);
      low.setRoute(loc.leftLine(1));
      low.attachRight(right, spacing);
      low.anchorRight(right);
      loc.setInside(1);
      loc.setOffset(0);
      loc.apply();
      lastLeft = low;
      low.commit();
      ln.addChild(low);
      if (dog) {
        break;
      }
    }
    // When the last children of the two top groups overlap horizontally, a border line one spacing
    // below the top covers the overlap; with lstLeft 10 and lstRight 30 it spans 10 to 30.
    if (lastRight != null && lastLeft != null && lastLeft != lastRight) {
      double lstLeft = lastLeft.getLeft();
      double lstRight = lastRight.getRight();
      if (lstLeft < lstRight) {
        ln.addBorderLine(new Envelope(lstLeft, lstRight, top
            .getValue()
            + spacing));
      }
    }
    lastRight = null;
    
    /*
     * Step C: create edges in left/center column
     */
    for (EdgeCursor ec = topRightE.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      LayoutNode low = createLayoutNode(e.target());
      Connectors.Locator loc = getLocatorFor(e, low);
      loc.setPath(path);
      low.setBottomBorder(bottom);
      low.setRoute(loc.rightLine(1));
      low.attachLeft(leftCanon, spacing);
      low.anchorLeft(leftCanon);
      loc.setOutside(1);
      loc.setOffset(0);
      loc.apply();
      lastRight = low;
      low.commit();
      ln.addChild(low);
      if (dog) {
        break;
      }
    }
    lastLeft = null;
    /*
     * Step D: create edges in right/center column
     */
    for (EdgeCursor ec = rightE.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      LayoutNode low = createLayoutNode(e.target());
      Connectors.Locator loc = getLocatorFor(e, low);
      loc.setPath(path);
      low.setBottomBorder(bottom);
      low.setRoute(loc.rightLine(1));
      low.attachRight(rightCanon, spacing);
      low.anchorRight(rightCanon);
      loc.setOutside(1);
      loc.setOffset(0);
      loc.apply();
      lastLeft = low;
      low.commit();
      ln.addChild(low);
      index--;
      if (dog) {
        return ln;
      }
    }
    // The same overlap check as for the top groups, still at one spacing below the top border's
    // value.
    if (lastRight != null && lastLeft != null && lastLeft != lastRight) {
      double lstLeft = lastLeft.getLeft();
      double lstRight = lastRight.getRight();
      if (lstLeft < lstRight) {
        ln.addBorderLine(new Envelope(lstLeft, lstRight, top
            .getValue()
            + spacing));
      }
    }

    /*
     * Step E: set the connector constraints of this LayoutNode
     */
    routeLabels(node, side, ln);
    return ln;
  }

  /**
   * The node is committed first and the method stops there when it has no incoming edge, as the
   * arrows only concern that edge.
   */
  private void routeLabels(Node node, byte side, LayoutNode ln) {
    Connectors.Arrow arrows = getArrowFor(node, ln);
    ln.commit();
    if (node.firstInEdge() == null) {
      return;
    }
    Direction dir = getDirection(node);
    // In the normal path each case sets its arrows and returns, so only one side's rules apply;
    // any side outside 0 to 3 sets none.
    switch (side) {
    default:
      ln.commit();
      return;
    // Side 0 sets north for kind 4, south for kind 8, east and north for kind 2 and no arrow for
    // other kinds, then marks the arrows as outside.
    case 0:
      switch (dir.getKind()) {
      default:
        if (!dog) {
          break;
        }
      case 4:
        arrows.setNorth(0, true);
        if (!dog) {
          break;
        }
      case 8:
        arrows.setSouth(0, true);
        if (!dog) {
          break;
        }
      case 2:
        arrows.setEast(0, true);
        arrows.setNorth(0, true);
      }
      arrows.setOutside(1);
      if (!dog) {
        ln.commit();
        return;
      }
    // Side 1 always sets west at level 1 and adds east and north, north alone, or south at level 0
    // for kinds 2, 4 and 8.
    case 1:
      switch (dir.getKind()) {
      default:
        arrows.setWest(1, true);
        if (!dog) {
          break;
        }
      case 2:
        arrows.setEast(0, true);
        arrows.setNorth(0, true);
        arrows.setWest(1, true);
        if (!dog) {
          break;
        }
      case 4:
        arrows.setNorth(0, true);
        arrows.setWest(1, true);
        if (!dog) {
          break;
        }
      case 8:
        arrows.setSouth(0, true);
        arrows.setWest(1, true);
      }
      arrows.setLevel(1);
      if (!dog) {
        ln.commit();
        return;
      }
    // Side 2 is like side 1 but also sets the level 1 north or south arrow, and marks the arrows
    // as inside.
    case 2:
      switch (dir.getKind()) {
      default:
        arrows.setWest(1, true);
        arrows.setSouth(1, true);
        if (!dog) {
          break;
        }
      case 4:
        arrows.setNorth(0, true);
        arrows.setWest(1, true);
        arrows.setNorth(1, true);
        if (!dog) {
          break;
        }
      case 2:
        arrows.setEast(0, true);
        arrows.setNorth(0, true);
        arrows.setWest(1, true);
        arrows.setNorth(1, true);
        if (!dog) {
          break;
        }
      case 8:
        arrows.setSouth(0, true);
        arrows.setWest(1, true);
        arrows.setSouth(1, true);
      }
      arrows.setInside(1);
      if (!dog) {
        ln.commit();
        return;
      }
    // Side 3 sets the same arrows as side 1 but finishes with an offset of 1 instead of a level.
    case 3:
      switch (dir.getKind()) {
      default:
        arrows.setWest(1, true);
        if (!dog) {
          break;
        }
      case 4:
        arrows.setNorth(0, true);
        arrows.setWest(1, true);
        if (!dog) {
          break;
        }
      case 2:
        arrows.setEast(0, true);
        arrows.setNorth(0, true);
        arrows.setWest(1, true);
        if (!dog) {
          break;
        }
      case 8:
        arrows.setSouth(0, true);
        arrows.setWest(1, true);
      }
      arrows.setOffset(1);
      ln.commit();
    }
  }

  /**
   * Returns null, so this router supplies no ordering for children.
   */
  public Comparator getComparator() {
    return null;
  }
}
