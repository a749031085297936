/*
 * Groups the nodes of an input graph and builds a graph of groups over them for a circular layout.
 * Each node of this MappedGraph stands for a list of input nodes, and each edge carries a list of
 * input edges. layout chooses the grouping: connected components, articulation points plus
 * biconnected components, or caller-supplied ids. It then fills subgroup lists, temporary edges,
 * intra-group edge lists and a root in a fixed order, because each step reads maps the earlier
 * ones filled. In modes 0 and 2, the group edges outside a spanning tree are hidden through a
 * ContourGroup, and orderChildren later gives each out-edge an order value that sortEdgesByOrder
 * sorts by. A CountedLoop keyed by the node-to-group map lets callers hide and show input nodes
 * group by group.
 */
package com.velmetia.circular;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.partition.ComponentUtil;
import com.velmetia.obf.partition.ConnectedComponentTester;
import com.velmetia.obf.partition.PathFinder;
import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.CountedLoop;
import com.velmetia.obf.util.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances are the group graph itself, while graph holds the input graph whose nodes and edges
 * are grouped; maps named for groups live on this graph, and groupOf and visited live on the input
 * graph.
 */
class CircularLayouter2 extends MappedGraph {
   /**
    * layout stores its argument in mode; of the three values, only 1 changes later behaviour in
    * this class, by turning on collectRemovableEdges.
    */
   static final byte MODE_NONE = 0;
   static final byte MODE_SINGLE = 1;
   static final byte MODE_CUSTOM = 2;
   /**
    * Key of the input graph's data map that mode 2 reads, giving each input node a group id; input
    * nodes whose id is null get a group of their own.
    */
   static final Object CUSTOM_GROUPS_KEY = LayoutKeys.CIRCULAR_GROUPS_KEY;
   /**
    * Per group node, the NodeList of input nodes it stands for, filled by groupNodes or
    * buildPartitions.
    */
   private NodeMap nodeSets;
   /**
    * Per group node, the input edges whose two ends both lie in that group, filled by
    * buildNodeEdges; it is created once and reused on later calls.
    */
   private NodeMap nodeEdges;
   /**
    * Input node to its group node; created on the input graph by layout, so it is disposed through
    * graph in cleanup or dispose.
    */
   private NodeMap groupOf;
   /**
    * Per group node, those members that are an end of some bundled input edge, in the order
    * buildSubgroups first meets them.
    */
   private NodeMap nodeSubgroups;
   /**
    * Per input node, whether buildSubgroups has already put it into a subgroup list, so that no
    * node is added twice.
    */
   private NodeMap visited;
   /**
    * Per group edge, the list of input edges it stands for.
    */
   private EdgeMap edgeSets;
   private Graph graph;
   /**
    * Per group edge, the order value orderChildren copies from the edge's target; sortEdgesByOrder
    * reads it, so it must run after orderChildren.
    */
   private EdgeMap edgeOrder;
   /**
    * Input edges that collectRemovableEdges added in mode 1, used as a set with Boolean.TRUE
    * values so removeMarkedEdges can find them by key.
    */
   private Map removableEdges;
   byte mode;
   byte layoutState;
   /**
    * Group with the most members, set by findRoot; it stays null when the group graph has no
    * nodes.
    */
   private Node rootNode;
   /**
    * Created by computeNonTreeEdges; it keeps nonTreeEdges hidden except while orderChildren
    * computes child order.
    */
   private ContourGroup orderer;
   /**
    * Partitions the input graph by groupOf; the public partition methods below pass group nodes to
    * it as keys.
    */
   private CountedLoop sequencer;
   /**
    * Group edges left out of the spanning tree chosen by computeNonTreeEdges.
    */
   private EdgeList nonTreeEdges;

   /**
    * Both maps are created on this group graph, which starts with no nodes; layout must run before
    * the getters return anything useful.
    */
   public CircularLayouter2(Graph graph) {
      this.graph = graph;
      this.nodeSets = this.createNodeMap();
      this.edgeSets = this.createEdgeMap();
   }

   NodeList getNodeSet(Node group) {
      return (NodeList)this.nodeSets.get(group);
   }

   void setNodeSet(Node group, NodeList members) {
      this.nodeSets.set(group, members);
   }

   /**
    * nodeSubgroups stays null until buildSubgroups has run.
    */
   NodeList getNodeSubgroups(Node group) {
      return (NodeList)this.nodeSubgroups.get(group);
   }

