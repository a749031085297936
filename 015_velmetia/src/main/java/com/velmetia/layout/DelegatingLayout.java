package com.velmetia.layout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.util.DataKeys;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

/**
 * Wrapper class for <CODE>Layout</CODE> implementations.
 * Before the layout is delegated, a dummy node is inserted into the next layer for every
 * node with an even number (more than one) of outgoing edges, and into the previous layer
 * for every node with an even number (more than one) of incoming edges. The dummy node is
 * placed in the middle between the neighbours of the node and connected to it.
 * All dummy nodes that got inserted get removed from the graph before the layout
 * method returns.
 */
public class DelegatingLayout implements Layout
{
  protected Layout delegate;
  protected NodeMap fixedNodes;
  /**
   * Holds pairs of a dummy node and the list it was inserted into, so each dummy can later be
   * taken out of that list and out of the graph.
   */
  private NodeList virtualEdges;
  /**
   * Maps each node to its list cell, so dummies can be placed between cells and their cells
   * removed later.
   */
  private NodeMap cellMap;
  /**layerID key*/
  private NodeMap layerMap;

  public DelegatingLayout(Layout delegate)
    {
     this.delegate = delegate;
    }

  public void applyLayout(GraphLayoutBase graph,NodeList[] nodeLists,DataMap2 layerID)
    {
      // Only a NodeMap is accepted, because the layer number of each dummy node is written into
      // it.
      if (layerID instanceof NodeMap)
        {
          layerMap = (NodeMap)layerID;
          cellMap = graph.createNodeMap();
          virtualEdges = new NodeList();
          // Dummy nodes exist only while the delegate runs. They are removed before cellMap is
          // disposed, because the removal looks up their cells in it.
          insertVirtualNodes(graph,nodeLists,layerMap);
          delegate.applyLayout(graph,nodeLists,layerMap);
          removeVirtualNodes(graph,nodeLists,layerMap);
          if (layerMap != layerID) throw new IllegalStateException("Expected NodeMap layerID!");
          graph.disposeNodeMap(cellMap);
          cellMap = null;
          virtualEdges = null;
          fixedNodes = null;
        }
      else throw new IllegalStateException("Expected NodeMap layerID!");
    }

  public void setFixedNodes(NodeMap fixedNodes)
    {
      this.fixedNodes = fixedNodes;
      delegate.setFixedNodes(fixedNodes);
    }

  public void setBorderDistance(double d)
    {
      delegate.setBorderDistance(d);
    }
  public void setLayerDistance(double d)
    {
      delegate.setLayerDistance(d);
    }
  public void setEdgeSpacing(double d)
    {
      delegate.setEdgeSpacing(d);
    }
  public void setNodeDistance(double d)
    {
      delegate.setNodeDistance(d);
    }


