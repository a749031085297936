/*
 * Builds a Swing window that draws the result nodes of a project item as a JGraph diagram and lets
 * the user inspect and change that view through a popup menu. The constructor walks each node the
 * item yields through the recursive addNode, which creates one cell per node, colours it by the
 * class handler of its template element, and connects it to the cell it was reached from. Cells
 * and the collected edges are then inserted and laid out hierarchically. Menu actions work on the
 * current selection, mapped back to result nodes through nodeCells, which links result nodes to
 * cells for the window's lifetime. Hidden cells leave the graph model but not that map, so later
 * actions test model membership before drawing edges to them.
 */
package com.velmetia.obf.render;

import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.JGraphLayout;
import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;
import com.jgraph.layout.routing.JGraphParallelRouter;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.app.AppRegistry;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.result.EngineResultNode;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.display.PopupMouseListener;
import com.velmetia.obf.display.ResultTree;
import com.velmetia.obf.viewer.ResultViewer;
import com.velmetia.uml.messages.UmlLabPlugin;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellHandle;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.plaf.basic.BasicGraphUI;

public class ResultGraph
{
  /**
   * Border shades for bevels: the red pair marks complete nodes and the green pair marks nodes the
   * user marked, while the dark gray colours cache edges.
   */
  private final static Color DARK_GRAY = Color.GRAY.darker();
  private final static Color BRIGHT_RED = Color.RED.brighter();
  private final static Color DARK_RED = Color.RED.darker().darker();
  private final static Color BRIGHT_GREEN = Color.GREEN.brighter();
  private final static Color DARK_GREEN = Color.GREEN.darker().darker();

  /**
   * Edge labels telling whether a node was reached as a sequential child or as a plain child.
   */
  private final static String CHILD_LABEL = "child";
  private final static String NEXT_LABEL = "next";

  /**
   * Size of each result-node cell; every cell starts at the origin and is placed by the
   * hierarchical layout.
   */
  private final static int DEFAULT_WIDTH = 170;
  private final static int DEFAULT_HEIGHT = 85;

  private final static double ORIGIN_X = 0.0;
  private final static double ORIGIN_Y = 0.0;

  private final GraphModel model;
  private final JGraph graph;
  /**
   * Maps each drawn result node to its cell in insertion order, and doubles as the visited set
   * that stops addNode from drawing a node twice or looping on cycles.
   */
  private Map<ResultNode, DefaultGraphCell> nodeCells = new LinkedHashMap<ResultNode, DefaultGraphCell>();
  /**
   * Border a node had before its first mark, so unmark can restore it; an entry exists only while
   * the node is marked.
   */
  private Map<ResultNode, Border> savedBorders = new LinkedHashMap<ResultNode, Border>();
  /**
   * Edges gathered by connect during construction, inserted in bulk after all cells.
   */
  private List<DefaultEdge> edges = new ArrayList<DefaultEdge>();

  private final PathMode mode;
  private final JGraphParallelRouter router;
  /**
   * Fill colour per class handler, filled lazily by addNode and handed to the viewer for source
   * highlighting; the null key covers nodes whose template element has no handler.
   */
  private final Map<ClassHandler, Color> colors;
  /**
   * Used only for its text conversion, so graph labels match the result tree's labels.
   */
  private final ResultTree labels = new ResultTree();


  /**
   * Picks line colour, dash pattern and arrow of an edge in createEdge.
   */
  private enum EdgeStyle
  {
    DEFAULT,
    CACHE,
    TEMPLATE_SCOPE_PARENT,
    PQE,
    FRAGMENT_OF_SAME_MODELELEMENT
  }

  /**
   * Filter applied in addNode: DEFAULT draws every valid node, CHOSEN_PATH_ONLY only complete
   * nodes, REACHABLE_GRAPH only engine nodes the walk visited. A node that fails the filter is not
   * expanded, so its descendants appear only if reached another way.
   */
  public enum PathMode
  {
    DEFAULT,
    CHOSEN_PATH_ONLY,
    REACHABLE_GRAPH
  }