   // Collects, per group node, the original edges that run between two members of that group.
   public void buildNodeEdges() {
      // alternate is read once from LayoutFlags; the notes below follow the path taken when it is
      // false, where every loop runs to the end of its cursor.
      boolean alternate = LayoutFlags.alternate;
      if (this.nodeEdges == null) {
         this.nodeEdges = this.createNodeMap();
      }

      // Indexed by input node index, it holds the number of the group being scanned; it is never
      // cleared, because each group gets a new, larger number, so older entries can never equal
      // the current one.
      int[] groupIndex = new int[this.graph.N() + 1];
      // Numbers start at 1 so that the array's default 0 means the node's group has not been
      // reached yet; for example, the third group scanned marks its members with 3.
      int currentGroup = 1;
      NodeCursor groups = this.nodes();

      groupLoop:
      while(groups.ok()) {
         NodeList members = this.getNodeSet(groups.node());
         NodeCursor memberCursor = members.nodes();

         while(true) {
            if (memberCursor.ok()) {
               // All members of a group are marked before any of its edges are scanned, so an edge
               // between two members is recognised regardless of member order.
               groupIndex[memberCursor.node().index()] = currentGroup;
               memberCursor.next();
               if (alternate) {
                  break;
               }

               if (!alternate) {
                  continue;
               }
            }

            EdgeList edges = new EdgeList();
            NodeCursor sourceCursor = members.nodes();

            sourceLoop:
            while(true) {
               // flag first holds whether a source member remains; inside the edge loop it is
               // reused for the target's group number.
               int flag = sourceCursor.ok() ? 1 : 0;

               edgeScan:
               while(true) {
                  if (flag != 0) {
                     Node source = sourceCursor.node();
                     int sourceGroup = groupIndex[source.index()];
                     if (alternate) {
                        break;
                     }

                     // Only out-edges are scanned, so each input edge between two members is
                     // appended once, from its source side.
                     EdgeCursor outEdges = source.outEdges();

                     while(outEdges.ok()) {
                        Edge edge = outEdges.edge();
                        flag = groupIndex[edge.target().index()];
                        if (alternate) {
                           continue edgeScan;
                        }

                        // A match can only mean the target is a member of this group, since no
                        // other node carries the current number; targets in later groups still
                        // read 0 or an older number.
                        if (flag == sourceGroup) {
                           edges.append(edge);
                        }

                        outEdges.next();
                        if (alternate) {
                           break;
                        }
                     }

                     sourceCursor.next();
                     if (!alternate) {
                        continue sourceLoop;
                     }
                  }

                  // Groups with no inner edges still get an empty list, so getNodeEdges returns
                  // non-null for every group after this runs.
                  this.nodeEdges.set(groups.node(), edges);
                  groups.next();
                  ++currentGroup;
                  break;
               }

               if (alternate) {
                  return;
               }

               continue groupLoop;
            }
         }
      }
   }

   void buildSubgroups() {
      boolean alternate = LayoutFlags.alternate;
      // Rebuilt on every call; each group starts with an empty subgroup list.
      this.nodeSubgroups = this.createNodeMap();
      // Created on the input graph because it is keyed by input nodes; cleanup disposes it.
      this.visited = this.graph.createNodeMap();
      NodeCursor groups = this.nodes();
      CircularLayouter2 self;

      while(true) {
         if (groups.ok()) {
            Node group = groups.node();
            self = this;
            if (alternate) {
               break;
            }

            self.nodeSubgroups.set(group, new NodeList());
            groups.next();
            if (!alternate) {
               continue;
            }
         }

         self = this;
         break;
      }

      EdgeCursor groupEdges = self.edges();

      groupEdgeLoop:
      while(true) {
         boolean flag = groupEdges.ok();

         while(flag) {
            // Walks the input edges bundled under each group edge; input edges inside a group are
            // never visited here, so members touching only such edges stay out of every subgroup
            // list.
            EdgeCursor members = this.getEdgeSet(groupEdges.edge()).edges();

            while(true) {
               if (members.ok()) {
                  Edge edge = members.edge();
                  Node source = edge.source();
                  Node target = edge.target();
                  flag = this.visited.getBool(source);
                  if (alternate) {
                     break;
                  }

                  if (!flag) {
                     // groupOf must already map both ends, which layout guarantees by grouping
                     // before calling this.
                     this.getNodeSubgroups((Node)this.groupOf.get(source)).add(source);
                     this.visited.setBool(source, true);
                  }

                  if (!this.visited.getBool(target)) {
                     this.getNodeSubgroups((Node)this.groupOf.get(target)).add(target);
                     this.visited.setBool(target, true);
                  }

                  members.next();
                  if (!alternate) {
                     continue;
                  }
               }

               groupEdges.next();
               if (alternate) {
                  return;
               }

               continue groupEdgeLoop;
            }
         }

         return;
      }
   }

   EdgeList getNodeEdges(Node group) {
      return (EdgeList)this.nodeEdges.get(group);
   }

   EdgeList getEdgeSet(Edge groupEdge) {
      return (EdgeList)this.edgeSets.get(groupEdge);
   }

   void setEdgeSet(Edge groupEdge, EdgeList members) {
      this.edgeSets.set(groupEdge, members);
   }

