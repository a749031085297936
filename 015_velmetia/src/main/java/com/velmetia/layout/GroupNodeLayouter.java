package com.velmetia.layout;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.Bend;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutKeys;
import com.velmetia.obf.util.DataKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GroupNodeLayouter {

  /**
   * Per-edge group keys of the original edges; a non-null value puts the edge into the source
   * group (sourceGroupOf) or target group (targetGroupOf) of that key, and an edge with both keys
   * is bundled on both sides.
   */
  private DataMap2 sourceGroupOf;
  private DataMap2 targetGroupOf;
  /**
   * Layer number of every original and inserted node, rewritten by createGroupNodes so that each
   * inserted group layer gets its own number between its neighbours.
   */
  private NodeMap layerIndex;
  private NodeMap nodeRanks;
  /**
   * Connectors leaving an original source node copy the style of the edge they replace, and
   * connectors entering an original target node copy its width.
   */
  private EdgeMap edgeStyles;
  private EdgeMap edgeWidths;

  private GraphLayoutBase graph;

  /**
   * Source and target GroupNode records in creation order; the layer id lists hold the number of
   * each inserted source or target group layer.
   */
  private EdgeList2 sourceGroups;
  private EdgeList2 targetGroups;
  private EdgeList2 sourceLayerIds;
  private EdgeList2 targetLayerIds;
  /**
   * Maps an inserted group node to its GroupNode record; used to tell group nodes apart and to
   * follow connectors while routing.
   */
  private Map sourceGroupByNode;
  private Map targetGroupByNode;
  /**
   * Distinct layer numbers of the source and target group nodes, filled by collectLayerRanks.
   */
  private Set sourceLayerRanks;
  private Set targetLayerRanks;

  /**
   * Created only when the graph has edge label layouts; holds the bends assigned to each
   * connector, while bendRouter supplies the bends of the original edges.
   */
  private EdgeMap edgeBends;
  private DataMap2 edgeGroups;
  private BendRouter bendRouter;

  //maps for storing labels
  private NodeMap nodeLabels;
  /**
   * Set through setLabelMaps; nodeLabels and edgeLabels receive descriptions of the inserted
   * elements, built from the original labels of the nodes and edges they stand for.
   */
  private DataMap2 originalNodeLabels;
  private EdgeMap edgeLabels;
  private DataMap2 originalEdgeLabels;

  /**
   * Layer descriptions, one cell per layer; createGroupNodes inserts a description for each new
   * group layer next to the one it is derived from.
   */
  private EdgeList2 layers;

  /**
   * Kinds used in createKey and DataKeys descriptions of inserted layers, nodes and connector
   * edges.
   */
  static final String sourceGroupNodeLayerLabel = "SourceGroupNodeLayer";
  static final String targetGroupNodeLayerLabel = "TargetGroupNodeLayer";
  static final String sourceGroupNodeLabel = "SourceGroupNode";
  static final String targetGroupNodeLabel = "TargetGroupNode";
  static final String groupNodeConnectorEdgeLabel = "GroupNodeConnectorEdge";
  static final String sourceGroupNodeConnectorLabel = "SourceGroupNodeConnector";
  static final String targetGroupNodeConnectorLabel = "TargetGroupNodeConnector";
  static final String simpleSourceGroupNodeConnectorLabel = "SimpleSourceGroupNodeConnector";
  static final String simpleTargetGroupNodeConnectorLabel = "SimpleTargetGroupNodeConnector";
  /**
   * Type value set in the local node type map for each inserted group node.
   */
  static final String GROUP_NODE_TYPE = "GroupNode";

  // the description of an inserted node or edge: its kind and the elements it stands between
  private static Object createKey(String label, Object... parts) {
    return DataKeys.of(label, Arrays.asList(parts));
  }

  public GroupNodeLayouter(GraphLayoutBase graph, NodeMap layerIndex, EdgeList2 layers, NodeMap nodeRanks,
      DataMap2 sourceGroupOf, DataMap2 targetGroupOf, EdgeMap edgeStyles, EdgeMap edgeWidths) {
    this.layers = layers;
    this.graph = graph;

    this.sourceGroupOf = sourceGroupOf;
    this.targetGroupOf = targetGroupOf;
    this.layerIndex = layerIndex;
    this.nodeRanks = nodeRanks;
    this.edgeStyles = edgeStyles;
    this.edgeWidths = edgeWidths;

    //if edge labelings are done, use the router to save edge bends
    if (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null) {
      // Without a label layout provider edgeBends and bendRouter stay null, and every bend step in
      // createGroupNodes is skipped.
      edgeBends = graph.createEdgeMap();
      bendRouter = new BendRouter(edgeBends, graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    }
  }

  /**
   * Must be called before createGroupNodes for the inserted elements to receive descriptions,
   * since each labelling step there first checks its map for null.
   */
  public void setLabelMaps(NodeMap nodeLabels, DataMap2 originalNodeLabels,
      EdgeMap edgeLabels, DataMap2 originalEdgeLabels) {
    this.nodeLabels = nodeLabels;
    this.edgeLabels = edgeLabels;
    this.originalNodeLabels = originalNodeLabels;
    this.originalEdgeLabels = originalEdgeLabels;
  }

  public boolean supportsGrouping() {
    return true;
  }

  /**
   * Both maps are created by createGroupNodes and set to null by release, so outside that span
   * this lookup throws NullPointerException.
   */
  public boolean isGroupNode(Node node) {
    return sourceGroupByNode.containsKey(node) || targetGroupByNode.containsKey(node);
  }

  /**
   * The source map is checked first; any node that is not an inserted group node gives null.
   */
  public Object getGroupKey(Node node) {
    GroupNode group = (GroupNode) sourceGroupByNode.get(node);
    if (group == null) group = (GroupNode) targetGroupByNode.get(node);
    return group == null ? null : group.groupKey;
  }


  // creates group nodes for source and target side groups
  // assigns node labels and creates appropriate group connector edges
  public void createGroupNodes(EdgeList2 layers) {

    // Walks the layer list as pairs (n0, n1); per pair it may insert a source group layer after n0
    // and then a target group layer after that, giving n0, source layer, target layer, n1. With
    // groups on both sides, n0 gets number 0, the source layer 1, the target layer 2 and n1 3.
    NodeMap nodeTypes = graph.createNodeMap();
    // Original edges bundled on either side, each added once thanks to visited, and removed from
    // the graph at the end.
    ArrayList groupedEdges = new ArrayList(255);

    Set visited = new HashSet();

    this.sourceGroups = new EdgeList2();
    this.targetGroups = new EdgeList2();
    this.sourceLayerIds = new EdgeList2();
    this.targetLayerIds = new EdgeList2();
    this.sourceGroupByNode = new HashMap();
    this.targetGroupByNode = new HashMap();

    // Next layer number to hand out; raised once per inserted layer and once per original layer.
    int nidx = 0;
    // gsmap holds, per key, the newest source group node that still has edges waiting for their
    // target side; groups holds, per key, the newest target group node, used to chain target group
    // nodes across layers.
    Map gsmap = new HashMap();
    Map groups = new HashMap();
    // gmap and gnodes are rebuilt for each side of each pair: one GroupNode per key, with gnodes
    // keeping the order in which keys first appear.
    Map gmap = new HashMap();

    List gnodes = new ArrayList(255);
    // Bend buffers for the connectors being built; what each holds differs between the source and
    // the target pass and is noted there.
    List pb = new ArrayList();
    List spb = new ArrayList();
    List npb = new ArrayList();

    // field is kept on the description in this.layers that matches the layer tempCell is on in the
    // argument list.
    ListCell field = this.layers.firstCell();
    ListCell tempCell = layers.firstCell();

    // Stops at the last layer, which has no next layer to pair with; its nodes are numbered after
    // the loop.
    while (tempCell.next() != null) {

      NodeList n0 = (NodeList) tempCell.getElement();
      NodeList n1 = (NodeList) tempCell.next().getElement();

      //loop through source group nodes of layer

      gmap.clear();
      gnodes.clear();

      ListCell srcCell = n0.firstCell();
      while (srcCell != null) {

        Node srcNode = (Node) srcCell.getElement();
        // n0 is numbered before any group layer after it takes the following numbers.
        this.layerIndex.setInt(srcNode, nidx);

        //collect all source groups of layer and distribute edges accordingly
        Edge outEdge = srcNode.firstOutEdge();
        // Each source node's out edges are added one after another, so edges of a group that share
        // a source are neighbours in gn.edges, which the connector reuse below relies on.
        while (outEdge != null) {
          Object srcGroupKey = sourceGroupOf.get(outEdge);
          if (srcGroupKey != null) {

            GroupNode gnode = (GroupNode) gmap.get(srcGroupKey);
            if (gnode == null) {
              gnode = new GroupNode(srcGroupKey);
              gmap.put(srcGroupKey, gnode);
              gnodes.add(gnode);
            }
            gnode.edges.add(outEdge);
          }
          outEdge = outEdge.nextOutEdge();
        }
        srcCell = srcCell.next();
      }

      // A source group layer is inserted only when at least one out edge of n0 has a source group
      // key.
      if (gmap.size() > 0) {

        //split layers

        nidx++;

        NodeList lg = new NodeList();
        // tempCell moves onto the new layer so that a target group layer, if any, goes after it.
        tempCell = layers.insertAfter(lg, tempCell);

        // The new description is built from n0's description.
        field = this.layers.insertAfter(DataKeys.of(sourceGroupNodeLayerLabel, field.getElement()), field);
        this.sourceLayerIds.add(new Integer(nidx));

        // Keys are handled in reverse order of first appearance.
        for (int i = gnodes.size() - 1; i >= 0; i--) {
          GroupNode gn = (GroupNode) gnodes.get(i);
          this.sourceGroups.add(gn);

          Node root = graph.createNode();

          //create a node label for groupNode

          nodeTypes.set(root, GROUP_NODE_TYPE);

          if (nodeLabels != null)
            nodeLabels.set(root, createKey(sourceGroupNodeLabel, gn.groupKey, field.getElement()));

          gn.groupNode = root;
          graph.nodeBox(root).setLocation(0, 0);
          this.sourceGroupByNode.put(root, gn);

          //set layer

          lg.add(root);
          this.layerIndex.setInt(root, nidx);

          //connect to previously created group node with same key, if any

          GroupNode tmp = (GroupNode) gsmap.get(gn.groupKey);

          // A pending node of the same key from an earlier pair is chained to this one by a
          // connector and hands over its waiting edges, so gsmap always leads to the newest member
          // of the chain.
          if (tmp != null) {

            Edge ce = graph.createEdge(tmp.groupNode, root);

            //set edge labels line style and description
            if (edgeLabels != null)
              edgeLabels.set(ce, createKey(groupNodeConnectorEdgeLabel,
                  nodeLabels.get(tmp.groupNode), nodeLabels.get(root)));

            gn.inEdge = ce;
            tmp.outEdge = ce;

            gn.previous = tmp;
            tmp.next = gn;

            // Moving and nulling the old set leaves only the newest chain member holding the key's
            // waiting edges.
            gn.pendingEdges.addAll(tmp.pendingEdges);
            tmp.pendingEdges.clear();
            tmp.pendingEdges = null;

          }

          //we iterate through group edges and for each original (!) source node
          //we insert/extend a connector edge from original source node to current
          //group node.

          Edge lastPort = null;
          pb.clear();

          ListCell ec = gn.edges.firstCell();
          while (ec != null) {
            Edge e = (Edge) ec.getElement();
            npb.clear();

            Node p = e.getSource();
            // A new connector is made only when the source differs from the previous edge's, so
            // all edges of one source node share a single connector into the group node; before
            // switching, the bends collected for the previous connector are stored on it.
            if (lastPort == null || p != lastPort.getSource()) {

              if (pb.size() > 0 && lastPort != null) {
                this.edgeBends.set(lastPort, pb.toArray(new Bend[pb.size()]));
                pb.clear();
              }
              lastPort = graph.createEdge(p, root);

              //set edge label description
              if (edgeLabels != null)
                edgeLabels.set(lastPort, createKey(sourceGroupNodeConnectorLabel,
                    originalNodeLabels.get(p), nodeLabels.get(root)));
              graph.setSourcePortOffset(lastPort, graph.getSourcePortOffset(e));
              this.edgeStyles.set(lastPort, this.edgeStyles.get(e));

            }

            //distribute the original bends over the new connector edges
            if (edgeBends != null) {

              // Bends are read back to front; a set bit 1 sends a bend to the shared connector
              // from the source node, any other bend to npb for the connector toward the target.
              // Example: flags 3 go to pb, flags 2 to npb.
              Bend[] b = (Bend[]) bendRouter.get(e);
              if (b != null && b.length > 0) {

                // bends with the source flag go to the connector from the source node,
                // all others to the connector towards the target

                for (int k = b.length - 1; k >= 0; k--) {
                  if ((b[k].getPlacementFlags() & 1) != 0) {
                    pb.add(b[k]);
                  } else npb.add(b[k]);
                }

              }

            }

            Object key = targetGroupOf.get(e);
            // Without a target group key the edge gets its own connector from the group node
            // straight to its target; with one, it waits in pendingEdges until a target pass links
            // it.
            if (key == null) {
              Edge ne = graph.createEdge(root, e.getTarget());

              //explicitly set edge label line style and description
              if (edgeLabels != null)
                edgeLabels.set(ne, createKey(simpleSourceGroupNodeConnectorLabel,
                    originalEdgeLabels.get(e), nodeLabels.get(root), originalNodeLabels.get(e.getTarget())));

              graph.setTargetPortOffset(ne, graph.getTargetPortOffset(e));
              this.edgeWidths.set(ne, this.edgeWidths.get(e));

              // Recorded so routeGroupEdges can follow this edge from the group node to its
              // target.
              gn.connectorsByEdge.put(e, ne);

              if (npb.size() > 0) {
                edgeBends.set(ne, npb.toArray(new Bend[npb.size()]));
              }

            } else gn.pendingEdges.add(e);

            if (visited.add(e)) groupedEdges.add(e);

            ec = ec.next();
          }

          // Stores the bends of the last connector, which the loop above does only on a change of
          // source.
          if (pb.size() > 0 && lastPort != null) {
            this.edgeBends.set(lastPort, pb.toArray(new Bend[pb.size()]));
            pb.clear();
          }

          //remember the group node as long as it has pending edges
          if (!gn.pendingEdges.isEmpty()) {
            gsmap.put(gn.groupKey, gn);
          }

        }

      }

      //loop through target group nodes

      gmap.clear();
      gnodes.clear();

      // Same collection for the in edges of n1, grouped by target group key.
      srcCell = n1.firstCell();
      while (srcCell != null) {
        Node srcNode = (Node) srcCell.getElement();

        Edge inEdge = srcNode.firstInEdge();
        while (inEdge != null) {

          Object tgtGroupKey = targetGroupOf.get(inEdge);
          if (tgtGroupKey != null) {

            GroupNode gnode = (GroupNode) gmap.get(tgtGroupKey);
            if (gnode == null) {
              gnode = new GroupNode(tgtGroupKey);
              gmap.put(tgtGroupKey, gnode);
              gnodes.add(gnode);
            }
            gnode.edges.add(inEdge);
          }

          inEdge = inEdge.nextInEdge();

        }
        srcCell = srcCell.next();
      }

      if (gmap.size() > 0) {

        //split layers

        nidx++;

        NodeList ln = new NodeList();
        // Goes after the source group layer when one was inserted for this pair, otherwise right
        // after n0.
        tempCell = layers.insertAfter(ln, tempCell);
        // Built from n1's description, which follows field whether or not a source group layer was
        // inserted.
        field = this.layers.insertAfter(DataKeys.of(targetGroupNodeLayerLabel, field.next().getElement()), field);
        this.targetLayerIds.add(new Integer(nidx));

        for (int i = gnodes.size() - 1; i >= 0; i--) {
          GroupNode gn = (GroupNode) gnodes.get(i);
          this.targetGroups.add(gn);

          Node root = graph.createNode();

          if (nodeLabels != null)
            nodeLabels.set(root, createKey(targetGroupNodeLabel, gn.groupKey, field.getElement()));

          nodeTypes.set(root, GROUP_NODE_TYPE);

          gn.groupNode = root;
          graph.nodeBox(root).setLocation(0, 0);
          this.targetGroupByNode.put(root, gn);
          ln.add(root);
          this.layerIndex.setInt(root, nidx);

          //connect to previously created group node with same key, if any

          GroupNode tmp = (GroupNode) groups.get(gn.groupKey);
          // Unlike the source side, no connector is made between chained target group nodes here;
          // the walk back below adds one only where an edge from a source group needs it.
          if (tmp != null) {
            tmp.next = gn;
            gn.previous = tmp;
          }
          groups.put(gn.groupKey, gn);

          //we iterate through group edges and for each original (!) target node
          //we insert/extend a connector edge from current group node to original
          //target node.

          Edge lastPort = null;
          spb.clear();

          ListCell ec = gn.edges.firstCell();
          while (ec != null) {

            npb.clear();
            // pb and npb are per edge here, while spb gathers bends across edges of the same
            // target, as pb does on the source side.
            pb.clear();

            Edge e = (Edge) ec.getElement();
            Node p = e.getTarget();

            // Edges sharing a target share one connector from the group node, as on the source
            // side.
            if (lastPort == null || p != lastPort.getTarget()) {

              if (spb.size() > 0 && lastPort != null) {
                this.edgeBends.set(lastPort, spb.toArray(new Bend[spb.size()]));
                spb.clear();
              }
              lastPort = graph.createEdge(root, p);

              //set edge style and label description
              if (edgeLabels != null)
                edgeLabels.set(lastPort, createKey(targetGroupNodeConnectorLabel,
                    nodeLabels.get(root), originalNodeLabels.get(p)));
              graph.setTargetPortOffset(lastPort, graph.getTargetPortOffset(e));
              this.edgeWidths.set(lastPort, this.edgeWidths.get(e));

            }

            //distribute the original bends over the new connector edges
            if (edgeBends != null) {

              // Bends are read back to front: low three flag bits equal to 2 send a bend to the
              // shared connector into the target, else a set bit 1 sends it to pb, else to npb; pb
              // and npb both end on the connector reaching this group node. Example: flags 2 go to
              // spb, 1 and 3 to pb, 4 to npb.
              Bend[] b = (Bend[]) bendRouter.get(e);
              if (b != null && b.length > 0) {

                for (int k = b.length - 1; k >= 0; k--) {
                  byte type = b[k].getPlacementFlags();

                  //bends of the connector to the target node
                  if ((type & 7) == 2) {
                    spb.add(b[k]);
                  } else if ((type & 1) != 0) {
                    //bends of the connector from the source side
                    pb.add(b[k]);
                  } else npb.add(b[k]);

                }

              }

            }

            // For an edge that also has a source group, the connector starts at the pending source
            // group node of its key instead of at the original source.
            Object key = sourceGroupOf.get(e);
            GroupNode srcGroupNode = null;
            GroupNode srcNode = gn;

            if (key != null) {

              srcGroupNode = (GroupNode) gsmap.get(key);
              Node src = srcGroupNode.groupNode;

              //build connector edges in the reverse direction
              int sidx = this.layerIndex.getInt(src);
              // Walks back from gn over earlier chain members lying in a later layer than the
              // source group node, adding missing chain links. Example: source group node at layer
              // 1, chain nodes at 2 and 5, edge handled at 5: since 2 > 1 a link from 2 to 5 is
              // made if absent and srcNode becomes the node at 2.
              while (srcNode.previous != null &&
                  this.layerIndex.getInt(srcNode.previous.groupNode) > sidx) {

                // A chain link is created once and reused by later edges of the key.
                if (srcNode.inEdge == null) {

                  srcNode.previous.outEdge =
                      srcNode.inEdge = graph.createEdge(srcNode.previous.groupNode, srcNode.groupNode);

                  //set edge style and label description
                  if (edgeLabels != null)
                    edgeLabels.set(srcNode.inEdge, createKey(groupNodeConnectorEdgeLabel,
                        nodeLabels.get(srcNode.previous.groupNode), nodeLabels.get(srcNode.groupNode)));
                }
                srcNode = srcNode.previous;
              }
              p = src;
            } else p = e.getSource();

            //create a new edge from the source (group) node to the target group node
            Edge src;

            // srcNode is still gn here, as the walk back runs only for edges with a source group.
            if (srcGroupNode == null) {
              src = graph.createEdge(p, srcNode.groupNode);

              //set edge style and label description
              if (edgeLabels != null)
                edgeLabels.set(src, createKey(simpleTargetGroupNodeConnectorLabel, originalEdgeLabels.get(e),
                    originalNodeLabels.get(p), nodeLabels.get(srcNode.groupNode)));

              srcNode.connectorsByEdge.put(e, src);

              graph.setSourcePortOffset(src, graph.getSourcePortOffset(e));
              this.edgeStyles.set(src, this.edgeStyles.get(e));

              // Source-flagged bends come first, then the others, all on this one connector.
              if (npb.size() > 0) {
                if (pb.size() > 0) {
                  pb.addAll(npb);
                  edgeBends.set(src, pb.toArray(new Bend[pb.size()]));
                } else edgeBends.set(src, npb.toArray(new Bend[npb.size()]));
              } else if (pb.size() > 0) edgeBends.set(src, pb.toArray(new Bend[pb.size()]));

            } else {
              // All edges between the same source group node and target chain member share one
              // connector, whose bends grow as further edges bring unflagged bends.
              src = srcGroupNode.groupNode.findEdgeTo(srcNode.groupNode);

              if (src == null) {
                src = graph.createEdge(srcGroupNode.groupNode, srcNode.groupNode);

                //set edge description
                if (edgeLabels != null)
                  edgeLabels.set(src, createKey(groupNodeConnectorEdgeLabel,
                      nodeLabels.get(srcGroupNode.groupNode), nodeLabels.get(srcNode.groupNode)));

                if (npb.size() > 0) {
                  edgeBends.set(src, npb.toArray(new Bend[npb.size()]));
                }
              } else if (npb.size() > 0) {

                // New bends come first, then the stored ones in reverse order, and the merged
                // array replaces the stored one.
                Bend[] bars = (Bend[]) edgeBends.get(src);
                if (bars != null)
                  for (int k = bars.length - 1; k >= 0; k--) npb.add(bars[k]);

                edgeBends.set(src, npb.toArray(new Bend[npb.size()]));

              }

              // The connector is recorded on both ends so each routing pass can step over it.
              srcGroupNode.connectorsByEdge.put(e, src);
              srcNode.connectorsByEdge.put(e, src);

              // Once the source group node has no waiting edges it leaves gsmap, so a later source
              // group node of the key starts a new chain.
              srcGroupNode.pendingEdges.remove(e);

              if (srcGroupNode.pendingEdges.isEmpty())
                gsmap.remove(key);
            }

            if (visited.add(e)) groupedEdges.add(e);

            ec = ec.next();
          }

          if (spb.size() > 0 && lastPort != null) {
            this.edgeBends.set(lastPort, spb.toArray(new Bend[spb.size()]));
            spb.clear();
          }

        }

      }

      //advance to the next pair of layers
      field = field.next();
      // After these steps tempCell and field sit on n1 and its description, whatever was inserted,
      // and nidx becomes n1's number.
      tempCell = tempCell.next();
      nidx++;

    }

    //assign a layer to all nodes of the last layer

    tempCell = ((NodeList) layers.last()).firstCell();
    // The last original layer is never n0 in the loop, so it is numbered here.
    while (tempCell != null) {
      this.layerIndex.setInt(tempCell.getElement(), nidx);
      tempCell = tempCell.next();
    }

    // The original grouped edges are removed only after every connector has copied their offsets,
    // styles and bends.
    int lastIdx = groupedEdges.size() - 1;
    for (int i = lastIdx; i >= 0; i--) {
      graph.removeEdge((Edge) groupedEdges.get(i));
    }
    graph.disposeNodeMap(nodeTypes);
  }

  //collects the layer ranks taken by the source and the target group nodes
  public void collectLayerRanks(EdgeList2 layers) {

    //loop through source groups

    this.sourceLayerRanks = new HashSet();

    // Sets, so several group nodes in one layer give one entry; the values are those stored in
    // layerIndex.
    ListCell sc = this.sourceGroups.firstCell();
    while (sc != null) {
      GroupNode gn = (GroupNode) sc.getElement();
      this.sourceLayerRanks.add(this.layerIndex.get(gn.groupNode));
      sc = sc.next();
    }

    //loop through target groups

    this.targetLayerRanks = new HashSet();

    sc = this.targetGroups.firstCell();
    while (sc != null) {
      GroupNode gn = (GroupNode) sc.getElement();
      this.targetLayerRanks.add(this.layerIndex.get(gn.groupNode));
      sc = sc.next();
    }
  }

  //each grouped edge is routed along the connectors of its source (target) group nodes,
  //afterwards the group nodes are removed
  public void routeGroupEdges() {
    //loop through source groups

    ListCell sc = this.sourceGroups.firstCell();
    // Source pass: for each bundled edge, starts at the connector from its original source into
    // the group node and follows findSourceConnector, adding each connector's bends and the points
    // between connectors as bends, until the original target or a node that is not a source group
    // node is reached.
    while (sc != null) {
      GroupNode gn = (GroupNode) sc.getElement();

      //loop through group edges
      ListCell ec = gn.edges.firstCell();
      while (ec != null) {
        Edge curEdge = (Edge) ec.getElement();

        // Every edge of a source group gets a new path here.
        EdgeLayout el = this.graph.edgePath(curEdge);
        el.clear();

        //loop through connectors in reverse direction

        Node src = gn.groupNode;
        Node tgt = curEdge.getSource();
        // Asked on the group node for the connector coming from the original source.
        Edge port = src.findEdgeFrom(tgt);

        while (port != null) {

          EdgeLayout pel = this.graph.edgePath(port);
          src = port.getSource();
          Point p;
          // Only the first connector starts at the original source and gives the path's source
          // point; later ones add their start as a bend.
          if (src == curEdge.getSource()) {
            el.setSourcePoint(pel.getSourcePoint());
          } else {
            p = this.graph.getSourcePoint(port);
            el.addBend(p.x, p.y);
          }

          for (int i = 0; i < pel.bendCount(); i++) {
            p = pel.getBend(i);
            el.addBend(p.x, p.y);
          }

          tgt = port.getTarget();
          // Reaching the original target ends the path; otherwise the end becomes a bend, and the
          // walk stops after it at a target group node, leaving the rest to the target pass.
          if (tgt == curEdge.getTarget()) {
            el.setTargetPoint(pel.getTargetPoint());
            break;
          }

          p = this.graph.getTargetPoint(port);
          el.addBend(p.x, p.y);

          port = findSourceConnector(tgt, curEdge);
        }

        ec = ec.next();
      }

      sc = sc.next();
    }

    //loop through target groups

    List buf = new ArrayList(50);
    // Target pass: walks backward from the connector into the original target, collecting points
    // in buf, then appends them reversed so they run from source toward target after any bends the
    // source pass wrote.
    sc = this.targetGroups.firstCell();
    while (sc != null) {
      GroupNode gn = (GroupNode) sc.getElement();

      //loop through group edges
      ListCell ec = gn.edges.firstCell();
      while (ec != null) {
        Edge curEdge = (Edge) ec.getElement();

        // The path of an edge in a source group as well was begun by the source pass and gets
        // more appended; any other edge gets a new path.
        EdgeLayout el = this.graph.edgePath(curEdge);
        if (sourceGroupOf.get(curEdge) == null) el.clear();

        //loop through connectors

        Node src = gn.groupNode;
        Node tgt = curEdge.getTarget();
        Edge port = src.findEdgeTo(tgt);
        buf.clear();

        while (port != null) {

          EdgeLayout pel = this.graph.edgePath(port);
          src = port.getTarget();

          if (src == curEdge.getTarget()) {
            el.setTargetPoint(pel.getTargetPoint());
          } else buf.add(this.graph.getTargetPoint(port));

          // Bends go in back to front because buf is reversed at the end.
          for (int i = pel.bendCount() - 1; i >= 0; i--) buf.add(pel.getBend(i));

          tgt = port.getSource();
          if (tgt == curEdge.getSource()) {
            el.setSourcePoint(pel.getSourcePoint());
            break;
          }

          buf.add(this.graph.getSourcePoint(port));

          // Gives null at a connector from a source group node, whose segment the source pass
          // already added.
          port = findTargetConnector(tgt, curEdge);
        }

        for (int i = buf.size() - 1; i >= 0; i--) {
          Point p = (Point) buf.get(i);
          el.addBend(p.x, p.y);
        }

        ec = ec.next();
      }

      sc = sc.next();
    }

    //remove group nodes

    sc = this.sourceGroups.firstCell();
    // Group nodes are removed only while they still belong to this graph.
    while (sc != null) {

      GroupNode gn = (GroupNode) sc.getElement();
      Node tgt = gn.groupNode;
      boolean gnr = tgt.getGraph() == graph;
      if (gnr) {
        this.graph.removeNode(tgt);
      }

      sc = sc.next();
    }

    sc = this.targetGroups.firstCell();
    while (sc != null) {

      GroupNode gn = (GroupNode) sc.getElement();
      Node tgt = gn.groupNode;
      boolean gnr = tgt.getGraph() == graph;
      if (gnr) {
        this.graph.removeNode(tgt);
      }

      sc = sc.next();
    }
  }

  /**
   * Next connector after a source group node for the given original edge: the one recorded for
   * that edge, otherwise the chain link to the next node of the key; null at the original target
   * or at a node that is not a source group node.
   */
  private Edge findSourceConnector(Node node, Edge edge) {

    if (node == edge.getTarget()) return null;

    GroupNode gn = (GroupNode) sourceGroupByNode.get(node);

    if (gn == null) return null;
    Edge e = (Edge) gn.connectorsByEdge.get(edge);

    if (e == null) e = gn.outEdge;

    return e;
  }

  /**
   * Previous connector into a target group node, walking backward: the one recorded for the edge,
   * otherwise the chain link from the previous node of the key; null at the original source, at a
   * non-group node, or when the connector starts at a source group node.
   */
  private Edge findTargetConnector(Node node, Edge edge) {

    if (node == edge.getSource()) return null;

    GroupNode gn = (GroupNode) targetGroupByNode.get(node);

    if (gn == null) return null;
    Edge e = (Edge) gn.connectorsByEdge.get(edge);

    if (e == null) e = gn.inEdge;

    if (e == null || !sourceGroupByNode.containsKey(e.getSource()))
      return e;

    return null;
  }

  /**
   * Disposes the bend map and router only when the constructor made them, then drops references;
   * afterwards every method using the graph or the group maps throws NullPointerException.
   */
  public void release() {
    if (bendRouter != null) {
      bendRouter.dispose();
      this.graph.disposeEdgeMap(edgeBends);
      edgeBends = null;
      bendRouter = null;
    }

    this.nodeRanks = null;
    this.layerIndex = null;
    this.graph = null;
    this.edgeStyles = null;
    this.sourceGroupOf = null;
    this.sourceLayerIds = null;
    this.sourceGroups = null;
    this.sourceGroupByNode = null;
    this.edgeWidths = null;
    this.targetGroupOf = null;
    this.targetLayerIds = null;
    this.targetGroups = null;
    this.targetGroupByNode = null;
    this.sourceLayerRanks = null;
    this.targetLayerRanks = null;

    nodeLabels = null;
    originalNodeLabels = null;
    edgeLabels = null;
    originalEdgeLabels = null;
  }

  /**
   * Null until collectLayerRanks runs and again after release.
   */
  Set getTargetLayerRanks() {
    return targetLayerRanks;
  }

  Set getSourceLayerRanks() {
    return sourceLayerRanks;
  }

  /**
   * One inserted group node per key and per side of a layer pair; nodes of the same key form a
   * chain through previous and next, joined in the graph by inEdge and outEdge.
   */
  final static class GroupNode {
    public Object groupKey;

    /**
     * Original edges bundled here, in collection order.
     */
    public EdgeList2 edges = new EdgeList2();
    /**
     * Used on the source side: edges still waiting for their target side, handed on to the next
     * chain member.
     */
    public Set pendingEdges = new HashSet();
    public Node groupNode;
    public Edge outEdge;
    public Edge inEdge;
    public GroupNode previous;
    public GroupNode next;
    /**
     * Maps an original edge to the connector leaving this node for it on the source side, or
     * entering it on the target side.
     */
    public Map connectorsByEdge = new HashMap();

    public GroupNode(Object groupKey) {
      this.groupKey = groupKey;
    }
  }

}