  /**
   * Disables the usage of the Direct3D rendering pipeline.
   */
  static
  {
    // Set in a static block so it takes effect at class load, before this class creates any window
    // or graph.
    System.setProperty("sun.java2d.d3d", "false");
  }

  /**
   * The parameter model is the project item; the GraphModel field of the same name is reached as
   * this.model, and inside the menu actions as ResultGraph.this.model.
   */
  public ResultGraph(final ProjectItem model, final ResultViewer resultView, final PathMode mode)
  {
    this.mode = mode;
    this.router = new JGraphParallelRouter();
    this.colors = new LinkedHashMap<ClassHandler, Color>();
    try
    {
      FeatureAccessModule fam = UmlLabPlugin.getInstance().getFeatureAccessModule();
      ClassHandler styledElement = fam.getClassHandler("UMLLabProfile::StyledElement");
      ClassHandler legacyStyledElement = fam.getClassHandler("UMLLabProfile::LegacyStyledElement");
      // A null handler maps to green, so nodes without a handler never reach the hash-colour
      // branch in addNode.
      this.colors.put(null, Color.GREEN);
      this.colors.put(styledElement, Color.GREEN);
      this.colors.put(legacyStyledElement, Color.YELLOW);
    }
    catch (ClassNotFoundException e1)
    {
      // A missing profile class aborts construction with an unchecked exception.
      throw new RuntimeException(e1);
    }
    this.model = new DefaultGraphModel();
    this.graph = new JGraph(this.model);
    long start = System.currentTimeMillis();
    for (Iterator<ResultNode> it = model.nodeIterator(); it.hasNext();)
    {
      // Each node the item yields starts a walk with no parent; nodes already drawn by an earlier
      // walk only get edges, through the lookup in addNode.
      this.addNode(it.next(), null, null);
    }
    System.out.println("Creating graph with " + nodeCells.size() + " nodes took " + (System.currentTimeMillis() - start)
        + "ms.");
    // Counts drawn nodes of non-zero length, for the log only.
    int count = 0;
    for (ResultNode n : this.nodeCells.keySet())
    {
      if (n.getLength() != 0)
      {
        ++count;
      }
    }
    System.out.println("non-empty nodes: " + count);
    // Cells go in before edges so each edge's ports already belong to inserted cells.
    this.graph.getGraphLayoutCache().insert(this.nodeCells.values().toArray());
    this.graph.getGraphLayoutCache().insert(this.edges.toArray());

    layoutGraph();

    JFrame window = new JFrame("Result Graph");
    window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    final JScrollPane sp = new JScrollPane(this.graph);
    // Scroll 50 pixels per wheel unit in both directions.
    sp.getVerticalScrollBar().setUnitIncrement(50);
    sp.getHorizontalScrollBar().setUnitIncrement(50);
    window.getContentPane().add(sp);
    window.pack();
    window.setVisible(true);

    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(new JMenuItem(new AbstractAction("Show result")
    {
      public void actionPerformed(ActionEvent e)
      {
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : selectedEntries(graph))
        {
          resultView.addFeatureTab(model, entry.getKey());
        }
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("Show highlighted source code for best matching path")
    {
      public void actionPerformed(ActionEvent e)
      {
        // Ignores the selection and passes the whole colour map, so source highlighting uses the
        // same colours as the cells.
        resultView.addHighlightedSource(model, colors);
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("Browse in eDOBS")
    {
      public void actionPerformed(ActionEvent e)
      {
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : selectedEntries(graph))
        {
          AppRegistry.getInstance().browse(entry.getKey());
        }
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("Show ParserQueueElement")
    {
      public void actionPerformed(ActionEvent e)
      {
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : selectedEntries(graph))
        {
          // the queue element is labelled with its node, as the result tree labels it
          String label = labels.convertValueToText(entry.getKey(), false, false, true, 0, false);
          // The new cell is not put in nodeCells, so selectedEntries never returns it and the
          // node-based actions cannot reach it; it sits at the origin until "layout graph" is run.
          DefaultGraphCell cell = createBorderedCell(label, ORIGIN_X, ORIGIN_Y, 150.0, 75.0,
              Color.ORANGE, true);
          graph.getGraphLayoutCache().insert(cell);
          // Edges are drawn only to nodes whose cell is still in this graph.
          DefaultGraphCell parent = nodeCells.get(parentOf(entry.getKey(), false));
          // parentOf scans nodeCells in order and takes the first match; when it returns null,
          // nodeCells.get also returns null and no edge is drawn.
          if (parent != null && ResultGraph.this.model.contains(parent))
          {
            DefaultEdge edge = createEdge("=parent=", EdgeStyle.PQE);
            connect(cell, parent, edge);
            graph.getGraphLayoutCache().insert(edge);
          }
          DefaultGraphCell previous = nodeCells.get(parentOf(entry.getKey(), true));
          if (previous != null && ResultGraph.this.model.contains(previous))
          {
            DefaultEdge edge = createEdge("=previous=", EdgeStyle.PQE);
            connect(cell, previous, edge);
            graph.getGraphLayoutCache().insert(edge);
          }

          // One green edge to each plain child still drawn; sequential children get no edge in
          // this loop.
          Iterator<?> it = entry.getKey().getChildren().iterator();
          while (it.hasNext())
          {
            ResultNode rn = (ResultNode) it.next();
            DefaultGraphCell child = nodeCells.get(rn);
            if (child != null && ResultGraph.this.model.contains(child))
            {
              DefaultEdge edge = createEdge("children", EdgeStyle.PQE);
              connect(cell, child, edge);
              graph.getGraphLayoutCache().insert(edge);
            }
          }
        }
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("mark")
    {
      public void actionPerformed(ActionEvent e)
      {
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : selectedEntries(graph))
        {
          DefaultGraphCell cell = nodeCells.get(entry.getKey());
          // Only the border from before the first mark is saved, so repeated marks still let
          // unmark restore the original.
          Border border = GraphConstants.getBorder(cell.getAttributes());
          if (!savedBorders.containsKey(entry.getKey()))
          {
            savedBorders.put(entry.getKey(), border);
          }
          Border newBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, BRIGHT_GREEN, DARK_GREEN);
          Map<String, Object> attributes = new LinkedHashMap<String, Object>();
          GraphConstants.setBorder(attributes, newBorder);
          Map<Object, Map<String, Object>> nested = new LinkedHashMap<Object, Map<String, Object>>();
          nested.put(cell, attributes);
          // Editing through the layout cache applies the attribute change and repaints the view.
          graph.getGraphLayoutCache().edit(nested);
        }
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("unmark")
    {
      public void actionPerformed(ActionEvent e)
      {
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : selectedEntries(graph))
        {
          DefaultGraphCell cell = nodeCells.get(entry.getKey());
          // A marked node whose saved border is null gets an empty border; a node that was never
          // marked keeps its current border.
          Border border = savedBorders.get(entry.getKey());
          if (border == null && savedBorders.containsKey(entry.getKey()))
          {
            border = BorderFactory.createEmptyBorder();
          }
          if (border != null)
          {
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            GraphConstants.setBorder(attributes, border);
            Map<Object, Map<String, Object>> nested = new LinkedHashMap<Object, Map<String, Object>>();
            nested.put(cell, attributes);
            graph.getGraphLayoutCache().edit(nested);
            // Dropping the entry lets a later mark save the restored border afresh.
            savedBorders.remove(entry.getKey());
          }
        }
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("hide")
    {
      public void actionPerformed(ActionEvent e)
      {
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : selectedEntries(graph))
        {
          DefaultGraphCell cell = nodeCells.get(entry.getKey());
          List<Object> localEdges = new ArrayList<Object>();
          
          // Edges hang on the cell's ports, so each port child is asked for its edges.
          for (Object child : cell.getChildren())
          {
            if (ResultGraph.this.model.isPort(child))
            {
              Iterator<?> it = ResultGraph.this.model.edges(child);
              while (it.hasNext())
              {
                localEdges.add(it.next());
              }
            }
          }
          
          localEdges.add(cell);
          // Edges go with the cell so none dangle; nodeCells keeps the entry, and the other
          // actions then find the cell absent from the model.
          graph.getModel().remove(localEdges.toArray());
        }
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("hide skipped nodes")
    {
      public void actionPerformed(ActionEvent e)
      {
        // Here model is the project item. The property holds queue-element indexes as a
        // TIntHashSet; when it is absent or of another type the action only logs.
        final Object skipped = model.getProperties().get("frontend.fragmentfinder.data.PermanentlySkippedNodes");
        if (!(skipped instanceof TIntHashSet))
        {
          System.out.println("ResultGraph: frontend.fragmentfinder.data.PermanentlySkippedNodes is not set.");
          return;
        }
        List<Object> localEdges = new ArrayList<Object>();
        final TIntHashSet set = (TIntHashSet) skipped;
        for (Map.Entry<ResultNode, DefaultGraphCell> entry : nodeCells.entrySet())
        {
          // For example, a node whose queue element has index 7 is removed when 7 is in the set,
          // together with every edge on its ports.
          if (set.contains(entry.getKey().getQueueElement().getIndex()))
          {
            DefaultGraphCell cell = entry.getValue();
            localEdges.add(cell);
            for (Object child : cell.getChildren())
            {
              if (ResultGraph.this.model.isPort(child))
              {
                Iterator<?> it = ResultGraph.this.model.edges(child);
                while (it.hasNext())
                {
                  localEdges.add(it.next());
                }
              }
            }
          }
        }
        
        // One remove call takes all collected cells and edges at once.
        graph.getModel().remove(localEdges.toArray());
      }
    }));

    popupMenu.add(new JMenuItem(new AbstractAction("layout graph")
    {
      public void actionPerformed(ActionEvent e)
      {
        layoutGraph();
      }
    }));

    this.graph.addMouseListener(new PopupMouseListener(popupMenu));

    this.graph.addMouseWheelListener(new MouseWheelListener()
    {

      public void mouseWheelMoved(MouseWheelEvent e)
      {
        // Ctrl+wheel zooms around the pointer: from scale 1.0 one notch with negative rotation
        // gives 0.8 and one with positive rotation gives 1.2. The event is consumed so the scroll
        // pane does not also scroll.
        if (e.isControlDown()){
          double scale = graph.getScale();
          if (e.getWheelRotation() < 0)
          {
            scale = scale * 0.8;
          }
          else{
            scale = scale * 1.2;
          }
          graph.setScale(scale, e.getPoint());
          e.consume();
        }
        else{
          // Without Ctrl the event is forwarded to the graph's parent so the enclosing scroll pane
          // still scrolls.
          graph.getParent().dispatchEvent(e);
        }
      }

    });
  }

  /**
   * Applies a hierarchical layouter to the graph.
   */
  private void layoutGraph()
  {
    // Runs the layout on a facade over the current graph and writes all new positions back in one
    // edit of the layout cache; cells removed by hide take no part. Also run from the menu, for
    // instance to place cells added at the origin.
    long start = System.currentTimeMillis();
    final JGraphFacade facade = new JGraphFacade(graph);
    final JGraphLayout hierarchical = new JGraphHierarchicalLayout();
    hierarchical.run(facade);
    final Map<Object, AttributeMap> nested = facade.createNestedMap(true, true);
    graph.getGraphLayoutCache().edit(nested);
    System.out.println("Layouting graph took " + (System.currentTimeMillis() - start) + "ms.");
  }

  /**
   * Returns the mapping from ResultNode to DefaultGraphCell for nodes of the current
   * model which are currently selected.
   * 
   * @return the mapping from ResultNode to DefaultGraphCell
   */
  private List<Map.Entry<ResultNode, DefaultGraphCell>> selectedEntries(final JGraph graph)
  {
    // The UI handle is a RootHandle only while something is selected, and its context holds the
    // selected cells. Each cell is matched to its node by identity in a linear scan of nodeCells,
    // so cells not in that map, such as edges and queue-element cells, are skipped; the graph
    // parameter hides the field.
    CellHandle ch = graph.getUI().getHandle();
    if (ch instanceof BasicGraphUI.RootHandle)
    {
      BasicGraphUI.RootHandle rh = (BasicGraphUI.RootHandle) ch;
      Object[] roots = rh.getContext().getCells();
      List<Map.Entry<ResultNode, DefaultGraphCell>> selectedEntries = new ArrayList<Map.Entry<ResultNode, DefaultGraphCell>>();
      for (final Object cellObject : roots)
      {
        if (cellObject instanceof DefaultGraphCell)
        {
          DefaultGraphCell cell = (DefaultGraphCell) cellObject;
          for (final Map.Entry<ResultNode, DefaultGraphCell> entry : nodeCells.entrySet())
          {
            if (entry.getValue() == cell)
            {
              selectedEntries.add(entry);
              break;
            }
          }
        }
      }
      return selectedEntries;
    }
    else
    {
      // Any other handle yields an empty list, so the calling action does nothing.
      System.err.println("No node selected.");
    }
    return Collections.emptyList();
  }

  /**
   * Adds the path representing the given result to the graph.
   * 
   * @param node the start position of the result
   * @param parent the parent cell for the current node
   */
  private void addNode(final ResultNode node, final DefaultGraphCell parent, final DefaultEdge edge)
  {
    // Null means there is nothing to follow; a node with a missing or invalid compartment is left
    // out together with everything reached only through it.
    if (node == null || !isValid(node))
    {
      return;
    }
    // DEFAULT has no case and lets every valid node through.
    switch (this.mode)
    {
    case CHOSEN_PATH_ONLY:
      // the engine's chosen path: the nodes it matched
      if (!node.isComplete())
      {
        return;
      }
      break;
    case REACHABLE_GRAPH:
      // the engine's reachable nodes: those its walk visited
      if (!(node instanceof EngineResultNode && ((EngineResultNode) node).getEngineNode().isVisited()))
      {
        return;
      }
      break;
    }
    // A node already drawn only gains the new edge to the cell it was reached from; returning here
    // stops the recursion on shared nodes and cycles.
    DefaultGraphCell cell = this.nodeCells.get(node);
    if (cell != null)
    {
      if (parent != null)
      {
        connect(cell, parent, edge);
      }
      return;
    }
    if (!isValid(node))
    {
      return;
    }
    Color color = null;
    // The tree's root element is always grey, whatever its class handler.
    // a root: its compartment is nested in none
    if (node.getCompartment().getParent() == null)
    {
      color = Color.GRAY;
    }
    else
    {
      // the class handler bound to the node's template element
      TreeNode element = node.getQueueElement().getTemplateNode();
      // A template element that is not a Variable, or has no kind, yields the null handler, which
      // maps to green.
      ClassHandler handler = element instanceof Variable && ((Variable) element).getKind() != null
          ? ((Variable) element).getKind().getClassHandler() : null;
      color = this.colors.get(handler);
      if (color == null)
      {
        // An unseen handler gets a colour from the low three bytes of its name's hash: for hash
        // 0x00123456, r = 0x56 = 86, g = 0x34 = 52, b = 0x12 = 18. It is cached, so the handler
        // keeps that colour and the viewer receives it too.
        int r = handler.getName().hashCode() & 0xFF;
        int g = (handler.getName().hashCode() & 0xFF00) >> 8;
        int b = (handler.getName().hashCode() & 0xFF0000) >> 16;
        color = new Color(r, g, b);
        this.colors.put(handler, color);
      }
    }
    Border border = null;
    StringBuilder sb = new StringBuilder(labels.convertValueToText(node, false, false, true, 0, false));
    if (node.getQueueElement().getIndex() == -1)
    {
      border = BorderFactory.createLineBorder(Color.BLACK);
    }
    else
    {
      border = BorderFactory.createEtchedBorder(Color.BLUE, Color.GRAY);
    }
    DefaultGraphCell newCell = createCell(sb.toString(), ORIGIN_X, ORIGIN_Y, DEFAULT_WIDTH, DEFAULT_HEIGHT,
        color, border);
    // Registered before the recursion below, so a cycle back to this node finds the cell and only
    // adds an edge.
    this.nodeCells.put(node, newCell);
    if (parent != null)
    {
      // connect runs the edge from its first argument to its second, so edges point from the
      // reached cell back to the cell it was reached from.
      connect(newCell, parent, edge);
    }
    if (node.isComplete())
    {
      Border newBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, BRIGHT_RED, DARK_RED);
      GraphConstants.setBorder(newCell.getAttributes(), newBorder);
    }
    if (!node.isComplete())
    {
      Border newBorder = BorderFactory.createLineBorder(Color.RED, 5);
      GraphConstants.setBorder(newCell.getAttributes(), newBorder);
    }

    // Only one outgoing path is followed: next if present, otherwise child, and the edge label
    // says which.
    // the node's continuation is its first sequential child, its child its first child
    final ResultNode next = node.getSequentialChildCount() > 0 ? node.getSequentialChildren().get(0) : null;
    final ResultNode child = node.getChildCount() > 0 ? node.getChildren().get(0) : null;
    // A null target returns at once, so for a leaf the edge created here is discarded.
    addNode(next != null ? next : child, newCell, createEdge(next != null ? NEXT_LABEL : CHILD_LABEL,
        EdgeStyle.DEFAULT));
    // the engine keeps no parser queue: the node's other sequential children and children stand
    // for the queue's sub-elements; it keeps no following elements
    final List<ResultNode> others = new ArrayList<ResultNode>(node.getSequentialChildren());
    others.addAll(node.getChildren());
    // remove takes out only the first occurrence, and removing null for a leaf changes nothing.
    others.remove(next != null ? next : child);
    for (ResultNode other : others)
    {
      addNode(other, newCell, createEdge(node.getSequentialChildren().contains(other) ? NEXT_LABEL : CHILD_LABEL,
          EdgeStyle.CACHE));
    }
    // the fragments of the same model element are the nodes the engine linked to this one
    if (node instanceof EngineResultNode)
    {
      for (Iterator<com.velmetia.obf.frontend.ResultNode> it = ((EngineResultNode) node).getEngineNode()
          .linkedNodeIterator(); it.hasNext();)
      {
        // Each linked engine node is wrapped anew and drawn with a blue fragment edge, passing the
        // same filter and lookup as any other node.
        addNode(new EngineResultNode(it.next()), newCell, createEdge("fragment", EdgeStyle.FRAGMENT_OF_SAME_MODELELEMENT));
      }
    }
  }

  /**
   * Connects the given parent cell to the given child cell. Creates new ports on
   * both cells.
   * 
   * @param parent the parent cell
   * @param child the child cell
   */
  private void connect(final DefaultGraphCell parent, final DefaultGraphCell child, final DefaultEdge edge)
  {
    // Each call adds a new port to both cells, so a cell connected several times carries one port
    // per edge. The edge is kept in edges; the popup action inserts its own edges directly.
    Object parentPort = parent.addPort();
    Object childPort = child.addPort();
    edge.setSource(parentPort);
    edge.setTarget(childPort);
    this.edges.add(edge);
  }

  /**
   * solidline true gives a raised bevel border, false a thin black line.
   */
  private DefaultGraphCell createBorderedCell(final String label, final double x, final double y, final double width,
      final double height, final Color backgroundColor, final boolean solidline)
  {
    Border border = null;
    if (solidline)
    {
      border = BorderFactory.createRaisedBevelBorder();
    }
    else
    {
      border = BorderFactory.createLineBorder(Color.BLACK);
    }
    return createCell(label, x, y, width, height, backgroundColor, border);
  }
  
  private DefaultGraphCell createCell(final String label, final double x, final double y, final double width,
      final double height, final Color backgroundColor, final Border border)
  {
    // The label string becomes the cell's user object and is shown as its text.
    DefaultGraphCell cell = new DefaultGraphCell(label);
    AttributeMap lockedAttrs = cell.getAttributes();
    GraphConstants.setBounds(lockedAttrs, new Rectangle2D.Double(x, y, width, height));
    // A background is set and made opaque only when a colour is given.
    if (backgroundColor != null)
    {
      GraphConstants.setGradientColor(lockedAttrs, backgroundColor);
      GraphConstants.setOpaque(lockedAttrs, true);
    }
    // In-place editing is off, so labels stay as built.
    GraphConstants.setEditable(lockedAttrs, false);
    GraphConstants.setBorder(lockedAttrs, border);
    return cell;
  }

  private DefaultEdge createEdge(final String label, final EdgeStyle style)
  {
    DefaultEdge edge = new DefaultEdge();
    edge.setUserObject(label);
    AttributeMap map = edge.getAttributes();
    // The user cannot reconnect, detach or relabel edges.
    GraphConstants.setConnectable(map, false);
    GraphConstants.setDisconnectable(map, false);
    GraphConstants.setEditable(map, false);
    GraphConstants.setRouting(map, GraphConstants.ROUTING_DEFAULT);
    switch (style)
    {
    case CACHE:
      GraphConstants.setLineColor(map, DARK_GRAY);
      GraphConstants.setDashPattern(map, new float[] { 3, 3 });
      GraphConstants.setLineEnd(map, GraphConstants.ARROW_SIMPLE);
      break;
    case TEMPLATE_SCOPE_PARENT:
      GraphConstants.setLineColor(map, Color.ORANGE);
      GraphConstants.setDashPattern(map, new float[] { 2, 5 });
      GraphConstants.setLineWidth(map, 2.0f);
      GraphConstants.setLineEnd(map, GraphConstants.ARROW_SIMPLE);
      break;
    case PQE:
      GraphConstants.setLineColor(map, Color.GREEN);
      GraphConstants.setDashPattern(map, new float[] { 3, 3 });
      GraphConstants.setLineEnd(map, GraphConstants.ARROW_SIMPLE);
      break;
    case FRAGMENT_OF_SAME_MODELELEMENT:
      GraphConstants.setLineColor(map, Color.BLUE);
      GraphConstants.setDashPattern(map, new float[] { 3, 3 });
      GraphConstants.setLineEnd(map, GraphConstants.ARROW_TECHNICAL);
      break;
    default:
      GraphConstants.setLineEnd(map, GraphConstants.ARROW_SIMPLE);
      break;
    }
    // All edges share the one parallel router held in the field, which spreads apart edges joining
    // the same cells.
    GraphConstants.setRouting(map, this.router);
    return edge;
  }


  /** Whether the node's compartment is valid. */
  private static boolean isValid(ResultNode node)
  {
    return node.getCompartment() != null && node.getCompartment().isValid();
  }

  /**
   * The node in the graph that holds the given one among its children, or among its sequential
   * children (the node it continues).
   */
  private ResultNode parentOf(ResultNode node, boolean sequential)
  {
    // Linear scan in insertion order: the first drawn node listing the given one wins, and null is
    // returned when none does, including when its parent was never drawn.
    for (ResultNode candidate : nodeCells.keySet())
    {
      if ((sequential ? candidate.getSequentialChildren() : candidate.getChildren()).contains(node))
      {
        return candidate;
      }
    }
    return null;
  }
}
