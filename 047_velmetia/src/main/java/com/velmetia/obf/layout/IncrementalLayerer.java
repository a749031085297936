/*
 * Places the marked nodes of the component that holds the existing layers by ranking an auxiliary
 * graph, then layers every other component on its own and merges it in. layer builds that graph
 * from one chain node per existing layer and one node per marked node. Its edges are weighted by
 * how many original edges they stand for, and the graph is ranked with TreeSolver.solve. The ranks
 * decide how many empty layers go between the old ones and which layer each marked node joins.
 * Only after that are the component layerer and merger used, as set by the constructor, configure
 * or the setters.
 */
package com.velmetia.obf.layout;

import com.velmetia.kshortest.TreeSolver;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.hierarchic.DefaultLayerer;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.util.CountedLoop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assigns layers to the marked nodes relative to the existing layers.
 * The remaining components are layered separately by the component layerer
 * and then merged into the layers by the component merger.
 */
public class IncrementalLayerer
  implements Layerer
{
  /**
   * Never null: the constructor sets a default and the setter rejects null.
   */
  private Layerer componentLayerer;
  private ComponentsMerger componentMerger;

  /**
   * Takes the component layerer and the component merger from the given options.
   * @param params
   */
  void configure(Map params)
  {
    // A missing key or a value of the wrong type leaves the current layerer or merger unchanged.
    Object o2 = params.get("IncrementalLayerer.separateComponentsLayerer");
    if(o2 instanceof Layerer)
      setComponentLayerer((Layerer) o2);
    o2 = params.get("IncrementalLayerer.layeredComponentsMerger");
    if(o2 instanceof ComponentsMerger)
      setComponentMerger((ComponentsMerger) o2);
  }

  public IncrementalLayerer()
  {
    componentLayerer = new ComponentLayerer(new DefaultLayerer());
    componentMerger = new Aligner();
  }

  public void layer(GraphLayoutBase graph, Layer layers, LayoutContext context)
  {
    int guard = LayoutConfig.guardFlag;
    // Without the incremental-node map the method returns before touching the existing layers.
    AttributeMap layers_ = graph.getAttributeMap(LayoutConfig.INCREMENTAL_NODES);
    if(layers_ == null)
      return;
    ArrayList nodeList = new ArrayList(64);
    for(NodeCursor i = graph.nodes(); i.isValid(); i.next())
    {
      Node node = i.node();
      if(layers_.getBool(node))
        nodeList.add(node);
    }

    Graph graphBuilder = new Graph();
    DoubleMap nodeToComponentId = graph.createNodeMap();
    // Each node gets an int component id in nodeToComponentId; the count sizes invalidComponent.
    int components = ComponentCounter.count(graph, nodeToComponentId);
    /* per component id its own id, or oldComponentId once it touches the existing layers */
    int invalidComponent[] = new int[components];

    for(int j = 0; j < invalidComponent.length; j++)
    {
      invalidComponent[j] = j;
    }

    /* a table of representatives for each node */
    Node[] representatives = new Node[graph.nodeCount()];
    // These maps belong to the auxiliary graph: edgeWeight and edgeLength are the solver inputs,
    // positions gets its ranks, and freeze marks helper middle nodes that must not count toward
    // topmostLayer.
    EdgeIntMap edgeWeight = graphBuilder.createEdgeMap();
    EdgeIntMap edgeLength = graphBuilder.createEdgeMap();
    DoubleMap positions = graphBuilder.createNodeMap();
    DoubleMap freeze = graphBuilder.createNodeMap();
    Node[] chain = new Node[layers.size()];
    // Example: 3 layers and 2 marked nodes give 7; maxEdgeWidth grows to the largest degree sum of
    // a layer if that is larger.
    int maxLayerWidth = layers.size() + nodeList.size() + 2;
    int maxEdgeWidth = maxLayerWidth;
    // With no layers the id is -1, which no component has, so every component is later layered
    // separately.
    int oldComponentId = layers.size() > 0 ? nodeToComponentId.getInt((Node) layers.get(0).getPoints().first()) : -1;
    //Build a chain of one node per layer
    for(int k = 0; k < chain.length; k++)
    {
      Node node1 = graphBuilder.createNode();
      chain[k] = node1;
      int layerWidth = 0;
      for(ChainLink i = layers.get(k).getPoints().firstCell(); i != null; i = i.nextCell())
      {
        Node node2 = (Node) i.getValue();
        layerWidth += node2.degree();
        representatives[node2.index()] = node1;
        // Any component with a node in any layer is folded into the old component, and all nodes
        // of a layer share its chain node as representative.
        invalidComponent[nodeToComponentId.getInt(node2)] = oldComponentId;
      }

      if(k > 0)
      {
        // The edge between consecutive chain nodes gets length 1 and, as weight, the summed degree
        // of layer k's nodes.
        Edge edge = graphBuilder.createEdge(chain[k - 1], node1);
        edgeLength.setInt(edge, 1);
        edgeWeight.setInt(edge, layerWidth);
        maxEdgeWidth = Math.max(maxEdgeWidth, layerWidth);
      }
    }

    // Relabel all nodes of folded components so later checks only compare against oldComponentId.
    for(NodeCursor i = graph.nodes(); i.isValid(); i.next())
    {
      Node node = i.node();
      if(invalidComponent[nodeToComponentId.getInt(node)] == oldComponentId)
        nodeToComponentId.setInt(node, oldComponentId);
    }

    Edge edge;
    List newEdges = new ArrayList(nodeList.size() + 32);

    
    for(Iterator it = nodeList.iterator(); it.hasNext();){
      Node node = (Node) it.next();
      if(nodeToComponentId.getInt(node) != oldComponentId)
        continue;
      Node representative = graphBuilder.createNode();
      // This replaces the chain node if the marked node already sits in a layer, so it gets its
      // own rank.
      representatives[node.index()] = representative;
      int splitEdgeCount = 0;
      for(edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge())
        if(!edge.isSelfLoop() && ++splitEdgeCount != 0)
        {
          // Only nodes that already have a representative are linked: layered nodes or marked
          // nodes met earlier in nodeList, so an edge between two marked nodes is added once, by
          // the later one.
          Node head = representatives[edge.source().index()];
          if(head != null)
          {
            Edge edgeTo = head.edgeTo(representative);
            if(edgeTo == null)
            {
              Edge edgeFrom = graphBuilder.createEdge(head, representative);
              newEdges.add(edgeFrom);
              edgeWeight.setInt(edgeFrom, 1);
              if(guard != 0)
                edgeWeight.setInt(edgeTo, edgeWeight.getInt(edgeTo) + 1);
            } else
            {
              // Parallel original edges raise the weight of the existing auxiliary edge.
              edgeWeight.setInt(edgeTo, edgeWeight.getInt(edgeTo) + 1);
            }
          }
        }

      for(edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
        if(!edge.isSelfLoop() && ++splitEdgeCount != 0)
        {
          Node head = representatives[edge.target().index()];
          if(head != null)
          {
            Edge edgeTo = representative.edgeTo(head);
            if(edgeTo == null)
            {
              Edge edgeFrom = graphBuilder.createEdge(representative, head);
              newEdges.add(edgeFrom);
              edgeWeight.setInt(edgeFrom, 1);
              if(guard != 0)
                edgeWeight.setInt(edgeTo, edgeWeight.getInt(edgeTo) + 1);
            } else
            {
              edgeWeight.setInt(edgeTo, edgeWeight.getInt(edgeTo) + 1);
            }
          }
        }

    }

    // Each new edge is split by a frozen middle node. The middle-to-target edge gets length 1 and
    // weight maxEdgeWidth times the edge count, and the old edge, passed to changeEdge with the
    // middle node and its former source, gets that weight times maxLayerWidth. Example: count 2,
    // maxEdgeWidth 10, maxLayerWidth 7 give 20 and 140.
    for(int k = 0; k < newEdges.size(); k++)
    {
      edge = (Edge) newEdges.get(k);
      int weight = maxEdgeWidth * edgeWeight.getInt(edge);
      Node middleNode = graphBuilder.createNode();
      freeze.setBool(middleNode, true);
      Edge intermediateEdge = graphBuilder.createEdge(middleNode, edge.target());
      edgeLength.setInt(intermediateEdge, 1);
      edgeWeight.setInt(intermediateEdge, weight);
      edgeWeight.setInt(edge, maxLayerWidth * weight);
      graphBuilder.changeEdge(edge, middleNode, edge.source());
    }

    //rank the auxiliary graph and find the smallest rank of its non-auxiliary nodes
    TreeSolver.solve(graphBuilder, positions, edgeWeight, edgeLength);

    // Frozen middle nodes are skipped, so only chain and marked-node ranks fix the top.
    int topmostLayer = 0x7fffffff;
    int newEdgeIndex = 0;
    for(NodeCursor i = graphBuilder.nodes(); i.isValid(); i.next())
    {
      if(!freeze.getBool(i.node()))
        topmostLayer = Math.min(topmostLayer, positions.getInt(i.node()));
    }

    // Insert empty layers so old layer k ends at index positions(chain[k]) - topmostLayer.
    // Example: chain ranks 0 and 2 with top 0 insert one empty layer at index 1 and push old layer
    // 1 to index 2.
    for(int k = 0; k < chain.length; k++)
    {
      for(int i = positions.getInt(chain[k]) - topmostLayer; i > newEdgeIndex; newEdgeIndex++)
        layers.insert((byte) 0, newEdgeIndex);

      newEdgeIndex++;
    }

    for(Iterator it1 = nodeList.iterator(); it1.hasNext();)
    {
      Node node = (Node) it1.next();
      if(nodeToComponentId.getInt(node) != oldComponentId)
        continue;
      Node node1 = representatives[node.index()];
      if(node1 != null)
      {
        // Empty layers are appended when a marked node ranks past the last layer.
        int k = positions.getInt(node1) - topmostLayer;
        while(k >= layers.size())
          layers.insert((byte) 0, layers.size());

        layers.get(k).addNode(node);
        continue;
      }
      if(layers.size() == 0)
        layers.insert((byte) 0, 0);
      layers.get(0).addNode(node);
    }

    CountedLoop disconnectedNodes = new CountedLoop(graph, nodeToComponentId);
    // Entries still equal to their index mark components not folded into the old one; each is
    // layered into a fresh empty Layer and then merged into layers.
    for(int i = 0; i < invalidComponent.length; i++)
    {
      int j = invalidComponent[i];
      if(j != oldComponentId)
      {
        Integer componentId = new Integer(j);
        disconnectedNodes.setIteration(componentId);
        Layer newComponentLayer = layers.createEmpty();
        componentLayerer.layer(graph, newComponentLayer, context);
        componentMerger.arrange(graph, context, newComponentLayer, layers);
      }
    }

    disconnectedNodes.finish();
    graph.disposeNodeMap(nodeToComponentId);
  }

  /**
   * The layerer for each separate component.
   * By default a {@link ComponentLayerer}.
   */
  public Layerer getComponentLayerer()
  {
    return componentLayerer;
  }

  public void setComponentLayerer(Layerer layerer)
  {
    if(null == layerer)
      throw new NullPointerException();
    componentLayerer = layerer;
  }

  /**
   * The component merger.
   * By default {@link Aligner}.
   */
  public ComponentsMerger getComponentMerger()
  {
    return componentMerger;
  }

  public void setComponentMerger(ComponentsMerger componentMerger1)
  {
    if(null == componentMerger1)
      throw new NullPointerException();
    componentMerger = componentMerger1;
  }

}