   /**
    * Runs the whole pipeline; every call replaces groupOf with a new map on the input graph, so
    * the old one should be released first by cleanup or dispose.
    */
   public void layout(byte mode) {
      boolean alternate = LayoutFlags.alternate;
      this.mode = mode;
      this.groupOf = this.graph.createNodeMap();

      grouping:
      {
         partitions:
         {
            // Mode 0 groups nodes by connected component, mode 1 by articulation points and biconnected
            // components, and mode 2 by the ids stored under CUSTOM_GROUPS_KEY. Any other value
            // creates no groups, and findRoot then leaves rootNode null. Only modes 0 and 2 pass
            // through prepareGroups, so only they set nonTreeEdges and orderer.
            switch(mode) {
            case 0:
               break;
            case 1:
               break partitions;
            case 2:
               this.prepareGroups(this.graph.getDataMap(CUSTOM_GROUPS_KEY));
               if (alternate) {
                  break;
               }

               break grouping;
            default:
               break grouping;
            }

            // Connected-component ids are written to a temporary map that is disposed as soon as
            // groupNodes has copied the grouping into groupOf and nodeSets.
            NodeMap groupIds = this.graph.createNodeMap();
            ComponentCounter.connectedComponents(this.graph, groupIds);
            this.prepareGroups((DataMap2)groupIds);
            this.graph.disposeNodeMap(groupIds);
            if (!alternate) {
               break grouping;
            }
         }

         this.buildPartitions();
      }

      // Built only after groupOf is complete, since the loop partitions input nodes by their
      // group.
      this.sequencer = new CountedLoop(this.graph, this.groupOf);
      // buildSubgroups needs groupOf and edgeSets; the later steps need the groups as well, and
      // placeRoot must come last, because findRoot compares member counts.
      this.buildSubgroups();
      this.collectRemovableEdges();
      this.buildNodeEdges();
      this.placeRoot();
   }

   /**
    * Groups by the given ids and then keeps a spanning tree of the group graph visible, hiding the
    * remaining group edges.
    */
   protected void prepareGroups(DataMap2 groupIds) {
      this.groupNodes(groupIds);
      this.computeNonTreeEdges();
   }

   /**
    * Creates a group node per distinct id, plus one singleton group per node whose id is null,
    * then bundles each input edge that crosses between two groups.
    */
   void groupNodes(DataMap2 groupIds) {
      boolean alternate = LayoutFlags.alternate;
      // Ids are HashMap keys, so two id objects that are equal share one group; for example ids 7,
      // 7 and null give one two-member group and one singleton.
      HashMap groupNodes = new HashMap();
      NodeCursor nodes = this.graph.nodes();

      while(nodes.ok()) {
         Node node = nodes.node();
         Object groupId = groupIds.get(node);

         assigned:
         {
            // The first node seen with an id creates that id's group; later nodes with the same id
            // join it.
            if (groupId != null) {
               if (!groupNodes.containsKey(groupId)) {
                  Node newGroup = this.createNode();
                  groupNodes.put(groupId, newGroup);
                  NodeList members = new NodeList();
                  this.nodeSets.set(newGroup, members);
                  members.add(node);
                  this.groupOf.set(node, newGroup);
                  if (!alternate) {
                     break assigned;
                  }
               }

               Object existingGroup = groupNodes.get(groupId);
               ((NodeList)this.nodeSets.get(existingGroup)).add(node);
               this.groupOf.set(node, existingGroup);
               if (!alternate) {
                  break assigned;
               }
            }

            // A null id never shares a group, even with other nodes whose id is also null.
            Node singleGroup = this.createNode();
            NodeList members = new NodeList();
            this.nodeSets.set(singleGroup, members);
            members.add(node);
            this.groupOf.set(node, singleGroup);
         }

         nodes.next();
         if (alternate) {
            break;
         }
      }

      EdgeCursor edges = this.graph.edges();

      while(edges.ok()) {
         Edge edge = edges.edge();
         Node sourceGroup = (Node)this.groupOf.get(edge.source());
         Node targetGroup = (Node)this.groupOf.get(edge.target());
         // Edges with both ends in one group are skipped here; buildNodeEdges collects them later.
         if (sourceGroup != targetGroup) {
            // Reusing an existing group edge between the same pair of groups means parallel input
            // edges end up in one bundle rather than several group edges.
            Edge groupEdge = sourceGroup.getEdgeTo(targetGroup);
            if (groupEdge == null) {
               groupEdge = this.createEdge(sourceGroup, targetGroup);
               EdgeList members = new EdgeList();
               members.add(edge);
               this.setEdgeSet(groupEdge, members);
               if (alternate) {
                  this.getEdgeSet(groupEdge).add(edge);
               }
            } else {
               this.getEdgeSet(groupEdge).add(edge);
            }
         }

         edges.next();
         if (alternate) {
            break;
         }
      }
   }

