/*
 * Builds a Swing window that draws the items of a SearchResult as a JGraph diagram and lets the
 * user inspect and prune it. The constructor passes every result item to the recursive addNode,
 * which makes one coloured, bordered cell per item. It follows next/child, sub-element,
 * template-scope and fragment links to add further cells and edges. The constructor then inserts
 * all cells and edges into the layout cache at once and runs a hierarchical layout. nodeCells,
 * which maps each item to its cell, is shared by construction, selection lookup and the popup
 * actions (show, browse, mark/unmark, hide, relayout), while Ctrl+wheel zooms the view.
 */
package com.velmetia.obf.viewer;

import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.JGraphLayout;
import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;
import com.jgraph.layout.routing.JGraphParallelRouter;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.contribution.ContributionRegistry;
import com.velmetia.obf.convention.Convention;
import com.velmetia.obf.format.ParserQueueElementFormatter;
import com.velmetia.obf.label.NodeLabeler;
import com.velmetia.obf.parser.ParserQueueElement;
import com.velmetia.obf.search.ContainedItem;
import com.velmetia.obf.search.SearchResult;
import com.velmetia.obf.display.PopupMouseListener;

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
import java.util.Map.Entry;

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
     * Styling constants used by createEdge and addNode and by the mark action; the red bevel marks
     * items on the chosen path, the green bevel marks nodes picked by the user.
     */
    private static final Color CACHE_EDGE_COLOR = Color.GRAY.darker();
    private static final Color BEVEL_HIGHLIGHT_COLOR = Color.RED.brighter();
    private static final Color BEVEL_SHADOW_COLOR = Color.RED.darker().darker();
    private static final Color MARK_HIGHLIGHT_COLOR = Color.GREEN.brighter();
    private static final Color MARK_SHADOW_COLOR = Color.GREEN.darker().darker();

    /**
     * Edge labels that tell whether a link came from an item's next (or previous) item or from its
     * child (or parent) item.
     */
    private final static String CHILD_LABEL = "child";
    private final static String NEXT_LABEL = "next";

    private final static int NODE_WIDTH = 170;
    private final static int NODE_HEIGHT = 85;
    /**
     * Start position of every node cell; all nodes are stacked here until layoutGraph assigns real
     * positions.
     */
    private final static double DEFAULT_X = 0.0f;
    private final static double DEFAULT_Y = 0.0f;

    private final GraphModel graphModel;
    private final JGraph graph;
    private final DisplayMode displayMode;

    /**
     * One cell per item in first-reached order; addNode also uses it to detect items it has
     * already drawn. Hiding a node removes its cell from the model but not from this map.
     */
    private Map<ContainedItem, DefaultGraphCell> nodeCells = new LinkedHashMap<ContainedItem, DefaultGraphCell>();
    /**
     * Holds a key only while a node is marked; the value is the border the node had before its
     * first mark and may be null.
     */
    private Map<ContainedItem, Border> savedBorders = new LinkedHashMap<ContainedItem, Border>();
    /**
     * Every edge passed to connectCells is appended here; the constructor inserts the whole list
     * after the nodes.
     */
    private List<DefaultEdge> edgeList = new ArrayList<DefaultEdge>();

    private final JGraphParallelRouter edgeRouter;
    /**
     * Maps a class handler to its node fill colour and is also handed to addHighlightedSource.
     * addNode adds a derived colour for each new handler, so the map grows while the graph is
     * built. The null key gives items without a class handler the same green as StyledElement.
     */
    private final Map<ClassHandler, Color> classColors;

    static
    {
        // Runs once when the class loads and sets a process-wide Java 2D property that turns off
        // its Direct3D rendering pipeline; it only takes effect if set before that pipeline
        // starts.
        System.setProperty("sun.java2d.d3d", "false");
    }

    public ResultGraph(final SearchResult searchResult, final ResultViewer resultViewer, final DisplayMode displayMode)
    {
        this.displayMode = displayMode;
        this.edgeRouter = new JGraphParallelRouter();
        this.classColors = new LinkedHashMap<ClassHandler, Color>();
        try
        {
            final FeatureAccessModule accessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
            final ClassHandler classHandler1 = accessModule.getClassHandler("UMLLabProfile::StyledElement");
            final ClassHandler classHandler2 = accessModule.getClassHandler("UMLLabProfile::LegacyStyledElement");
            this.classColors.put(null, Color.GREEN);
            this.classColors.put(classHandler1, Color.GREEN);
            this.classColors.put(classHandler2, Color.YELLOW);
        }
        catch (final ClassNotFoundException e)
        {
            // A missing profile class aborts construction, so no window is opened.
            throw new RuntimeException(e);
        }

        this.graphModel = new DefaultGraphModel();
        this.graph = new JGraph(this.graphModel);
        final long startTime = System.currentTimeMillis();
        // Each top-level item starts a recursive walk with no parent cell. Items already drawn
        // during an earlier walk are skipped there, so shared structure appears once.
        for (final ContainedItem containedItem : searchResult.getItems())
        {
            addNode(containedItem, null, null);
        }

        // The time printed covers only the recursive node building, not insertion or layout.
        System.out.println("Creating graph with " + nodeCells.size() + " nodes took " + (System.currentTimeMillis() - startTime) + "ms.");
        int nonEmptyNodes = 0;
        // Diagnostic count over created cells only; items filtered out by addNode are not counted.
        for (final ContainedItem containedItem : this.nodeCells.keySet())
        {
            if (containedItem.getElementCount() != 0)
            {
                nonEmptyNodes++;
            }
        }
        System.out.println("non-empty nodes: " + nonEmptyNodes);

        // Nodes are inserted before edges so that the ports the edges attach to already belong to
        // cells in the cache.
        this.graph.getGraphLayoutCache().insert(this.nodeCells.values().toArray());
        this.graph.getGraphLayoutCache().insert(this.edgeList.toArray());
        // Positions are computed before the frame is packed, so the scroll pane sees the laid-out
        // extent.
        layoutGraph();
        final JFrame frame = new JFrame("Result Graph");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        final JScrollPane scrollPane = new JScrollPane(this.graph);
        // A larger scroll step makes scrollbar clicks move the large diagram by 50 pixels instead
        // of the default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(50);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(50);
        frame.getContentPane().add(scrollPane);
        frame.pack();
        frame.setVisible(true);
        final JPopupMenu graphPopup = new JPopupMenu();
        graphPopup.add(new JMenuItem(new AbstractAction("Show result")
        {

            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Opens one result tab per selected node cell; selected edges and cells made by
                // Show ParserQueueElement are not returned by getSelectedEntries and are skipped.
                for (final Entry<ContainedItem, DefaultGraphCell> entry : getSelectedEntries(ResultGraph.this.graph))
                {
                    resultViewer.addFeatureTab(searchResult, entry.getKey());
                }
            }
        }));
        graphPopup.add(new JMenuItem(new AbstractAction("Show highlighted source code for best matching path")
        {

            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Does not depend on the selection; it passes the shared colour map, which holds
                // every colour derived while building the graph.
                resultViewer.addHighlightedSource(searchResult, ResultGraph.this.classColors);
            }
        }));
        graphPopup.add(new JMenuItem(new AbstractAction("Browse in eDOBS")
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                for (final Entry<ContainedItem, DefaultGraphCell> entry : getSelectedEntries(ResultGraph.this.graph))
                {
                    // Each selected item is handed to the contribution registry singleton one by
                    // one.
                    ContributionRegistry.getInstance().browse(entry.getKey());
                }
            }

        }));
        graphPopup.add(new JMenuItem(new AbstractAction("Show ParserQueueElement")
        {

            @Override
            public void actionPerformed(final ActionEvent e)
            {
                for (final Entry<ContainedItem, DefaultGraphCell> entry : getSelectedEntries(ResultGraph.this.graph))
                {
                    final ParserQueueElement pqe = entry.getKey().getParserQueueElement();
                    final String label = ParserQueueElementFormatter.format(pqe, true);
                    // This cell is inserted straight into the layout cache and not into nodeCells.
                    // Selection actions therefore ignore it, and it sits at the origin until the
                    // next layout. Its edges are drawn only to items whose cell is in the graph.
                    final DefaultGraphCell cell = createCell(label, 0, 0, 150, 75, Color.ORANGE, true);
                    ResultGraph.this.graph.getGraphLayoutCache().insert(cell);

                    // A parent or previous item only gets an edge when its cell exists and is
                    // still in the model, so hidden nodes and items never drawn get no edge.
                    final DefaultGraphCell cell2 = ResultGraph.this.nodeCells.get(pqe.getParent());
                    if (cell2 != null && ResultGraph.this.graphModel.contains(cell2))
                    {
                        // Edges point from the new cell to the related item's cell and are
                        // inserted one at a time, after the cell they start from.
                        final DefaultEdge edge = createEdge("=parent=", EdgeKind.PQE);
                        connectCells(cell, cell2, edge);
                        ResultGraph.this.graph.getGraphLayoutCache().insert(edge);
                    }

                    final DefaultGraphCell cell3 = ResultGraph.this.nodeCells.get(pqe.getPrevious());
                    if (cell3 != null && ResultGraph.this.graphModel.contains(cell3))
                    {
                        final DefaultEdge edge = createEdge("=previous=", EdgeKind.PQE);
                        connectCells(cell, cell3, edge);
                        ResultGraph.this.graph.getGraphLayoutCache().insert(edge);
                    }

                    // Children of the element are cast to ContainedItem and linked the same way,
                    // one edge per child that is currently shown.
                    for (final Iterator<?> childIter = pqe.getChildren(); childIter.hasNext();)
                    {
                        final ContainedItem child = (ContainedItem) childIter.next();
                        final DefaultGraphCell cell4 = ResultGraph.this.nodeCells.get(child);
                        if (cell4 != null && ResultGraph.this.graphModel.contains(cell4))
                        {
                            final DefaultEdge edge = createEdge("children", EdgeKind.PQE);
                            connectCells(cell, cell4, edge);
                            ResultGraph.this.graph.getGraphLayoutCache().insert(edge);
                        }
                    }
                }
            }
        }));
        graphPopup.add(new JMenuItem(new AbstractAction("mark")
        {

            @Override
            public void actionPerformed(final ActionEvent e)
            {
                for (final Entry<ContainedItem, DefaultGraphCell> entry : getSelectedEntries(ResultGraph.this.graph))
                {
                    // Same cell as entry.getValue(); nodeCells is the source of truth for a node's
                    // cell.
                    final DefaultGraphCell cell = ResultGraph.this.nodeCells.get(entry.getKey());
                    final Border border = GraphConstants.getBorder(cell.getAttributes());
                    // The current border is saved so that unmark can restore it; a node marked
                    // again keeps the border saved first.
                    if (!ResultGraph.this.savedBorders.containsKey(entry.getKey()))
                    {
                        ResultGraph.this.savedBorders.put(entry.getKey(), border);
                    }
                    final Border markBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, MARK_HIGHLIGHT_COLOR, MARK_SHADOW_COLOR);
                    final Map<Object, Object> nested = new LinkedHashMap<Object, Object>();
                    GraphConstants.setBorder(nested, markBorder);
                    final Map<Object, Object> change = new LinkedHashMap<Object, Object>();
                    change.put(cell, nested);
                    // Attributes of inserted cells are changed through the layout cache's edit
                    // with a cell-to-attributes map, so the view picks up the new border; addNode
                    // writes attributes directly only before insertion.
                    ResultGraph.this.graph.getGraphLayoutCache().edit(change);
                }
            }

        }));
        graphPopup.add(new JMenuItem(new AbstractAction("unmark")
        {

            @Override
            public void actionPerformed(final ActionEvent e)
            {
                for (final Entry<ContainedItem, DefaultGraphCell> entry : getSelectedEntries(ResultGraph.this.graph))
                {
                    final DefaultGraphCell cell = ResultGraph.this.nodeCells.get(entry.getKey());
                    Border border = ResultGraph.this.savedBorders.get(entry.getKey());
                    // A marked node whose saved border is null gets an empty border. A node that
                    // was never marked keeps its current border.
                    if (border == null && ResultGraph.this.savedBorders.containsKey(entry.getKey()))
                    {
                        border = BorderFactory.createEmptyBorder();
                    }
                    if (border != null)
                    {
                        final Map<Object, Object> nested = new LinkedHashMap<Object, Object>();
                        GraphConstants.setBorder(nested, border);
                        final Map<Object, Object> change = new LinkedHashMap<Object, Object>();
                        change.put(cell, nested);
                        ResultGraph.this.graph.getGraphLayoutCache().edit(change);
                        // Dropping the entry lets a later mark save whatever border the node has
                        // then.
                        ResultGraph.this.savedBorders.remove(entry.getKey());
                    }
                }
            }
        }));
        graphPopup.add(new JMenuItem(new AbstractAction("hide")
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                for (final Entry<ContainedItem, DefaultGraphCell> entry : getSelectedEntries(ResultGraph.this.graph))
                {
                    // Each edge owns its own port on the cell, so collecting the edges of every
                    // port child finds all edges touching the node. They are removed together with
                    // the cell so no edge is left dangling.
                    final DefaultGraphCell cell = ResultGraph.this.nodeCells.get(entry.getKey());
                    final List<Object> removeItems = new ArrayList<Object>();
                    for (final Iterator<?> childIter = cell.getChildren().iterator(); childIter.hasNext();)
                    {
                        final Object child = childIter.next();
                        if (ResultGraph.this.graphModel.isPort(child))
                        {
                            for (final Iterator<?> edgeIter = ResultGraph.this.graphModel.edges(child); edgeIter.hasNext();)
                            {
                                removeItems.add(edgeIter.next());
                            }
                        }
                    }
                    removeItems.add(cell);
                    // Removal goes through the model only; the cell stays in nodeCells, which is
                    // why other actions check graphModel.contains before linking to it.
                    ResultGraph.this.graph.getModel().remove(removeItems.toArray());
                }
            }
        }));
        graphPopup.add(new JMenuItem(new AbstractAction("hide skipped nodes")
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // The property holds node ids as a Trove int set; a missing entry or one of
                // another type is reported and nothing is removed.
                final Object skippedNodesObj = searchResult.getProperties().get("frontend.fragmentfinder.data.PermanentlySkippedNodes");
                if (!(skippedNodesObj instanceof TIntHashSet))
                {
                    System.out.println("ResultGraph: " + "frontend.fragmentfinder.data.PermanentlySkippedNodes" + " is not set.");
                    return;
                }

                final List<Object> removeItems = new ArrayList<Object>();

                final TIntHashSet skippedNodes = (TIntHashSet) skippedNodesObj;
                // Checks every drawn item's node id against the set and collects the matching
                // cells together with the edges on their ports, then removes them in a single
                // model call.
                for (final Entry<ContainedItem, DefaultGraphCell> nodeCell : ResultGraph.this.nodeCells.entrySet())
                {
                    if (skippedNodes.contains(nodeCell.getKey().getNodeId()))
                    {
                        final DefaultGraphCell cell = nodeCell.getValue();
                        removeItems.add(cell);
                        for (final Object child : cell.getChildren())
                        {
                            if (ResultGraph.this.graphModel.isPort(child))
                            {
                                for (final Iterator<?> edgeIter = ResultGraph.this.graphModel.edges(child); edgeIter.hasNext();)
                                {
                                    removeItems.add(edgeIter.next());
                                }
                            }
                        }
                    }
                }
                ResultGraph.this.graph.getModel().remove(removeItems.toArray());
            }
        }));
        graphPopup.add(new JMenuItem(new AbstractAction("layout graph")
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Runs the hierarchical layout again over the cells still in the model, for
                // example after hiding nodes or adding element cells.
                layoutGraph();
            }
        }));
        this.graph.addMouseListener(new PopupMouseListener(graphPopup));
        final MouseWheelListener wl = new MouseWheelListener()
        {
            @Override
            public void mouseWheelMoved(final MouseWheelEvent e)
            {
                // With Ctrl held the wheel zooms around the pointer; each notch multiplies the
                // scale, for example 1.0 becomes 0.8 on a negative rotation and 1.2 on a positive
                // one, and the event is consumed.
                if (e.isControlDown())
                {
                    double newScale = ResultGraph.this.graph.getScale();
                    if (e.getWheelRotation() < 0)
                    {
                        newScale *= 0.8;
                    }
                    else
                    {
                        newScale *= 1.2;
                    }
                    ResultGraph.this.graph.setScale(newScale, e.getPoint());
                    e.consume();
                }
                else
                {
                    // A Swing component with its own wheel listener stops wheel events from
                    // reaching its ancestors, so plain wheel events are passed to the parent to
                    // keep scroll-pane scrolling working.
                    ResultGraph.this.graph.getParent().dispatchEvent(e);
                }
            }

        };
        this.graph.addMouseWheelListener(wl);
    }

    /**
     * Chooses how createEdge draws an edge; PQE is used only by the Show ParserQueueElement
     * action.
     */
    private enum EdgeKind
    {
        DEFAULT, CACHE, TEMPLATE_SCOPE_PARENT, PQE, FRAGMENT_OF_SAME_MODELELEMENT
    }

    /**
     * Runs JGraph's hierarchical layout over a facade of the current graph and applies the
     * resulting position map through the layout cache's edit, so cells hidden earlier take no
     * part.
     */
    private void layoutGraph()
    {
        final long startTime = System.currentTimeMillis();
        final JGraphLayout layout = new JGraphHierarchicalLayout();
        final JGraphFacade graphFacade = new JGraphFacade(this.graph);
        layout.run(graphFacade);
        final Map<Object, Object> nested = graphFacade.createNestedMap(true, true);
        this.graph.getGraphLayoutCache().edit(nested);
        System.out.println("Layouting graph took " + (System.currentTimeMillis() - startTime) + "ms.");
    }

    /**
     * Reads the selection from the UI's root handle, which holds the selected cells, and maps each
     * cell back to its item by identity through a linear scan of nodeCells. The cost is selected
     * cells times nodes. Edges are also DefaultGraphCells but never match a node cell, so they
     * drop out, as do cells not in nodeCells. The entries returned are the map's own entries.
     */
    private List<Entry<ContainedItem, DefaultGraphCell>> getSelectedEntries(final JGraph graph)
    {
        final CellHandle handle = graph.getUI().getHandle();
        if (handle instanceof BasicGraphUI.RootHandle)
        {
            final BasicGraphUI.RootHandle rootHandle = (BasicGraphUI.RootHandle) handle;
            final Object[] selectedItems = rootHandle.getContext().getCells();
            final List<Entry<ContainedItem, DefaultGraphCell>> selectedEntries = new ArrayList<Entry<ContainedItem, DefaultGraphCell>>();
            for (final Object object : selectedItems)
            {
                if (object instanceof DefaultGraphCell)
                {
                    final DefaultGraphCell selectedCell = (DefaultGraphCell) object;
                    for (final Entry<ContainedItem, DefaultGraphCell> entry : this.nodeCells.entrySet())
                    {
                        if (entry.getValue() == selectedCell)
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
            // Any other handle, including none, prints a message and yields an empty immutable
            // list, so callers' loops run zero times.
            System.err.println("No node selected.");
        }
        return Collections.emptyList();
    }

    /**
     * Creates the cell for source unless filtered out or already present, links it to parentCell
     * with parentEdge, and recurses into linked items with this cell as their parent. Null items,
     * items with an invisible owner and items excluded by the display mode return at once, and
     * their own links are not followed. Nodes beyond a filtered item therefore appear only if
     * reached another way.
     */
    private void addNode(final ContainedItem source, final DefaultGraphCell parentCell, final DefaultEdge parentEdge)
    {
        if (source == null)
        {
            return;
        }
        if (!source.getOwner().isVisible())
        {
            return;
        }
        switch (this.displayMode)
        {
            // CHOSEN_PATH_ONLY keeps only items on the chosen path, REACHABLE_GRAPH only reachable
            // items; DEFAULT keeps every visible item.
            case CHOSEN_PATH_ONLY:
                if (!source.isOnChosenPath())
                {
                    return;
                }
            break;
            case REACHABLE_GRAPH:
                if (!source.isReachable())
                {
                    return;
                }
            break;
            case DEFAULT:
            default:
        }

        // An item that already has a cell only gets a new edge to the given parent, and its links
        // are not walked again. This is what stops the recursion from looping on shared or cyclic
        // item structures. An item reached again without a parent cell keeps its cell as it is.
        DefaultGraphCell connectingCell = this.nodeCells.get(source);
        if (connectingCell != null)
        {
            if (parentCell != null)
            {
                connectCells(connectingCell, parentCell, parentEdge);
            }
            return;
        }

        if (!source.getOwner().isVisible())
        {
            return;
        }

        final Convention convention = source.getParserQueueElement().getConvention();
        Color color = null;
        // Items whose parser element has the same owner key as the item's owner are grey; others
        // take the colour of their convention's class handler.
        if (source.getParserQueueElement().getOwnerKey() == source.getOwner().getKey())
        {
            color = Color.GRAY;
        }
        else
        {
            final ClassHandler classHandler = convention.getClassHandler();
            color = this.classColors.get(classHandler);
            if (color == null)
            {
                // derive a stable color from the class handler's name
                final int r = classHandler.getName().hashCode() & 0xFF;
                final int g = (classHandler.getName().hashCode() & 0xFF00) >> 8;
                final int b = (classHandler.getName().hashCode() & 0xFF0000) >> 16;
                color = new Color(r, g, b);
                this.classColors.put(classHandler, color);
            }
        }
        final StringBuilder label = NodeLabeler.buildLabel(source, false, true);
        Border border = null;
        // A node id of -1 gets a plain black line border; any other id gets a blue and grey etched
        // border.
        if (source.getNodeId() == -1)
        {
            border = BorderFactory.createLineBorder(Color.BLACK);
        }
        else
        {
            border = BorderFactory.createEtchedBorder(Color.BLUE, Color.GRAY);
        }
        connectingCell = createBorderedCell(label.toString(), DEFAULT_X, DEFAULT_Y, NODE_WIDTH, NODE_HEIGHT, color, border);
        // The cell is registered before any recursion, so a link that leads back to this item hits
        // the early return instead of recursing without end.
        this.nodeCells.put(source, connectingCell);
        if (parentCell != null)
        {
            connectCells(connectingCell, parentCell, parentEdge);
        }
        // These borders replace the default one in order, so an unresolved item shows the thick
        // red line even when it is also on the chosen path.
        if (source.isOnChosenPath())
        {
            final Border markBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, BEVEL_HIGHLIGHT_COLOR, BEVEL_SHADOW_COLOR);
            GraphConstants.setBorder(connectingCell.getAttributes(), markBorder);
        }
        if (!source.isResolved())
        {
            final Border markBorder = BorderFactory.createLineBorder(Color.RED, 5);
            GraphConstants.setBorder(connectingCell.getAttributes(), markBorder);
        }
        final ContainedItem nextItem = source.getNext();
        final ContainedItem childItem = source.getChild();
        // Only one of next and child is followed: next when present, labelled next, otherwise
        // child, labelled child. An item with both gets just the next edge.
        addNode(nextItem != null ? nextItem : childItem, connectingCell, createEdge(nextItem != null ? NEXT_LABEL : CHILD_LABEL, EdgeKind.DEFAULT));

        final ParserQueueElement pqe = source.getParserQueueElement();
        // For each sub-element its previous item is linked, or its parent item when there is none,
        // with dashed grey CACHE edges.
        for (final Iterator<?> fragmentIter = pqe.getSubElements(); fragmentIter.hasNext();)
        {
            final ParserQueueElement subElement = (ParserQueueElement) fragmentIter.next();
            final ContainedItem prevItem = subElement.getPrevious();
            final ContainedItem parentItem = subElement.getParent();
            addNode(prevItem != null ? prevItem : parentItem, connectingCell, createEdge(prevItem != null ? NEXT_LABEL : CHILD_LABEL, EdgeKind.CACHE));
        }
        for (final Iterator<?> scopeParentIter = pqe.getTemplateScopes(); scopeParentIter.hasNext();)
        {
            final ParserQueueElement pCache = (ParserQueueElement) scopeParentIter.next();
            // An edge is created even when the previous item is null; addNode then returns at once
            // and the edge is never connected or inserted.
            addNode(pCache.getPrevious(), connectingCell, createEdge(NEXT_LABEL, EdgeKind.TEMPLATE_SCOPE_PARENT));
        }
        for (final Iterator<?> fragmentIter = source.getFragments(); fragmentIter.hasNext();)
        {
            final ContainedItem fragmentItem = (ContainedItem) fragmentIter.next();
            addNode(fragmentItem, connectingCell, createEdge("fragment", EdgeKind.FRAGMENT_OF_SAME_MODELELEMENT));
        }
    }

    /**
     * Adds a fresh port to each cell per edge, so a cell gets one port for every edge touching it.
     * The edge runs from sourceCell to targetCell, which in addNode means from the reached item to
     * the item that led to it. The edge is queued in edgeList and is not inserted here.
     */
    private void connectCells(final DefaultGraphCell sourceCell, final DefaultGraphCell targetCell, final DefaultEdge connector)
    {
        final Object sourceCellPort = sourceCell.addPort();
        final Object targetCellPort = targetCell.addPort();
        connector.setSource(sourceCellPort);
        connector.setTarget(targetCellPort);
        this.edgeList.add(connector);
    }

    /**
     * Picks a raised bevel or a black line border and delegates to createBorderedCell.
     */
    private DefaultGraphCell createCell(final String label, final double x, final double y, final double w, final double h, final Color color,
            final boolean raised)
    {
        Border border = null;
        if (raised)
        {
            border = BorderFactory.createRaisedBevelBorder();
        }
        else
        {
            border = BorderFactory.createLineBorder(Color.black);
        }
        return createBorderedCell(label, x, y, w, h, color, border);
    }

    /**
     * Stores bounds, fill, non-editability and border in the cell's own attribute map, which only
     * affects the display once the cell is inserted. A null colour leaves the cell unfilled and
     * not opaque.
     */
    private DefaultGraphCell createBorderedCell(final String label, final double x, final double y, final double w, final double h, final Color color,
            final Border border)
    {
        final DefaultGraphCell cell = new DefaultGraphCell(label);

        // Set bounds
        final Map<?, ?> map = cell.getAttributes();
        GraphConstants.setBounds(map, new Rectangle2D.Double(x, y, w, h));

        // Set fill color
        if (color != null)
        {
            GraphConstants.setGradientColor(map, color);
            GraphConstants.setOpaque(map, true);
        }

        GraphConstants.setEditable(map, false);

        // Set default Border
        GraphConstants.setBorder(map, border);
        return cell;
    }

    /**
     * Edges cannot be reconnected, disconnected or edited by the user. The router set at the end
     * replaces the routing set first, so every edge shares the one parallel router, which spreads
     * out edges between the same pair of cells.
     */
    private DefaultEdge createEdge(final String label, final EdgeKind edgeKind)
    {
        final DefaultEdge edge = new DefaultEdge();
        edge.setUserObject(label);

        final AttributeMap attrMap = edge.getAttributes();
        GraphConstants.setConnectable(attrMap, false);
        GraphConstants.setDisconnectable(attrMap, false);
        GraphConstants.setEditable(attrMap, false);

        GraphConstants.setRouting(attrMap, GraphConstants.ROUTING_DEFAULT);

        switch (edgeKind)
        {
            case CACHE:
                GraphConstants.setLineColor(attrMap, CACHE_EDGE_COLOR);
                // Dash patterns alternate drawn and blank lengths, here 3 on and 3 off.
                GraphConstants.setDashPattern(attrMap, new float[] { 3f, 3f });
                GraphConstants.setLineEnd(attrMap, 4);
            break;
            case TEMPLATE_SCOPE_PARENT:
                GraphConstants.setLineColor(attrMap, Color.ORANGE);
                GraphConstants.setDashPattern(attrMap, new float[] { 2f, 5f });
                GraphConstants.setLineWidth(attrMap, 2f);
                GraphConstants.setLineEnd(attrMap, 4);
            break;
            case PQE:
                GraphConstants.setLineColor(attrMap, Color.GREEN);
                GraphConstants.setDashPattern(attrMap, new float[] { 3f, 3f });
                GraphConstants.setLineEnd(attrMap, 4);
            break;
            // Fragment edges are blue and use a different line end from the other kinds.
            case FRAGMENT_OF_SAME_MODELELEMENT:
                GraphConstants.setLineColor(attrMap, Color.BLUE);
                GraphConstants.setDashPattern(attrMap, new float[] { 3f, 3f });
                GraphConstants.setLineEnd(attrMap, 2);
            break;
            case DEFAULT:
            default:
                GraphConstants.setLineEnd(attrMap, 4);
        }
        GraphConstants.setRouting(attrMap, this.edgeRouter);

        return edge;
    }

    /**
     * Chooses which visible items addNode draws: all of them, only those on the chosen path, or
     * only reachable ones.
     */
    public static enum DisplayMode
    {
        DEFAULT, CHOSEN_PATH_ONLY, REACHABLE_GRAPH
    }
}