  protected void insertVirtualNodes(final GraphLayoutBase graph, NodeList[] nodeLists, NodeMap layerID)
    {
      int flag = AbstractLayout.flag;
      // The array is sized to the edge count, so it can hold any single node's edges. It is reused
      // for every node, and only its first j entries are sorted.
      Edge[] es = new Edge[graph.edgeCount()];
      // Filled before any dummy node is created, so only the original nodes have entries.
      int[] nodePositions = new int[graph.nodeCount()];
      for (int i = 0 ; i < nodeLists.length ; i++)
        {
          int j = 0;
          ListCell cell;
          for(cell = nodeLists[i].firstCell();cell!=null;cell = cell.succ(), j++)
            {
              Node n = (Node)cell.getInfo();
              cellMap.set(n,cell);
              nodePositions[n.index()]=j;
              if (flag != 0) {
                break;
              }
            }
          if (flag != 0) break;
        }
      //comparators that order edges by the position of their source/target node
      //in its layer
      Comparator src = new Comparator()
        {
          private final int[] positions = nodePositions;
          public int compare(Object e1,Object e2)
            {
              Edge edge1 = (Edge)e1;
              Edge edge2 = (Edge)e2;
              return ComparisonUtil.compare(positions[edge1.source().index()],positions[edge2.source().index()]);
            }
        };
      Comparator trg = new Comparator()
        {
          private final int[] positions = nodePositions;
          public int compare(Object e1,Object e2)
            {
              Edge edge1 = (Edge)e1;
              Edge edge2 = (Edge)e2;
              return ComparisonUtil.compare(positions[edge1.target().index()],positions[edge2.target().index()]);
            }
        };

      for (int i = 0; i < nodeLists.length; i++)
        {
          //for nodes with an even number of outgoing edges a dummy node is
          //inserted into the next layer, midway between the targets of these edges

          if (i < nodeLists.length-1)
            {
              NodeList nl1 = nodeLists[i+1];
              ListCell cell = nodeLists[i].firstCell();

              for(;cell!=null;cell = cell.succ())
                {
                  Node node = (Node)cell.getInfo();
                  // Only nodes with an even number of outgoing edges, at least two, get a dummy.
                  if (node.outDegree() <= 1 ||
                    node.outDegree()%2 != 0 ) continue;

                  //get all outgoing edges and sort them by the position of their target
                  int j= 0;
                  Edge edge;
                  for(edge = node.firstOutEdge();edge!=null;edge = edge.nextOutEdge(),j++)
                    es[j] = edge;
                  ComparisonUtil.sort(es,0,j,trg);
                  // After sorting by target position, idx and idx+1 are the middle pair. With 4
                  // edges, these are es[1] and es[2].
                  int idx = node.outDegree()/2-1;
                  edge = es[idx];
                  ListCell startPos = (ListCell)cellMap.get(es[idx].target());
                  ListCell endPos = (ListCell)cellMap.get(es[idx+1].target());
                  // Both middle edges end at the same cell, so there is nothing to place between
                  // them.
                  if (startPos == endPos) continue;
                  //move the start/end cells towards each other until they meet
                  boolean alternate = true;
                  // Steps the two cells alternately towards each other until they meet. With
                  // targets at positions 2 and 6, the steps go start 3, end 5, start 4, end 4, so
                  // they meet at 4.
                  while (startPos!= endPos)
                    {
                      if (alternate) startPos = startPos.succ();
                      else endPos = endPos.pred();
                      if (flag != 0) {
                        break; //while
                      }
                      alternate = !alternate;
                    }
                  //and now insert the new node
                  Node newNode = graph.createNode();
                  virtualEdges.add(DataKeys.of(newNode,nl1));
                  cellMap.set(newNode,nl1.insertBefore(newNode,startPos));
                  // The dummy node takes the next layer's number so the delegate treats it as part
                  // of that layer.
                  layerID.setInt(newNode,i+1);
                  graph.createEdge(node,edge,newNode,null,0,0);
                  // A size of zero keeps the dummy from taking up room in the layout.
                  graph.setNodeSize(newNode,0,0);

                }
            }

          if (flag != 0) {
            break; //for loop
          }
        }

      //now the inEdges
      for (int i = nodeLists.length-1; i >= 1; i--)
        {
          NodeList nl1 = nodeLists[i-1];
          ListCell cell = nodeLists[i].firstCell();

          for (; cell != null; cell = cell.succ())
            {
              Node node = (Node)cell.getInfo();
              if (node.inDegree() <= 1 ||
                node.inDegree()%2 != 0 ) continue;

              int j= 0;
              Edge edge;
              for(edge = node.firstInEdge();edge!=null;edge = edge.nextInEdge(),j++)
                es[j] = edge;
              ComparisonUtil.sort(es,0,j,src);
              int idx = node.inDegree()/2-1;
              edge = es[idx];
              ListCell startPos = (ListCell)cellMap.get(es[idx].source());
              ListCell endPos = (ListCell)cellMap.get(es[idx+1].source());
              if (startPos == endPos) continue;
              //move the start/end cells towards each other until they meet
              boolean alternate = true;
              while (startPos!= endPos)
                {
                  if (alternate) startPos = startPos.succ();
                  else endPos = endPos.pred();
                  if (flag != 0) {
                    break; //while
                  }
                  alternate = !alternate;
                }
              //and now insert the new node
              Node newNode = graph.createNode();
              virtualEdges.add(DataKeys.of(newNode,nl1));//needed for deleting
              cellMap.set(newNode,nl1.insertBefore(newNode,startPos));
              layerID.setInt(newNode,i-1);
              graph.createEdge(newNode,null,node,edge,0,0);
              graph.setNodeSize(newNode,0,0);

            }

          if (flag != 0) {
            break; //for loop
          }
        }
    }

  protected void removeVirtualNodes(GraphLayoutBase graph,NodeList[] nodeLists,NodeMap layerID)
    {
      int flag = AbstractLayout.flag;
      for (ListCell cell = virtualEdges.firstCell();cell != null;cell = cell.succ())
        {
          DataKeys pair = (DataKeys)cell.getInfo();
          Node n = (Node)pair.first;
          NodeList nl = (NodeList)pair.second;
          // The cell must be removed from its list before the node is removed from the graph.
          nl.removeCell((ListCell)cellMap.get(n));
          graph.removeNode(n);
          if (flag != 0) {
            break;
          }
        }
    }

  public Layout getDelegate()
    {
      return delegate;
    }
  public void setDelegate(Layout delegate)
    {
      this.delegate = delegate;
    }

}