   // Hides every group edge that is not part of a spanning tree favouring large edge bundles.
   protected void computeNonTreeEdges() {
      boolean alternate = LayoutFlags.alternate;
      // A temporary weight per group edge, disposed at the end.
      EdgeMap weights = this.createEdgeMap();
      EdgeCursor edges = this.edges();
      EdgeList edgeList;

      while(true) {
         if (edges.ok()) {
            Edge edge = edges.edge();
            edgeList = this.getEdgeSet(edge);
            if (alternate) {
               break;
            }

            int size = edgeList.size();
            // Weight is 1 over the bundle size squared: a bundle of 1 edge weighs 1.0, a bundle of
            // 2 weighs 0.25 and a bundle of 3 about 0.111, so a minimum spanning tree prefers
            // heavily bundled connections.
            weights.setDouble(edge, 1.0D / (double)(size * size));
            edges.next();
            if (!alternate) {
               continue;
            }
         }

         // The tree is computed on this group graph, not on the input graph.
         edgeList = ConnectedComponentTester.minimumSpanningTree(this, weights);
         break;
      }

      EdgeList treeEdges = edgeList;
      // Flags are indexed by group-edge index, so every group edge of this graph needs an index
      // below E().
      boolean[] inTree = new boolean[this.E()];
      this.nonTreeEdges = new EdgeList();
      EdgeCursor cursor = treeEdges.edges();

      while(true) {
         if (cursor.ok()) {
            inTree[cursor.edge().index()] = true;
            cursor.next();
            if (alternate) {
               break;
            }

            if (!alternate) {
               continue;
            }
         }

         cursor = this.edges();
         break;
      }

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         if (alternate) {
            return;
         }

         if (!inTree[edge.index()]) {
            this.nonTreeEdges.add(edge);
         }

         cursor.next();
         if (alternate) {
            break;
         }
      }

      // The non-tree edges stay hidden until orderChildren unhides them, so placeRoot and the tree
      // checks see only tree edges.
      this.orderer = new ContourGroup(this);
      this.orderer.hideEdges(this.nonTreeEdges);
      this.disposeEdgeMap(weights);
   }

   // Groups articulation points on their own and every other node by its biconnected component.
   void buildPartitions() {
      boolean alternate = LayoutFlags.alternate;
      // Filled by the biconnected-component pass with a true flag for each articulation point.
      NodeMap articulationPoints = this.graph.createNodeMap();
      EdgeMap componentIds = ArrayWrappers.wrapEdgeMap(new int[this.graph.E()]);
      int componentCount = ComponentCounter.biconnectedComponents(this.graph, componentIds, articulationPoints);
      EdgeList[] components = ComponentCounter.toEdgeLists(this.graph, componentIds, componentCount);
      // Keys are of two kinds: articulation nodes map to their singleton groups, and component
      // EdgeLists map to the group built for that component.
      HashMap groupNodes = new HashMap();
      // Indexed by input node index; it keeps a non-articulation node from being added twice while
      // its component's edges are walked.
      boolean[] assigned = new boolean[this.graph.N()];
      NodeCursor nodes = this.graph.nodes();
      int isArticulation;

      while(true) {
         if (nodes.ok()) {
            Node node = nodes.node();
            isArticulation = articulationPoints.getBool(node) ? 1 : 0;
            if (alternate) {
               break;
            }

            // Each articulation point gets a group with itself as the only member, before any
            // component is processed.
            if (isArticulation != 0) {
               Node group = this.createNode();
               NodeList members = new NodeList();
               members.add(node);
               this.nodeSets.set(group, members);
               groupNodes.put(node, group);
               this.groupOf.set(node, group);
            }

            nodes.next();
            if (!alternate) {
               continue;
            }
         }

         isArticulation = 0;
         break;
      }

      int componentIndex = isArticulation;

      while(true) {
         int current = componentIndex;

         componentLoop:
         while(true) {
            int size;
            if (current < components.length) {
               EdgeList component = components[componentIndex];
               size = component.size();
               if (!alternate) {
                  grouped:
                  {
                     // A component of one edge whose two ends are both articulation points gets no
                     // group node; its edge becomes a direct group edge between the two
                     // articulation groups, and groupNodes gets no entry for it.
                     if (size == 1) {
                        Edge edge = component.firstEdge();
                        if (articulationPoints.getBool(edge.source()) && articulationPoints.getBool(edge.target())) {
                           Edge groupEdge = this.createEdge((Node)groupNodes.get(edge.source()), (Node)groupNodes.get(edge.target()));
                           EdgeList edgeMembers = new EdgeList();
                           edgeMembers.add(edge);
                           this.setEdgeSet(groupEdge, edgeMembers);
                           if (!alternate) {
                              break grouped;
                           }
                        }
                     }

                     // Every other component becomes one group holding its non-articulation ends;
                     // if every end of the component is an articulation point, the group has no
                     // members.
                     Node group = this.createNode();
                     NodeList members = new NodeList();
                     EdgeCursor edges = component.edges();

                     while(edges.ok()) {
                        Edge edge = edges.edge();
                        Node source = edge.source();
                        current = assigned[source.index()] ? 1 : 0;
                        if (alternate) {
                           continue componentLoop;
                        }

                        if (current == 0 && !articulationPoints.getBool(source)) {
                           members.add(source);
                           assigned[source.index()] = true;
                           this.groupOf.set(source, group);
                        }

                        Node target = edge.target();
                        if (!assigned[target.index()] && !articulationPoints.getBool(target)) {
                           members.add(target);
                           assigned[target.index()] = true;
                           this.groupOf.set(target, group);
                        }

                        edges.next();
                        if (alternate) {
                           break;
                        }
                     }

                     this.nodeSets.set(group, members);
                     // Registering the component lets the link pass below find its group;
                     // components skipped above have no entry and therefore get no links.
                     groupNodes.put(component, group);
                  }

                  ++componentIndex;
                  if (!alternate) {
                     break;
                  }

                  size = this.graph.edgeCount();
               }
            } else {
               size = this.graph.edgeCount();
            }

            // After the component pass, size holds the input graph's edge count, so this array has
            // a slot for every input edge index.
            EdgeList[] componentOfEdge = new EdgeList[size];
            Node[] ends = new Node[2];
            int linkIndex = 0;

            while(true) {
               int currentLink = linkIndex;

               linkLoop:
               while(true) {
                  if (currentLink < components.length) {
                     EdgeList component = components[linkIndex];
                     Node group = (Node)groupNodes.get(component);
                     if (alternate) {
                        return;
                     }

                     // A null group here is exactly the single-edge case between two articulation
                     // points, which needs no links.
                     if (group != null) {
                        EdgeCursor edges = component.edges();

                        while(true) {
                           if (edges.ok()) {
                              // Every edge of the component is recorded before any links are
                              // built, so the membership test below sees the whole component.
                              componentOfEdge[edges.edge().index()] = component;
                              edges.next();
                              if (!alternate) {
                                 if (!alternate) {
                                    continue;
                                 }

                                 edges = component.edges();
                              }
                           } else {
                              // The cursor is restarted to walk the same component again, this
                              // time looking at edge ends.
                              edges = component.edges();
                           }

                           edgeLoop:
                           while(true) {
                              boolean ok = edges.ok();

                              endLoop:
                              while(ok) {
                                 ends[0] = edges.edge().source();
                                 ends[1] = edges.edge().target();
                                 currentLink = 0;
                                 if (alternate) {
                                    continue linkLoop;
                                 }

                                 int endIndex = currentLink;

                                 while(true) {
                                    int currentEnd = endIndex;

                                    endCheck:
                                    while(true) {
                                       if (currentEnd < 2) {
                                          Node end = ends[endIndex];
                                          Node endGroup = (Node)groupNodes.get(end);
                                          ok = articulationPoints.getBool(end);
                                          if (alternate) {
                                             continue endLoop;
                                          }

                                          // The getEdgeTo check means an articulation point on
                                          // several edges of this component is linked only once;
                                          // the group edge runs from the component group to the
                                          // articulation group.
                                          if (ok && group.getEdgeTo(endGroup) == null) {
                                             EdgeList links = new EdgeList();
                                             EdgeCursor incident = end.edges();

                                             while(incident.ok()) {
                                                Edge edge = incident.edge();
                                                currentEnd = articulationPoints.getBool(edge.opposite(end)) ? 1 : 0;
                                                if (alternate) {
                                                   continue endCheck;
                                                }

                                                // A link keeps only edges from the articulation
                                                // point to non-articulation nodes in this same
                                                // component, comparing list identity; so the list
                                                // can be empty.
                                                if (currentEnd == 0 && componentOfEdge[edge.index()] == component) {
                                                   links.add(edge);
                                                }

                                                incident.next();
                                                if (alternate) {
                                                   break;
                                                }
                                             }

                                             this.setEdgeSet(this.createEdge(group, endGroup), links);
                                          }

                                          ++endIndex;
                                          if (!alternate) {
                                             break;
                                          }
                                       }

                                       edges.next();
                                       if (alternate) {
                                          break endLoop;
                                       }

                                       continue edgeLoop;
                                    }
                                 }
                              }

                              break;
                           }

                           break;
                        }
                     }

                     ++linkIndex;
                     if (!alternate) {
                        break;
                     }
                  }

                  // Only the articulation flags are released; groupNodes and the other locals are
                  // dropped when the method returns.
                  this.graph.disposeNodeMap(articulationPoints);
                  return;
               }
            }
         }
      }
   }

   // In mode 1, joins consecutive outer ends of a bundled group edge with temporary graph edges.
   void collectRemovableEdges() {
      boolean alternate = LayoutFlags.alternate;
      this.removableEdges = new HashMap();
      // Other modes add no edges, but the sequencer is still refreshed at the end.
      if (this.mode == 1) {
         EdgeCursor groupEdges = this.edges();

         while(groupEdges.ok()) {
            Edge groupEdge = groupEdges.edge();

            bundle:
            while(true) {
               Edge current = groupEdge;
               EdgeList members = this.getEdgeSet(current);
               if (alternate) {
                  return;
               }

               // A bundle of zero or one edges has no pair of consecutive ends to join.
               if (members.size() <= 1) {
                  break;
               }

               EdgeCursor memberCursor = members.edges();
               // The target group's first member acts as the shared end: in mode 1 a multi-edge
               // bundle always targets an articulation group, whose only member is the
               // articulation point.
               Node hub = this.getNodeSet(current.target()).firstNode();
               // For example, an articulation point a with bundled edges to b, c and d gives edges
               // b-c and c-d, unless such an edge already exists.
               Node previous = memberCursor.edge().opposite(hub);
               memberCursor.next();

               do {
                  if (!memberCursor.ok()) {
                     break;
                  }

                  Node next = memberCursor.edge().opposite(hub);
                  groupEdge = previous.getEdgeTo(next);
                  if (alternate) {
                     continue bundle;
                  }

                  if (groupEdge == null) {
                     // These edges are added to the input graph itself and stay there until
                     // removeMarkedEdges runs from cleanup.
                     Edge added = this.graph.createEdge(previous, next);
                     this.removableEdges.put(added, Boolean.TRUE);
                  }

                  previous = next;
                  memberCursor.next();
               } while(!alternate);

               break;
            }

            groupEdges.next();
            if (alternate) {
               break;
            }
         }
      }

      // Runs in every mode, so the partitions reflect groupOf after grouping.
      this.sequencer.updatePartitions(this.groupOf);
   }

   /**
    * Logs every input node and input edge, one line each.
    */
   void dumpGraph() {
      Log.println(new StringBuffer().append("   Nodes ").append(new NodeList(this.graph.nodes())).toString());
      Log.println(new StringBuffer().append("   Edges ").append(new EdgeList(this.graph.edges())).toString());
   }

   /**
    * Removes every input edge recorded by collectRemovableEdges, leaving the others in place.
    */
   void removeMarkedEdges() {
      boolean alternate = LayoutFlags.alternate;
      EdgeCursor edges = this.graph.edges();

      while(edges.ok()) {
         if (this.removableEdges.containsKey(edges.edge())) {
            this.graph.removeEdge(edges.edge());
         }

         edges.next();
         if (alternate) {
            break;
         }
      }
   }

   /**
    * Returns the first of the largest lists, because only a strictly larger size replaces the
    * current pick; it returns null for an empty array.
    */
   EdgeList pickLargestSet(NodeMap nodeMap, EdgeList[] sets) {
      boolean alternate = LayoutFlags.alternate;
      EdgeList largest = null;
      int largestSize = -1;
      int index = 0;
      EdgeList result;

      while(index < sets.length) {
         EdgeList set = sets[index];
         result = set;
         if (alternate) {
            return result;
         }

         if (result.size() > largestSize) {
            largest = set;
            largestSize = set.size();
         }

         ++index;
         if (alternate) {
            break;
         }
      }

      result = largest;
      return result;
   }

   /**
    * Logs each group with its members, then each group edge with its bundled input edges.
    */
   void dumpState() {
      boolean alternate = LayoutFlags.alternate;
      NodeCursor groups = this.nodes();
      CircularLayouter2 self;

      while(true) {
         if (groups.ok()) {
            Node group = groups.node();
            Log.print(new StringBuffer().append("node ").append(group).append(", subnodes-> [").toString());
            self = this;
            if (alternate) {
               break;
            }

            NodeCursor members = self.getNodeSet(group).nodes();

            while(true) {
               if (members.ok()) {
                  Log.print(new StringBuffer().append(" ").append(members.node()).toString());
                  members.next();
                  if (alternate) {
                     break;
                  }

                  if (!alternate) {
                     continue;
                  }
               }

               Log.println("]");
               groups.next();
               break;
            }

            if (!alternate) {
               continue;
            }
         }

         self = this;
         break;
      }

      EdgeCursor groupEdges = self.edges();

      while(groupEdges.ok()) {
         Edge groupEdge = groupEdges.edge();
         Log.print(new StringBuffer().append("edge ").append(groupEdge).append(", subedges-> [").toString());
         EdgeCursor members = this.getEdgeSet(groupEdge).edges();

         while(true) {
            if (members.ok()) {
               Log.print(new StringBuffer().append(" ").append(members.edge()).toString());
               members.next();
               if (alternate) {
                  break;
               }

               if (!alternate) {
                  continue;
               }
            }

            Log.println("]");
            groupEdges.next();
            break;
         }

         if (alternate) {
            return;
         }
      }
   }

   /**
    * Temporary edges are removed first, and then the two maps that layout and buildSubgroups
    * placed on the input graph are released.
    */
   void cleanup() {
      this.removeMarkedEdges();
      this.graph.disposeNodeMap(this.groupOf);
      this.graph.disposeNodeMap(this.visited);
   }

   // The group with the most members becomes the root.
   protected void findRoot() {
      // Ties keep the first group met, because only a strictly larger member count replaces the
      // pick; with no groups the root stays null.
      boolean alternate = LayoutFlags.alternate;
      int largestSize = -1;
      Node largest = null;
      NodeCursor groups = this.nodes();
      CircularLayouter2 self;
      Node result;

      while(true) {
         if (groups.ok()) {
            Node group = groups.node();
            self = this;
            result = group;
            if (alternate) {
               break;
            }

            if (self.getNodeSet(result).size() > largestSize) {
               largest = group;
               largestSize = this.getNodeSet(group).size();
            }

            groups.next();
            if (!alternate) {
               continue;
            }
         }

         self = this;
         result = largest;
         break;
      }

      self.rootNode = result;
   }

   public Node getRootNode() {
      return this.rootNode;
   }

   /**
    * findRoot must run first, so that directTree gets the chosen root.
    */
   void placeRoot() {
      this.findRoot();
      TreeUtil.directTree(this, this.rootNode);
   }

   /**
    * Sorts this graph's edges in ascending edgeOrder; edges with equal values compare as 0.
    */
   void sortEdgesByOrder() {
      this.sortEdges(null, new Comparator() {
         public int compare(Object first, Object second) {
            Edge firstEdge = (Edge)first;
            Edge secondEdge = (Edge)second;
            int firstOrder = CircularLayouter2.this.edgeOrder.getInt(firstEdge);
            int secondOrder = CircularLayouter2.this.edgeOrder.getInt(secondEdge);
            if (firstOrder > secondOrder) {
               return 1;
            }

            if (firstOrder < secondOrder) {
               return -1;
            }

            return 0;
         }
      });
   }

   private void orderChildren() {
      boolean alternate = LayoutFlags.alternate;
      // Requires the group graph to be a rooted tree, as left by placeRoot while non-tree edges
      // are hidden.
      if (!TreeUtil.isRootedTree(this)) {
         throw new IllegalArgumentException("Graph must be rooted tree!");
      }

      NodeMap parents = this.createNodeMap();
      NodeCursor nodes = this.nodes();

      while(nodes.ok()) {
         Node node = nodes.node();
         if (node != this.rootNode) {
            // In a rooted tree each non-root node has exactly one predecessor, which is recorded
            // as its parent.
            parents.set(node, node.predecessors().node());
         }

         nodes.next();
         if (alternate) {
            break;
         }
      }

      NodeMap layerIds = this.createNodeMap();
      NodeList roots = new NodeList();
      roots.add(this.rootNode);
      // Nodes are taken layer by layer starting from the root, so a parent is always visited
      // before its children.
      NodeList[] layers = ComponentUtil.getLayers(this, roots);
      new NodeList(this.nodes());
      Log.println("Now calculating child order:");
      // Non-tree edges are shown again while child order is computed, so the component and path
      // steps can use them; they are hidden again once every layer is done.
      this.orderer.unhideAll();
      // Partitioned by the parent map, so the key for a node's children is that node; setIteration
      // below is passed each node in turn.
      CountedLoop children = new CountedLoop(this, parents);
      this.edgeOrder = this.createEdgeMap();
      NodeMap order = this.createNodeMap();
      int layer = 0;
      NodeCursor cursor;

      while(true) {
         if (layer < layers.length) {
            cursor = layers[layer].nodes();
            if (alternate) {
               break;
            }

            NodeCursor layerNodes = cursor;

            while(true) {
               if (layerNodes.ok()) {
                  Node node = layerNodes.node();
                  // orderComponents then writes order values for the nodes this iteration leaves
                  // visible.
                  children.setIteration(node);
                  Log.println(new StringBuffer().append("   Visiting node ").append(node).toString());
                  Log.println("   Current partition ");
                  this.dumpState();
                  Log.println("-----------------------------------");
                  this.orderComponents(order);
                  layerNodes.next();
                  if (alternate) {
                     break;
                  }

                  if (!alternate) {
                     continue;
                  }
               }

               ++layer;
               break;
            }

            if (!alternate) {
               continue;
            }
         }

         children.finish();
         // Hiding the non-tree edges again restores the tree view that was in place before this
         // method ran.
         this.orderer.hideEdges(this.nonTreeEdges);
         cursor = this.nodes();
         break;
      }

      NodeCursor remaining = cursor;

      while(remaining.ok()) {
         Node node = remaining.node();
         if (alternate) {
            return;
         }

         Edge edge = node.firstOutEdge();

         while(true) {
            if (edge != null) {
               // Each out-edge takes its target's order, so sorting by edgeOrder puts children in
               // the order computed for them.
               this.edgeOrder.setInt(edge, order.getInt(edge.target()));
               edge = edge.nextOutEdge();
               if (alternate) {
                  break;
               }

               if (!alternate) {
                  continue;
               }
            }

            remaining.next();
            break;
         }

         if (alternate) {
            break;
         }
      }

      this.disposeNodeMap(order);
   }

   private void orderComponents(NodeMap order) {
      boolean alternate = LayoutFlags.alternate;
      NodeMap componentIds = this.createNodeMap();
      // Components are computed on this graph in its current visible state, inside the iteration
      // set by orderChildren.
      int componentCount = ComponentCounter.connectedComponents(this, componentIds);
      Log.println("    - Reordering children");
      CountedLoop components = new CountedLoop(this, componentIds);
      int offset = 0;
      int component = 0;

      while(component < componentCount) {
         // The loop is keyed by component id, so each pass is handed one component's id as an
         // Integer.
         components.setIteration(new Integer(component));
         Log.println(new StringBuffer().append("    - Current Component ").append(component).toString());
         this.dumpState();
         Log.println("---------------------------");
         this.assignPathOrder(order, offset);
         // Adding the visible node count after each component keeps the order ranges of different
         // components from overlapping.
         offset += this.nodeCount();
         ++component;
         if (alternate) {
            return;
         }

         if (alternate) {
            break;
         }
      }

      components.finish();
      this.dumpState();
      this.disposeNodeMap(componentIds);
   }

   // Nodes on the longest path keep their path position; all others go to the cheaper free end.
   private void assignPathOrder(NodeMap order, int offset) {
      boolean alternate = LayoutFlags.alternate;
      // The path found here sets the backbone order; its nodes take positions 0, 1, 2 and so on
      // along the path.
      NodeList path = PathFinder.toNodePath(PathFinder.findPath(this));
      Log.log(3, new StringBuffer().append("      - Found path ").append(path).toString());
      new NodeList();
      // Both arrays are indexed by node index and sized by the visible node count, so node indices
      // must stay below that count.
      boolean[] placed = new boolean[this.nodeCount()];
      int[] positions = new int[this.nodeCount()];
      int position = 0;
      NodeCursor pathNodes = path.nodes();

      while(pathNodes.ok()) {
         Node node = pathNodes.node();
         placed[node.index()] = true;
         positions[node.index()] = position;
         pathNodes.next();
         ++position;
         if (alternate) {
            break;
         }
      }

      // back is the next free slot after the path and front the next free slot before it; front
      // moves down into negative positions.
      int back = path.size();
      int front = -1;
      NodeCursor cursor = this.nodes();
      boolean flag = false;
      int phase;

      while(true) {
         if (cursor.ok()) {
            Node node = cursor.node();
            int frontWeight = 0;
            int backWeight = 0;
            flag = placed[node.index()];
            if (alternate) {
               phase = 1;
               break;
            }

            if (!flag) {
               Log.log(4, new StringBuffer().append("      - Augmenting node ").append(node).toString());
               NodeCursor neighbors = node.neighbors();
               int weight;

               while(true) {
                  if (neighbors.ok()) {
                     Node neighbor = neighbors.node();
                     weight = placed[neighbor.index()] ? 1 : 0;
                     if (alternate) {
                        break;
                     }

                     if (weight != 0) {
                        // Each placed neighbour adds its distance to the front slot and to the
                        // back slot; for a path of 3 and a neighbour at 0, frontWeight gets
                        // 0-(-1)=1 and backWeight gets 3-0=3.
                        frontWeight += positions[neighbor.index()] - front;
                        backWeight += back - positions[neighbor.index()];
                     }

                     neighbors.next();
                     if (!alternate) {
                        continue;
                     }
                  }

                  Log.println(new StringBuffer().append("       + Weight for front is ").append(frontWeight).toString());
                  Log.println(new StringBuffer().append("       + Weight for back is ").append(backWeight).toString());
                  weight = frontWeight;
                  break;
               }

               // The node goes to the nearer end; ties, including nodes with no placed neighbour,
               // go to the back, and a node placed here counts as a neighbour for nodes met later.
               if (weight < backWeight) {
                  positions[node.index()] = front;
                  --front;
                  if (alternate) {
                     positions[node.index()] = back;
                     ++back;
                  }
               } else {
                  positions[node.index()] = back;
                  ++back;
               }

               Log.println(new StringBuffer().append("       + Set to position ").append(positions[node.index()]).toString());
               placed[node.index()] = true;
               Log.println(new StringBuffer().append("       + Free positions at ").append(front).append(" and ").append(back).toString());
            }

            cursor.next();
            if (!alternate) {
               continue;
            }
         }

         cursor = this.nodes();
         phase = 0;
         break;
      }

      while(true) {
         if (phase != 0) {
            if (flag) {
               Node node = cursor.node();
               // Subtracting front+1 shifts the lowest slot to 0: with front ending at -2, a node
               // at -1 gets 0 and path nodes 0, 1 and 2 get 1, 2 and 3, each plus offset.
               order.setInt(node, positions[node.index()] - front - 1 + offset);
               Log.println(new StringBuffer().append("      - Current order for ").append(node).append(" is ").append(order.getInt(node)).toString());
               cursor.next();
               if (!alternate) {
                  phase = 0;
                  continue;
               }
            }

            return;
         }

         flag = cursor.ok();
         phase = 1;
      }
   }

   /**
    * Hides every partition of the input graph, so callers can then show groups one at a time with
    * addToPartition.
    */
   public void applyPartitions() {
      this.sequencer.hideAll();
   }

   /**
    * Ends the current partition pass of the sequencer.
    */
   public void resetPartitions() {
      this.sequencer.finish();
   }

   /**
    * Shows the input nodes whose group is the given group node.
    */
   public void addToPartition(Node group) {
      this.sequencer.unhidePartition(group);
   }

   /**
    * Hides the input nodes whose group is the given group node.
    */
   public void removeFromPartition(Node group) {
      this.sequencer.hidePartition(group);
   }

   /**
    * Returns the group node holding an input node; the map exists only once layout has run.
    */
   public Node getGroupOf(Node node) {
      return (Node)this.groupOf.get(node);
   }

   /**
    * Releases the group map that layout registered on the layout graph.
    */
   public void dispose() {
      this.graph.disposeNodeMap(this.groupOf);
   }
}
