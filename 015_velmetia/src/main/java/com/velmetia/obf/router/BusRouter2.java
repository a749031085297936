/*
 * Routes groups of edges (buses) orthogonally. doLayout groups the graph's edges into Bus objects
 * by their descriptors' bus key and checks that all fixed edges are axis-parallel. Each bus with
 * several edges is then routed through backbones, tracks and port assignment, and single movable
 * edges are routed at the end in one pass of the shared path router. A ContourGroup built at the
 * start gains and loses edges as these steps run, and it is released in a finally block; the
 * settings object given to the path router has its mode, edge key and rigid flags switched around
 * each pass. TrackSpacer places port candidates on node sides away from crossing edge ends, Run,
 * Bus and BusPort hold the data the steps share, and the static helpers snap coordinates and
 * compare them within an EPSILON of 0.0001.
 */
package com.velmetia.obf.router;

import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.ObjectCursor;
import com.velmetia.obf.graph.ObjectList;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;
import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutCleaner;
import com.velmetia.obf.layout.Layouter;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.layout.PortCandidate;
import com.velmetia.obf.layout.PortCandidateSet;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.NumberUtil;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Public configuration goes through the setters below into the settings object and the two
 * routers; setProperty covers the remaining switches.
 */
public class BusRouter2
        extends AbstractLayouter
{

    static final boolean debugEnabled = false;

    /**
     * Builds the settings object the constructor passes to the path router. AllowRigModification
     * and rigid modification start off here; routeSimpleEdges switches both on for its own pass
     * and off again afterwards.
     */
    protected RouterSettings createSettings()
    {
        RouterSettings settings = new RouterSettings();
        settings.setProperty("AllowRigModification", Boolean.FALSE);
        settings.setRouting((byte)3);
        settings.setFixedNodes(false);
        settings.setNodeDistance(10);
        settings.setRigidity(5);
        settings.setRigidModification(false);
        settings.setAligned(false);
        settings.setBendPenalty(1.0D);
        settings.setOrthogonal(false);
        settings.setOffset(0, 0);
        settings.setMinDistance(10);
        return settings;
    }

    /**
     * True only if every bus's fixed edges are axis-parallel and the inherited canLayoutCore check
     * passes. Buses are collected exactly as doLayout collects them, so the scope settings apply
     * here too.
     */
    public boolean canLayout(GraphLayoutBase graph2)
    {
        return canLayoutBuses(collectBuses(graph2)) && canLayoutCore(graph2);
    }

    // the fixed edges of every bus have to be orthogonal
    private boolean canLayoutBuses(Bus buses[])
    {
        // A path passes when each consecutive point pair shares x or y within EPSILON. A one-point
        // path, or a bus with no fixed edges, passes trivially, and the first diagonal segment
        // ends the whole check with false.
        int i = 0;
    
        for(int j = buses.length; i < j; i++)
        {
            Bus bus = buses[i];
            EdgeCursor cursor = bus.getFixedEdges();
    
            // bool is overwritten inside the loop and reset from the cursor at its end, so the
            // loop runs once per fixed edge.
            for(boolean bool = cursor.valid(); bool;)
            {
                Point pt[] = bus.getGraph().getPath(cursor.edge()).getPoints();
                bool = true;
    
                for(int k = 1; k < pt.length; k++)
                {
                    Point op1 = pt[k - 1];
                    Point op2 = pt[k];
                    bool = almostEqual(op1.x, op2.x);
                    if(!bool)
                        bool = almostEqual(op1.y, op2.y);
                    if(!bool)
                        return false;
                }
    
                cursor.next();
                bool = cursor.valid();
            }
    
        }
    
        return true;
    }

    /**
     * Throws before changing anything when the buses fail the orthogonality check. Buses are
     * handled in the order createBuses sorted them, larger buses first.
     */
    public void doLayout(GraphLayoutBase graph2)
    {
        checkGraph(graph2);
        Bus buses[] = collectBuses(graph2);
        if(!canLayoutBuses(buses))
            throw new IllegalArgumentException("Method canLayout() returned false. Please check the layout requirements.");
        ContourGroup contour = new ContourGroup(graph2);
        EdgeList regularEdges = new EdgeList();
        // The movable edges of all buses go into the contour first, so each bus is routed with the
        // other buses' movable edges already registered there.
        for(int k1 = 0; k1 < buses.length; k1++)
            regularEdges.addAll(buses[k1].getMovableEdges());

        contour.addEdges(regularEdges);
        // The list is reused: from here on it collects the single-edge buses whose edge is
        // movable, which routeSimpleEdges handles after all buses are done.
        regularEdges = new EdgeList();
        try
        {
            for(int l1 = 0; l1 < buses.length; l1++)
            {
                Bus currentBus = buses[l1];
                // A bus whose ports are all fixed needs no routing and is skipped. A one-edge bus
                // whose edge is fixed is also left alone, since neither branch below acts on it.
                if(currentBus.getMovablePorts().size() != 0)
                {
                    if(currentBus.getEdges().size() == 1)
                    {
                        if(currentBus.getMovableEdges().size() == 1)
                        {
                            regularEdges.add(currentBus.getEdges().edge());
                            continue;
                        }
                    } else
                    {
                        // spaceTracks stores a candidate set for every node of the bus before the
                        // bus is routed.
                        trackSpacer.spaceTracks(currentBus);
                        routeBus(currentBus, contour);
                    }
                }
            }

            routeSimpleEdges(graph2, regularEdges, contour);
        }
        finally
        {
            // Runs even when a routing step throws.
            contour.release();
        }
        // Post-processing runs only after the contour is released, and only when
        // postProcessEnabled is set.
        finishLayout(graph2);
        // scopeCount is reset at the end of every run.
        scopeCount = 0;
    }

    /**
     * Routes one bus with at least two edges. With fixed edges, tracks are derived from their
     * paths and backbones are routed along them; without any, backbones are searched from the bus
     * nodes alone. The track router then links the nodes to the backbones, PathAssigner turns
     * those links into ports and edge paths, and the helper backbone and track nodes are removed
     * from the graph again.
     */
    private void routeBus(Bus bus, ContourGroup contours)
    {
        GraphLayoutBase graph2 = bus.getGraph();
        boolean preAssign = bus.fixedEdges.size() > 0;
        List backbones[] = new List[0];
        if(preAssign)
        {
            backbones = computeBusTracks(bus);
            // When the fixed paths yield no track in either list, the bus is treated as fully
            // movable: resetMovable clears the fixed edges and frees their port locations, and
            // routing falls back to the search without pre-assignment.
            if(backbones[0].isEmpty() && backbones[1].isEmpty())
            {
                bus.resetMovable();
                preAssign = false;
                backbones = new List[0];
            }
        }
        List backbones2;
        // Collects every segment the assignment must keep: each snapped segment of the fixed paths
        // plus each routed backbone segment.
        Collection preAssignFixed = new ObjectList();
        if(preAssign)
        {
            backbones2 = backboneRouter.routeBackbones(graph2, backbones);
            EdgeCursor fixedEdges = bus.getFixedEdges();
            for(; fixedEdges.valid(); fixedEdges.next())
            {
                // snapPath rounds each point with snapToGrid and writes it back into the array it
                // is given.
                Point segments[] = snapPath(graph2.getPath(fixedEdges.edge()).getPoints());
                for(int i = 1; i < segments.length; i++)
                {
                    LineSegment seg = new LineSegment(segments[i - 1], segments[i]);
                    preAssignFixed.add(seg);
                }

            }

            for(Iterator it = backbones2.iterator(); it.hasNext();)
            {
                Backbone backbone = (Backbone)it.next();
                Line line = backbone.getSegment();
                Point pts[] = {
                        new Point(line.getX1(), line.getY1()), new Point(line.getX2(), line.getY2())
                };
                preAssignFixed.add(new LineSegment(pts[0], pts[1]));
            }

        } else
        {
            backbones2 = backboneRouter.findBackbones(graph2, bus.getNodes());
        }
        // Fixed edges enter the contour here, before the track router runs.
        contours.addEdges(bus.getFixedEdges());
        NodeList copyOfNodePaths;
        if(preAssign)
        {
            // With pre-assigned tracks the minimum count drops to 1 for this one call and is
            // restored right after, so the public path spacing value is unchanged once the call
            // returns.
            int minTrackCount = trackRouter.getMinCount();
            trackRouter.setMinCount(1);
            copyOfNodePaths = trackRouter.route(bus, backbones2);
            trackRouter.setMinCount(minTrackCount);
        } else
        {
            copyOfNodePaths = trackRouter.route(bus, backbones2);
        }
        EdgeList nodePaths2 = new EdgeList();
        // Each node returned by the track router contributes its outgoing edges; these are the
        // candidate paths handed to PathAssigner.
        for(NodeCursor nc = copyOfNodePaths.nodeCursor(); nc.valid(); nc.next())
        {
            for(Edge e = nc.node().firstOutEdge(); null != e; e = e.nextOutEdge())
                nodePaths2.add(e);
        }

        // The bus's own edges leave the contour before port assignment, which rewrites their
        // paths.
        contours.removeEdges(new EdgeList(bus.getEdges()));
        // assignPorts runs while the backbone and track nodes still exist, because nodePaths2
        // holds edges of those nodes; only afterwards are the nodes removed.
        EdgeList invalidEdges = PathAssigner.assignPorts(bus, nodePaths2, preAssignFixed);
        // The loop body is empty; its update part removes each backbone's helper node from the
        // graph.
        for(Iterator it = backbones2.iterator(); it.hasNext(); graph2.removeNode(((Backbone)it.next()).getNode()));
        for(NodeCursor nodes = copyOfNodePaths.nodeCursor(); nodes.valid(); nodes.next())
            graph2.removeNode(nodes.node());

        // Edges PathAssigner could not place are routed again by the path router. With
        // ReportAllErrors set, the exception comes after that reroute and names the last invalid
        // edge.
        if(!invalidEdges.isEmpty())
        {
            assignBusPorts(bus, invalidEdges);
            if(reportAllErrors)
                throw new IllegalStateException((new StringBuilder()).append("Invalid port for edge ").append(invalidEdges.last()).toString());
        }
    }

    /**
     * Routes the movable edges of one-edge buses in a single path router pass. The edges leave the
     * contour and are flagged true in a temporary edge map registered under the simple-routing
     * key, and the settings, which the path router was built around, switch to mode 2 with rigid
     * modification allowed. Afterwards the map is unregistered and disposed and the rigid flags go
     * off again; mode and edge key stay as set.
     */
    private void routeSimpleEdges(GraphLayoutBase graph2, EdgeList edges, ContourGroup contours)
    {
        contours.removeEdges(edges);
        EdgeMap spacingFactors = graph2.createEdgeMap();
        markMovable(spacingFactors, edges);
        settings.setRigidModification(true);
        settings.setProperty("AllowRigModification", Boolean.TRUE);
        settings.setMode((byte)2);
        settings.setEdgeKey("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
        graph2.setData("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY", spacingFactors);
        pathRouter.doLayout(graph2);
        graph2.removeData("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
        settings.setRigidModification(false);
        settings.setProperty("AllowRigModification", Boolean.FALSE);
        graph2.disposeEdgeMap(spacingFactors);
    }

    /**
     * Reroutes the given edges of a bus with the path router. A fresh contour holds the rest of
     * the bus's edges, the given edges are flagged in a temporary map under the simple-routing
     * key, and both are removed after the pass. Unlike routeSimpleEdges it leaves the rigid flags
     * as they are.
     */
    private void assignBusPorts(Bus bus, EdgeList edges)
    {
        GraphLayoutBase graph2 = bus.getGraph();
        EdgeMap spacingFactors = graph2.createEdgeMap();
        markMovable(spacingFactors, edges);
        ContourGroup contours = new ContourGroup(graph2);
        contours.addEdges(bus.getEdges());
        contours.removeEdges(edges);
        settings.setMode((byte)2);
        settings.setEdgeKey("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
        graph2.setData("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY", spacingFactors);
        pathRouter.doLayout(graph2);
        graph2.removeData("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
        contours.release();
        graph2.disposeEdgeMap(spacingFactors);
    }

    /**
     * Optional clean-up with a LayoutCleaner set to remove redundant parts; a contour prepared
     * over the graph is held for the duration and released afterwards.
     */
    private void finishLayout(GraphLayoutBase graph2)
    {
        if(!postProcessEnabled)
            return;
        ContourGroup contours = new ContourGroup(graph2);
        contours.prepare();
        LayoutCleaner cleaner = new LayoutCleaner();
        cleaner.setRemoveRedundant(true);
        cleaner.doLayout(graph2);
        contours.release();
    }

    RouterSettings getSettings()
    {
        return settings;
    }

    /**
     * SCOPE_ALL takes every edge of the graph; SCOPE_SELECTED takes the edge list built from the
     * graph's edges and the data under the scope key. Any other scope value throws
     * IllegalStateException. In both cases descriptors come from the data under edgeDescriptorKey.
     */
    private Bus[] collectBuses(GraphLayoutBase graph2)
    {
        if((byte)0 == scope)
            return createBuses(graph2, graph2.edgeCursor(), graph2.getData(edgeDescriptorKey));
        if((byte)1 == scope)
        {
            return createBuses(graph2, (new EdgeList(graph2.edgeCursor(), graph2.getData(getScopeKey()))).edgeCursor(), graph2.getData(edgeDescriptorKey));
        } else
        {
            throw new IllegalStateException((new StringBuilder()).append("Scope is not valid: ").append(scope).toString());
        }
    }

    /**
     * Derives track segments from the fixed edges. Each fixed path, rebuilt with a margin around
     * its end nodes and snapped, goes into a PathGrid, and finish() lets the grid split them into
     * runs. The result has two lists, from getSegments(true) and getSegments(false); each run
     * becomes a segment between the centers of its first and last grid node, lengthened by
     * tlMargin at both ends.
     */
    private List[] computeBusTracks(Bus bus)
    {
        PathAssigner.PathGrid pathGrid = new PathAssigner.PathGrid();
        // With EFB enabled the margin is half the bus spacing but at least 2.5, for example 5 for
        // a bus spacing of 10 and 2.5 for a spacing of 3; without EFB it is 0 and tracks are not
        // lengthened. pathMargin adds the node distance, giving 10 + 5 = 15 with the default node
        // distance and a bus spacing of 10.
        double tlMargin = efbEnabled ? Math.max(0.5D * getBusSpacing(), 2.5D) : 0.0D;
        double pathMargin = getNodeDistance() + tlMargin;
        GraphLayoutBase graph2 = bus.getGraph();
        EdgeCursor c = bus.getFixedEdges();
        // The do-while with a break on an invalid cursor is a plain loop over the fixed edges.
        do
        {
            if(!c.valid())
                break;
            Edge edge = c.edge();
            pathGrid.addPath(snapPath(OrthogonalRouter.buildPathWithMargin(graph2.getEdgePath(edge), graph2.nodeBox(edge.source()), graph2.nodeBox(edge.target()), pathMargin).getPoints()));
            c.next();
        } while(true);
        pathGrid.finish();
        boolean ts[] = {
                true, false
        };
        List result[] = new List[ts.length];
        
        for(int i = 0; i < ts.length; i++)
        {
            List segments = pathGrid.getSegments(ts[i]);
            result[i] = new ArrayList(segments.size());
            for(Iterator it = segments.iterator(); it.hasNext();)
            {
                Run run = (Run)it.next();
                Point p = pathGrid.grid().getCenter(run.getFirst());
                Point p2 = pathGrid.grid().getCenter(run.getLast());
                result[i].add(extendSegment(p, p2, tlMargin));
            }

        }

        return result;
    }

    public void setMinDistance(int minDistance)
    {
        settings.setMinDistance(minDistance);
    }

    public int getGridSpacing()
    {
        return settings.getGridSpacing();
    }

    public void setOrthogonal(boolean orthogonal)
    {
        settings.setOrthogonal(orthogonal);
    }

    public boolean isGridRouting()
    {
        return settings.isGridRouting();
    }

    public void setNodeDistance(int nodeDistance)
    {
        settings.setNodeDistance(nodeDistance);
    }

    public int getNodeDistance()
    {
        return settings.getNodeDistance();
    }

    public void setRigidity(int f)
    {
        settings.setRigidity(f);
    }

    public int getBusSpacing()
    {
        return settings.getBusSpacing();
    }

    public void setBendPenalty(double penalty)
    {
        settings.setBendPenalty(penalty);
    }

    public double getBendPenalty()
    {
        return settings.getBendPenalty();
    }

    public void setAligned(boolean aligned)
    {
        settings.setAligned(aligned);
    }

    public boolean isAligned()
    {
        return settings.isAligned();
    }

    /**
     * Read from and written to the backbone router's minimum count.
     */
    public int getTrackSpacing()
    {
        return backboneRouter.getMinCount();
    }

    public void setTrackSpacing(int distance)
    {
        backboneRouter.setMinCount(distance);
    }

    public double getSpacing()
    {
        return backboneRouter.getSpacing();
    }

    /**
     * The track router's penalty follows the backbone spacing, as in the constructor, so the two
     * stay equal after each call.
     */
    public void setSpacing(double spacing)
    {
        backboneRouter.setSpacing(spacing);
        trackRouter.setPenalty(backboneRouter.getSpacing());
    }

    /**
     * The track router's minimum count, which routeBus lowers to 1 for the duration of one call on
     * pre-assigned buses.
     */
    public int getPathSpacing()
    {
        return trackRouter.getMinCount();
    }

    public void setPathSpacing(int distance)
    {
        trackRouter.setMinCount(distance);
    }

    public boolean isPostProcessEnabled()
    {
        return postProcessEnabled;
    }

    public void setPostProcessEnabled(boolean enabled)
    {
        postProcessEnabled = enabled;
    }

    public Object getScopeKey()
    {
        return scopeKey;
    }

    /**
     * A null key is rejected with IllegalArgumentException; the default is edgeSubsetKey.
     */
    public void setScopeKey(Object scopeKey)
    {
        if(scopeKey == null)
        {
            throw new IllegalArgumentException("null");
        } else
        {
            this.scopeKey = scopeKey;
            return;
        }
    }

    public byte getScope()
    {
        return scope;
    }

    /**
     * No check here; an invalid scope only shows up in collectBuses, when canLayout or doLayout
     * runs.
     */
    public void setScope(byte scope)
    {
        this.scope = scope;
    }

    /**
     * Five names are known: CenterPC, EFB and ReportAllErrors take a Boolean, MinTLCount and
     * TLMultiplicity an Integer. Returns true only when the name is known and the value has the
     * right type; any other call returns false and changes nothing.
     */
    public boolean setProperty(String name, Object value)
    {
        if("CenterPC".equals(name))
        {
            if(!(value instanceof Boolean))
                return false;
            trackSpacer.centerPc = ((Boolean)value).booleanValue();
            return true;
        }
        if("EFB".equals(name))
        {
            if(!(value instanceof Boolean))
                return false;
            efbEnabled = ((Boolean)value).booleanValue();
            return true;
        }
        if("MinTLCount".equals(name))
        {
            if(!(value instanceof Integer))
                return false;
            trackSpacer.minTlCount = ((Integer)value).intValue();
            return true;
        }
        if("ReportAllErrors".equals(name))
        {
            if(!(value instanceof Boolean))
                return false;
            reportAllErrors = ((Boolean)value).booleanValue();
            return true;
        }
        if("TLMultiplicity".equals(name) && value instanceof Integer)
        {
            trackSpacer.tlMultiplicity = ((Integer)value).intValue();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Groups edges by their descriptor's bus key, compared through HashMap's equals and hashCode.
     * An edge without a descriptor, or any edge when no descriptor data exists, gets a new
     * EdgeDescriptor built around a fresh Object. The cursor is rewound first, so a partly
     * consumed cursor still yields all its edges, and Bus.compareTo puts buses with more nodes
     * first.
     */
    static Bus[] createBuses(GraphLayoutBase graph2, EdgeCursor edges, DataProvider descriptors)
    {
        Map busMap = new HashMap();
        for(edges.rewind(); edges.valid(); edges.next())
        {
            Edge e = edges.edge();
            EdgeDescriptor currentEdgeDescr = descriptors != null ? descriptors.get(e) != null ? (EdgeDescriptor)descriptors.get(e) : new EdgeDescriptor(new Object()) : new EdgeDescriptor(new Object());
            Bus currentBus;
            if(busMap.containsKey(currentEdgeDescr.getBusKey()))
            {
                currentBus = (Bus)busMap.get(currentEdgeDescr.getBusKey());
            } else
            {
                currentBus = new Bus(graph2, currentEdgeDescr.getBusKey());
                busMap.put(currentEdgeDescr.getBusKey(), currentBus);
            }
            currentBus.addEdge(e, currentEdgeDescr);
        }

        List buses = new ArrayList(busMap.values());
        Collections.sort(buses);
        return (Bus[])buses.toArray(new Bus[buses.size()]);
    }

    /**
     * 0 when no debug data is registered, otherwise its LEVEL entry.
     */
    static int getDebugLevel(Graph graph)
    {
        if(graph.getData(debugInfoKey) == null)
            return 0;
        else
            return graph.getData(debugInfoKey).getInt("LEVEL");
    }

    /**
     * Creates and registers the debug map on first use. Each call replaces the BACKBONES entry
     * with a new empty list, so lines recorded earlier are dropped.
     */
    private static DataMap getDebugInfo(Graph graph)
    {
        DataMap debugInfo = (DataMap)graph.getData(debugInfoKey);
        if(debugInfo == null)
        {
            debugInfo = ArrayWrappers.newDataMap();
            graph.setData(debugInfoKey, debugInfo);
        }
        debugInfo.set("BACKBONES", new LinkedList());
        return debugInfo;
    }

    /**
     * Adds one new node per recorded backbone line, a strip 5 units thick centered on the line: a
     * line whose box is under 5 wide is treated as vertical, any other as horizontal. Each node
     * gets the debug value stored for its line. Needs the BACKBONES list that getDebugInfo
     * creates.
     */
    private static void drawBackbones(GraphLayoutBase graph2)
    {
        DataMap debugInfo = (DataMap)graph2.getData(debugInfoKey);
        for(Iterator lines = ((Collection)debugInfo.get("BACKBONES")).iterator(); lines.hasNext();)
        {
            Line line = (Line)lines.next();
            Node node = graph2.createNode();
            Rectangle box = line.bounds();
            if(box.getWidth() < 5D)
            {
                graph2.setSize(node, 5D, box.getHeight());
                graph2.setLocation(node, box.getX() - 2.5D, box.getY());
            } else
            {
                graph2.setSize(node, box.getWidth(), 5D);
                graph2.setLocation(node, box.getX(), box.getY() - 2.5D);
            }
            debugInfo.set(node, debugInfo.get(line));
        }

    }

    /**
     * Appends each backbone's segment to the BACKBONES list and copies the debug value stored for
     * the backbone's node onto the segment, which is where drawBackbones later looks it up.
     */
    private static void recordBackbones(Graph graph, List backbones)
    {
        DataMap debugInfo = (DataMap)graph.getData(debugInfoKey);
        Collection lines = (Collection)debugInfo.get("BACKBONES");
        for(Iterator it = backbones.iterator(); it.hasNext();)
        {
            Backbone backbone = (Backbone)it.next();
            lines.add(backbone.getSegment());
            debugInfo.set(backbone.getSegment(), debugInfo.get(backbone.getNode()));
        }

    }

    /**
     * A null array adds nothing.
     */
    static void addAllInto(Collection target, Collection sources[])
    {
        if(sources != null)
        {
            for(int i = 0; i < sources.length; i++)
                target.addAll(sources[i]);

        }
    }

    /**
     * Only sets entries to true and never clears earlier ones, which is why callers pass a freshly
     * created map.
     */
    static void markMovable(DataMap cellMap, ObjectList cells)
    {
        for(ObjectCursor cursor = cells.cursor(); cursor.valid(); cursor.next())
        {
            cellMap.setBool(cursor.current(), true);
        }

    }

    /**
     * Returns a new array and leaves the input unchanged; the Point objects themselves are shared.
     */
    static Point[] reversePath(Point points[])
    {
        Point result[] = new Point[points.length];
    
        for(int i = 0; i < points.length; i++)
            result[points.length - 1 - i] = points[i];
    
        return result;
    }

    /**
     * Same test as canLayoutBuses, but over every edge of the graph: false at the first segment
     * that is neither vertical nor horizontal within EPSILON.
     */
    static boolean canLayoutAll(GraphLayoutBase graph2)
    {
        boolean bool = true;
        EdgeCursor c = graph2.edgeCursor();
    
        for(bool = c.valid(); bool;)
        {
            Point pt[] = graph2.getPath(c.edge()).getPoints();
            bool = true;
            for(int i = 1; i < pt.length; i++)
            {
                Point op1 = pt[i - 1];
                Point op2 = pt[i];
                bool = almostEqual(op1.x, op2.x);
                if(!bool)
                    bool = almostEqual(op1.y, op2.y);
                if(!bool)
                    return false;
            }
    
            c.next();
            bool = c.valid();
        }
    
       return true;
    }

    /**
     * Strict comparison against EPSILON: 1.00005 and 1.0 count as equal, 1.0002 and 1.0 do not.
     */
    static boolean almostEqual(double d1, double d2)
    {
        return Math.abs(d1 - d2) < EPSILON;
    }

    /**
     * Double.compareTo orders NaN above every value and -0.0 below 0.0, unlike the < and ==
     * operators.
     */
    static int compareDouble(double x, double y)
    {
        return (new Double(x)).compareTo(new Double(y));
    }

    /**
     * floorToGrid, ceilToGrid and roundToGrid pass 1 as GridUtil's second argument, snapToGrid
     * passes 3.
     */
    static double floorToGrid(double value)
    {
        return GridUtil.floor(value, 1);
    }

    static double ceilToGrid(double value)
    {
        return GridUtil.ceil(value, 1);
    }

    static double roundToGrid(double value)
    {
        return GridUtil.round(value, 1);
    }

    /**
     * Used for every stored coordinate in this class (port locations, snapped paths and segments),
     * so points that were snapped the same way compare equal.
     */
    static double snapToGrid(double value)
    {
        return GridUtil.round(value, 3);
    }

    static Point snapPoint(Point p)
    {
        return new Point(snapToGrid(p.x), snapToGrid(p.y));
    }

    static Size2 snapRect(Size2 rect)
    {
        return new Size2(snapToGrid(rect.getWidth()), snapToGrid(rect.getHeight()));
    }

    /**
     * Rewrites the array in place and returns that same array; null passes through.
     */
    static Point[] snapPath(Point path[])
    {
        if(path == null)
            return null;
        for(int i = 0; i < path.length; i++)
            path[i] = snapPoint(path[i]);
    
        return path;
    }

    static Line snapSegment(Line seg)
    {
        return new Line(snapToGrid(seg.getX1()), snapToGrid(seg.getY1()), snapToGrid(seg.getX2()), snapToGrid(seg.getY2()));
    }

    // first or last segment of a path, or null if it is not orthogonal
    static Line endSegment(Point nodePath[], boolean start)
    {
        // Needs at least two points. p1 is the end point and p2 its neighbour, so the returned
        // line always starts at the node end. A segment where both x and y differ gives null, and
        // the comparison is exact, not within EPSILON.
        Point p1;
        Point p2;
        if(start)
        {
            p1 = new Point(nodePath[0].getX(), nodePath[0].getY());
            p2 = new Point(nodePath[1].getX(), nodePath[1].getY());
        } else
        {
            p1 = new Point(nodePath[nodePath.length - 1].getX(), nodePath[nodePath.length - 1].getY());
            p2 = new Point(nodePath[nodePath.length - 2].getX(), nodePath[nodePath.length - 2].getY());
        }
        return p1.getX() != p2.getX() && p1.getY() != p2.getY() ? null : new Line(p1, p2);
    }

    /**
     * The margin widens both axes: the horizontal segment (0,0)-(10,0) with margin 2 gives a 14 by
     * 4 rectangle at (-2,-2).
     */
    static Rectangle2D segmentBounds(Line seg, double xMargin)
    {
        return new Rectangle2D.Double(Math.min(seg.getX1(), seg.getX2()) - xMargin, Math.min(seg.getY1(), seg.getY2()) - xMargin, Math.abs(seg.getX2() - seg.getX1()) + 2D * xMargin, Math.abs(seg.getY2() - seg.getY1()) + 2D * xMargin);
    }

    /**
     * Grows the rectangle by har on all four sides.
     */
    static Rectangle2D expandRect(double x, double y, double w, double h, double har)
    {
        return new Rectangle2D.Double(x - har, y - har, w + 2D * har, h + 2D * har);
    }

    /**
     * A segment with equal y (within EPSILON) is treated as horizontal, any other as vertical at
     * p1's x. Example: (30,5)-(10,5) with margin 2.5 gives (7.5,5)-(32.5,5), so the result always
     * runs from the smaller to the larger coordinate. A zero margin returns the points in their
     * given order.
     */
    static LineSegment extendSegment(Point p1, Point p2, double xMargin)
    {
        if(almostEqual(xMargin, 0.0D))
            return new LineSegment(p1, p2);
        if(almostEqual(p1.getY(), p2.getY()))
        {
            double minX = Math.min(p1.getX(), p2.getX());
            double maxX = Math.max(p1.getX(), p2.getX());
            return new LineSegment(new Point(minX - xMargin, p1.getY()), new Point(maxX + xMargin, p1.getY()));
        } else
        {
            double minY = Math.min(p1.getY(), p2.getY());
            double maxY = Math.max(p1.getY(), p2.getY());
            return new LineSegment(new Point(p1.getX(), minY - xMargin), new Point(p1.getX(), maxY + xMargin));
        }
    }

    /**
     * Solves for the parameter dt1 along seg1 where the two lines meet. Parallel or collinear
     * segments give dn == 0 and null, even when they overlap, and with include false a hit at
     * either end of seg1 is dropped. Example: seg1 (0,0)-(10,0) and seg2 (4,-5)-(4,5) give dn =
     * -100 and dt1 = (0*(-5) + 10*(0-4)) / -100 = 0.4, so the point is (4,0).
     */
    static Point2D intersection(Line seg1, Line seg2, boolean include)
    {
        if(!seg1.intersects(seg2))
            return null;
        double d1x = seg1.getX2() - seg1.getX1();
        double d1y = seg1.getY2() - seg1.getY1();
        double d2x = seg2.getX2() - seg2.getX1();
        double d2y = seg2.getY2() - seg2.getY1();
    
        double dn = d2x * d1y - d2y * d1x;
        if(dn == 0.0D)
            return null;
        double dt1 = (d2x * (seg2.getY1() - seg1.getY1()) + d2y * (seg1.getX1() - seg2.getX1())) / dn;
        if(!include && (almostEqual(dt1, 0.0D) || almostEqual(dt1, 1.0D)))
            return null;
        else
            return new Point2D.Double(seg1.getX1() + dt1 * d1x, seg1.getY1() + dt1 * d1y);
    }

    /**
     * Returns the coordinates along s where perpendicular axis-parallel lines of tl cross it: x
     * values for a horizontal s, y values for a vertical one. A diagonal s gives an empty array. A
     * line that merely ends on s still counts, since it is passed to intersection as seg1 with
     * include true.
     */
    static double[] crossingPositions(Line s, Collection tl)
    {
        boolean hor = s.getY1() == s.getY2();
        boolean ver = s.getX1() == s.getX2();
        if(!hor && !ver)
            return new double[0];
        ArrayList crossings = new ArrayList();
        Iterator it = tl.iterator();
        do
        {
            if(!it.hasNext())
                break;
            Line other = (Line)it.next();
            boolean otherHor = other.getY1() == other.getY2();
            boolean otherVer = other.getX1() == other.getX2();
            // Only orthogonal segments perpendicular to s count as crossings. Parallel and
            // diagonal ones are skipped. Results are sorted in ascending order before returning.
            if((otherHor || otherVer) && (!hor || !otherHor) && (!ver || !otherVer))
            {
                Point2D xPoint = intersection(other, s, true);
                if(xPoint != null)
                    crossings.add(new Double(coordinate(xPoint, hor)));
            }
        } while(true);
        Collections.sort(crossings);
        return toDoubleArray(crossings);
    }

    /**
     * Sides come in the order ul-ur, ur-lr, ll-lr, ul-ll, each running from the smaller to the
     * larger coordinate; createCandidates pairs index i with sideDirections[i].
     */
    static Line[] boxSides(NodeBox box)
    {
        Point ul = new Point(box.getX(), box.getY());
        Point ur = new Point(box.getX() + box.getWidth(), box.getY());
        Point lr = new Point(box.getX() + box.getWidth(), box.getY() + box.getHeight());
        Point ll = new Point(box.getX(), box.getY() + box.getHeight());
        Line sides[] = {
                new Line(ul, ur), new Line(ur, lr), new Line(ll, lr), new Line(ul, ll)
        };
        return sides;
    }

    /**
     * Returns to unchanged when the two points are at most length apart.
     */
    static Point shortenPoint(Point from, Point to, double length)
    {
        Vec delta = new Vec(from, to);
        if(delta.getLength() <= length)
        {
            return to;
        } else
        {
            delta.scale((delta.getLength() - length) / delta.getLength());
            return Vec.add(to, delta);
        }
    }

    /**
     * Snaps to the nearest grid line origin + k * step; snapToStepOpt rounds up or down instead.
     */
    static double snapToStep(double d, int origin, int step)
    {
        return snapToStepCore(d, origin, step, null);
    }

    static double snapToStepOpt(double d, int origin, int step, boolean up)
    {
        return snapToStepCore(d, origin, step, up ? Boolean.TRUE : Boolean.FALSE);
    }

    // up == null snaps to the nearest step, otherwise down or up
    private static double snapToStepCore(double d, int origin, int step, Boolean up)
    {
        // floor is the grid line at or below d, rounded to an integer. With origin 0 and step 10,
        // d = 23 gives floor 20, kept as nearest since 3 < 5, or 30 when rounding up; d = 27
        // becomes 30 as nearest. A d within EPSILON of its line returns that line in all three
        // modes.
        double ro = origin;
        double rs = step;
        double floor = Math.floor(0.5D + Math.floor((d - ro) / rs) * rs + ro);
        if(almostEqual(d, floor))
            return floor;
        if(up != null)
            return up.booleanValue() ? floor + rs : floor;
        return Math.abs(d - floor) < 0.5D * rs ? floor : floor + rs;
    }

    /**
     * Snaps to the nearest line, then moves one step back inside if it left [min, max]; NaN means
     * no grid line fits. Example with step 10: d = 15 in 12..18 snaps to 20 (5 is not below 5),
     * drops to 10, which is below 12, so NaN.
     */
    static double snapToStepRange(double d, int origin, int step, double min, double max)
    {
        double floor = snapToStep(d, origin, step);
        if(floor < min)
            floor += step;
        if(floor > max)
            floor -= step;
        if(floor < min)
            return Double.NaN;
        else
            return floor;
    }

    /**
     * true picks x; crossingPositions passes the segment's horizontality, so a horizontal segment
     * yields x values.
     */
    static double coordinate(Point2D p, boolean x)
    {
        return x ? p.getX() : p.getY();
    }

    static double coordinateOf(Point p, boolean x)
    {
        return x ? p.getX() : p.getY();
    }

    /**
     * Expects Double elements only.
     */
    static double[] toDoubleArray(Collection values)
    {
        double result[] = new double[values.size()];
        int i = 0;
        for(Iterator it = values.iterator(); it.hasNext();)
        {
            double d = ((Double)it.next()).doubleValue();
            result[i++] = d;
        }

        return result;
    }
    /**
     * Built in the constructor around the settings object; the track router is built on it as
     * well.
     */
    private final Layouter pathRouter;
    private boolean postProcessEnabled;
    private byte scope;
    private Object scopeKey;
    /**
     * Reset to 0 at the end of each doLayout.
     */
    private int scopeCount = 0;
    /**
     * EFB: when set, computeBusTracks adds a margin around fixed paths and lengthens each track by
     * it.
     */
    private boolean efbEnabled;
    /**
     * ReportAllErrors: when set, routeBus throws after rerouting the edges PathAssigner could not
     * place.
     */
    private boolean reportAllErrors;
    public static final byte SCOPE_ALL = 0;
    public static final byte SCOPE_SELECTED = 1;
    public static final Object edgeDescriptorKey = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";
    public static final Object edgeSubsetKey = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";
    private static final String simpleRoutingEdgeKey = "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";
    /**
     * Direction bits per node side, in the order boxSides returns the sides; createCandidates
     * tests them against a node's allowed mask, which is 255 when no candidates are given.
     */
    private static final int sideDirections[] = {
            1, 4, 2, 8
    };
    private final BackboneRouter backboneRouter;
    private final RouterSettings settings;
    private final TrackRouter trackRouter;
    final TrackSpacer trackSpacer;
    static final String debugInfoKey = "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";
    static final int MIN_LEVEL = 1;
    static final int MAX_LEVEL = 3;
    /**
     * 0.1 to the fourth power, so 0.0001, as used by almostEqual.
     */
    static final double EPSILON = Math.pow(0.1D, 4D);

    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    static int[] getSideDirections()
    {
        return sideDirections;
    }

    /**
     * The order of steps matters: settings must exist before the path router is built around them,
     * the path router before the track router, and the backbone spacing before it is copied into
     * the track router's penalty. Defaults are backbone spacing 100 with min count 2, and track
     * spacing 150 with min count 3 and penalty 100.
     */
    public BusRouter2()
    {
        postProcessEnabled = true;
        scope = 0;
        scopeKey = edgeSubsetKey;
        settings = createSettings();
        pathRouter = new PathRouter(new GridGraph(new SettingsAdapter(settings)));
        backboneRouter = new BackboneRouter(this);
        backboneRouter.setSpacing(100D);
        backboneRouter.setMinCount(2);
        backboneRouter.setOrthogonal(false);
        trackRouter = new TrackRouter(pathRouter);
        trackRouter.setSpacing(150D);
        trackRouter.setMinCount(3);
        trackRouter.setPenalty(backboneRouter.getSpacing());
        trackSpacer = new TrackSpacer();
        efbEnabled = true;
        reportAllErrors = false;
    }

    // creates the port candidates of the bus nodes
    class TrackSpacer
    {
        /**
         * centerPc starts positions at the middle of a gap and spreads them outward; minTlCount
         * caps positions per side; tlMultiplicity multiplies a node's port count to get the wanted
         * number per side. All three are set through setProperty.
         */
        private boolean centerPc;
        private int minTlCount;
        private int tlMultiplicity;

        TrackSpacer()
        {
            centerPc = true;
            minTlCount = 20;
            tlMultiplicity = 3;
        }

        /**
         * Builds a PortCandidateSet for each bus node and stores it on the bus. Given candidates
         * are copied as they are when fixed or when the node has at most one bus port; otherwise
         * only their direction bits are kept and new candidates are generated on those sides. A
         * node without given candidates allows all sides. Example: 2 ports with multiplicity 3 ask
         * for 6 positions per allowed side.
         */
        void spaceTracks(Bus bus)
        {
            DataProvider candidateData = bus.getGraph().getData(PortCandidateSet.NODE_DP_KEY);
            NodeCursor nodes = bus.getNodes();
            while(nodes.valid())
            {
                Node node = nodes.node();
                int portCount = bus.getPorts(nodes.node()).size();
                int directions = 0;
                PortCandidateSet candidates = new PortCandidateSet();
                if(candidateData != null && candidateData.get(node) != null)
                {
                    for(Iterator it = ((PortCandidateSet)candidateData.get(node)).entries(); it.hasNext();)
                    {
                        PortCandidate candidate = ((PortCandidateSet.Entry)it.next()).getCandidate();
                        if(candidate.isFixed() || portCount <= 1)
                            candidates.add(candidate, 1);
                        else
                            directions |= candidate.getDirection();
                    }
                } else
                {
                    directions = 255;
                }
                if(portCount > 1)
                    createCandidates(bus.getGraph(), node, portCount * tlMultiplicity, directions, candidates);
                bus.setCandidates(node, candidates);
                nodes.next();
            }
        }

        /**
         * Collects the orthogonal end segments of the node's edges (first segment of out-edges,
         * last of in-edges) and places positions on each allowed side so that they keep a bus
         * spacing from where these segments cross it. Candidates are stored relative to the node
         * center.
         */
        void createCandidates(GraphLayoutBase graph, Node node, int count, int directions, PortCandidateSet candidates)
        {
            List segments = new ArrayList();
            for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
            {
                Line segment = endSegment(graph.getPath(edge).getPoints(), true);
                if(segment != null)
                    segments.add(snapSegment(segment));
            }
            for(Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge())
            {
                Line segment = endSegment(graph.getPath(edge).getPoints(), false);
                if(segment != null)
                    segments.add(snapSegment(segment));
            }
            NodeBox box = graph.nodeBox(node);
            Point center = graph.getCenter(node);
            Line sides[] = boxSides(box);
            for(int i = 0; i < sides.length; i++)
            {
                if((getSideDirections()[i] & directions) != 0)
                {
                    Line side = snapSegment(sides[i]);
                    boolean horizontal = side.getY1() == side.getY2();
                    // offset is the side's distance from the center across the side; positions run
                    // along it.
                    double offset = coordinateOf(side.getStart(), !horizontal) - coordinateOf(center, !horizontal);
                    double min = snapToGrid(coordinateOf(side.getStart(), horizontal));
                    double max = snapToGrid(coordinateOf(side.getEnd(), horizontal));
                    // Cost grows linearly from 0.2 at the center: on a side 100 long centered on
                    // the node, a position 50 from the center costs 0.2 / 100 * 50 + 0.2 = 0.3.
                    double costFactor = 0.2D / (max - min);
                    Iterator it = distributePositions(count, crossingPositions(side, segments), min, max, horizontal).iterator();
                    while(it.hasNext())
                    {
                        double position = ((Double)it.next()).doubleValue() - coordinateOf(center, horizontal);
                        double cost = costFactor * Math.abs(position) + 0.2D;
                        if(horizontal)
                            candidates.add(PortCandidate.create(position, offset, getSideDirections()[i], cost), 1);
                        else
                            candidates.add(PortCandidate.create(offset, position, getSideDirections()[i], cost), 1);
                    }
                }
            }
        }

        // spreads the positions over the gaps between the crossings
        private ArrayList distributePositions(int count, double crossings[], double min, double max, boolean horizontal)
        {
            // Each gap gets a share of the wanted count in proportion to its slot count, rounded
            // up and made odd when centerPc is set, and the last gap takes what is left. Example
            // with min 0, max 100, one crossing at 50, bus spacing 10 and slots [5, 5]: count 6
            // gives remaining 6, the gap 0..40 asks for ceil(6 * 5 / 10) = 3, and the tail 60..100
            // gets the remaining 3.
            int slots[] = countPositionsPerGap(crossings, min, max, horizontal);
            int totalSlots = 0;
            for(int i = 0; i < slots.length; i++)
                totalSlots += slots[i];
            // Never more than the gaps hold, minTlCount, or the requested count.
            int remaining = Math.min(totalSlots, Math.min(minTlCount, count));
            ArrayList list = new ArrayList(remaining);
            double start = min;
            for(int i = 0; i < crossings.length; i++)
            {
                if(totalSlots <= 0)
                    break;
                double crossing = crossings[i];
                int gapCount = (int)Math.ceil((double)(remaining * slots[i]) / totalSlots);
                // Each gap stops a bus spacing short of its crossing, and the next one starts a
                // bus spacing after it.
                Collection positions = computePositions(centerPc && (gapCount & 1) == 0 ? gapCount + 1 : gapCount, start, crossing - getBusSpacing(), horizontal);
                list.addAll(positions);
                // Subtracts what was actually placed, which may differ from gapCount; a remainder
                // of zero or less makes the final call place nothing.
                remaining -= positions.size();
                totalSlots -= slots[i];
                start = crossing + getBusSpacing();
            }
            list.addAll(computePositions(remaining, start, max, horizontal));
            return list;
        }

        /**
         * Returns up to count positions in [min, max], and none when max < min or count <= 0. On
         * the grid, steps are multiples of the grid spacing of at least the bus spacing; off the
         * grid, positions are rounded and at least a bus spacing apart.
         */
        ArrayList computePositions(int count, double min, double max, boolean horizontal)
        {
            if(!(max < min) && count > 0)
            {
                ArrayList list = new ArrayList(count);
                if(isGridRouting())
                {
                    int origin = (int)(horizontal ? settings.getGridOrigin().getX() : settings.getGridOrigin().getY());
                    double range[] = gridRange(min, max, horizontal);
                    double step = range[0];
                    double low = range[1];
                    double high = range[2];
                    if(high < low)
                        return list;
                    // slots is how many positions fit in the range; the distance below spreads
                    // count positions over them.
                    int slots = countPositions(min, max, horizontal);
                    if(centerPc)
                    {
                        double middle = snapToStepRange(0.5D * (min + max), origin, getGridSpacing(), low, high);
                        if(Double.isNaN(middle))
                            return list;
                        list.add(new Double(middle));
                        // Example: 9 slots and count 3 give step * max(1, floor(4 / 1)) = 4 steps,
                        // so middle, middle - 4 steps and middle + 4 steps.
                        double distance = count == 1 ? step
                                : step * Math.max(1.0D, Math.floor(Math.floor(0.5D * (slots - 1)) / Math.ceil(0.5D * (count - 1))));
                        int i = 1;
                        while(true)
                        {
                            if(list.size() >= count)
                                return list;
                            double lower = middle - distance * i;
                            if(min <= lower)
                                list.add(new Double(Math.floor(lower + 0.5D)));
                            double upper = middle + distance * i;
                            if(upper <= max && list.size() < count)
                                list.add(new Double(Math.floor(upper + 0.5D)));
                            // Stops once both directions have left [min, max], even with fewer
                            // than count positions.
                            if(lower < min && max < upper)
                                return list;
                            i++;
                        }
                    }
                    // Example: 7 slots and count 3 give step * floor(6 / 2) = 3 steps, so low, low
                    // + 3 steps and low + 6 steps.
                    double distance = count == 1 ? step : step * Math.max(1.0D, Math.floor((double)(slots - 1) / (count - 1)));
                    for(double position = low; list.size() < count && position <= high; position += distance)
                        list.add(new Double(Math.floor(position + 0.5D)));
                    return list;
                }
                double start = ceilToGrid(min);
                double end = floorToGrid(max);
                if(centerPc)
                {
                    // Example: 0..100, count 3, bus spacing 10: distance max(33, 10) = 33 and half
                    // 50, giving 50, 83 and 17.
                    double middle = 0.5D * (start + end);
                    list.add(new Double(roundToGrid(middle)));
                    double distance = Math.max(Math.floor((end - start) / count), getBusSpacing());
                    double half = 0.5D * (end - start);
                    for(double offset = distance; list.size() < count && offset <= half; offset += distance)
                    {
                        list.add(new Double(roundToGrid(middle + offset)));
                        if(list.size() < count)
                            list.add(new Double(roundToGrid(middle - offset)));
                    }
                    return list;
                }
                double distance = count == 1 ? getBusSpacing() : Math.max(Math.floor((end - start) / (count - 1)), getBusSpacing());
                // Starts half the leftover length in from start, which centers the row. Example:
                // 0..100, count 4: distance 33, leftover 1, positions from 0.5 before rounding.
                // This loop is bounded by end and by count.
                for(double position = start + 0.5D * roundToGrid((end - start) % distance); list.size() < count && position <= end; position += distance)
                    list.add(new Double(roundToGrid(position)));
                return list;
            }
            return new ArrayList(1);
        }

        /**
         * Returns crossings.length + 1 counts: the gap before the first crossing, those between
         * crossings, and the tail up to max. A bus spacing below 1 is raised to 1 for the gap
         * borders.
         */
        int[] countPositionsPerGap(double crossings[], double min, double max, boolean horizontal)
        {
            double spacing = Math.max(getBusSpacing(), 1.0D);
            int slots[] = new int[crossings.length + 1];
            double start = min;
            for(int i = 0; i < crossings.length; i++)
            {
                double crossing = crossings[i];
                slots[i] += countPositions(start, crossing - spacing, horizontal);
                start = crossing + spacing;
            }
            slots[slots.length - 1] += countPositions(start, max, horizontal);
            return slots;
        }

        /**
         * Counts the positions computePositions can use in [min, max], 0 for an empty range. Off
         * the grid with bus spacing 15 on 0..100, centered gives 1 + 2 * floor(50 / 15) = 7 and
         * uncentered 1 + floor(100 / 15) = 7.
         */
        int countPositions(double min, double max, boolean horizontal)
        {
            if(max < min)
                return 0;
            if(isGridRouting())
            {
                double range[] = gridRange(min, max, horizontal);
                double step = range[0];
                double low = range[1];
                double high = range[2];
                if(high < low)
                    return 0;
                if(centerPc)
                {
                    double middle = snapToStepRange(0.5D * (min + max), (int)(horizontal ? settings.getGridOrigin().getX() : settings.getGridOrigin().getY()), getGridSpacing(),
                            low, high);
                    if(Double.isNaN(middle))
                        return 0;
                    // The middle plus the full steps that fit toward each end.
                    return 1 + (int)Math.floor((high - middle) / step) + (int)Math.floor((middle - low) / step);
                }
                return 1 + (int)Math.floor((high - low) / step);
            }
            if(centerPc)
                return 1 + 2 * (int)Math.floor(0.5D * (max - min) / getBusSpacing());
            return 1 + (int)Math.floor((max - min) / getBusSpacing());
        }

        // step, first and last grid position within [min, max]
        private double[] gridRange(double min, double max, boolean horizontal)
        {
            // The step is the bus spacing rounded up to a multiple of the grid spacing, at least
            // 1: bus spacing 15 and grid 10 give 20. min rounds up and max rounds down to grid
            // lines, so high < low when no grid line fits.
            int origin = (int)(horizontal ? settings.getGridOrigin().getX() : settings.getGridOrigin().getY());
            double range[] = new double[3];
            range[0] = Math.max(1.0D, Math.ceil((double)getBusSpacing() / getGridSpacing()) * getGridSpacing());
            range[1] = snapToStepOpt(min, origin, getGridSpacing(), true);
            range[2] = snapToStepOpt(max, origin, getGridSpacing(), false);
            return range;
        }
    }

    // straight chain of edges between node centers
    static class Run
    {
        private final Node first;
        private final Node last;
        private final double length;
        private final EdgeList edges;

        /**
         * Follows edges from start to neighbours whose center is on the same row with greater x
         * (horizontal) or the same column with greater y. Each step strictly increases x or y, so
         * the walk cannot revisit a node and always ends. Without such an edge the result is the
         * empty Run, whose length is negative infinity.
         */
        static Run create(GraphLayoutBase graph, Node start, boolean horizontal)
        {
            EdgeList list = new EdgeList();
            Node current = start;
            for(Edge edge = nextEdge(graph, current, horizontal); edge != null; edge = nextEdge(graph, current, horizontal))
            {
                current = edge.opposite(current);
                list.add(edge);
            }
            if(list.isEmpty())
                return new Run();
            // length is the straight distance between the first and last centers.
            return new Run(list, start, current, graph.getCenter(start).distanceTo(graph.getCenter(current)));
        }

        /**
         * Returns the first matching edge in the node's edge order; other matches are ignored.
         */
        private static Edge nextEdge(GraphLayoutBase graph, Node node, boolean horizontal)
        {
            Point center = graph.getCenter(node);
            for(EdgeCursor cursor = node.edgeCursor(); cursor.valid(); cursor.next())
            {
                Point other = graph.getCenter(cursor.edge().opposite(node));
                if(horizontal && BusRouter2.almostEqual(center.getY(), other.getY()) && center.getX() < other.getX()
                        || !horizontal && BusRouter2.almostEqual(center.getX(), other.getX()) && center.getY() < other.getY())
                    return cursor.edge();
            }
            return null;
        }

        private Run()
        {
            edges = new EdgeList();
            first = null;
            last = null;
            length = Double.NEGATIVE_INFINITY;
        }

        private Run(EdgeList edges, Node first, Node last, double length)
        {
            this.edges = edges;
            this.first = first;
            this.last = last;
            this.length = length;
        }

        EdgeList getEdges()
        {
            return edges;
        }

        Node getFirst()
        {
            return first;
        }

        Node getLast()
        {
            return last;
        }

        double getLength()
        {
            return length;
        }

        public String toString()
        {
            return new StringBuffer().append("[first=").append(first).append(" last=").append(last).append(" length=")
                    .append(length).append("]").toString();
        }
    }

    /**
     * Edges sharing one bus key, with their nodes and ports. Ports are keyed per node by port id,
     * so edges with equal ids at the same node share one BusPort. Every edge is either fixed or
     * movable, and a port stays movable until some fixed edge uses it.
     */
    static class Bus implements Comparable
    {
        private final GraphLayoutBase graph;
        private final Object key;
        /**
         * Sum of the truncated x + y of each node's location, used only to order buses of equal
         * size.
         */
        private long coordinateSum;
        private final EdgeList edges;
        private final EdgeList fixedEdges;
        private final EdgeList movableEdges;
        private final NodeList nodes;
        private final NodeMap portMaps;
        private final NodeMap candidateSets;
        private final EdgeMap sourcePorts;
        private final EdgeMap targetPorts;
        private final ObjectList ports;
        private final HashSet movablePorts;

        Bus(GraphLayoutBase graph, Object key)
        {
            this.graph = graph;
            this.key = key;
            coordinateSum = 0L;
            edges = new EdgeList();
            fixedEdges = new EdgeList();
            movableEdges = new EdgeList();
            nodes = new NodeList();
            portMaps = ArrayWrappers.newNodeMap();
            candidateSets = ArrayWrappers.newNodeMap();
            sourcePorts = ArrayWrappers.newEdgeMap();
            targetPorts = ArrayWrappers.newEdgeMap();
            movablePorts = new HashSet();
            ports = new ObjectList();
        }

        /**
         * An edge may be added once; a second add throws. Both ends are registered, the source end
         * first.
         */
        void addEdge(Edge edge, EdgeDescriptor descriptor)
        {
            if(contains(edge))
                throw new IllegalArgumentException(new StringBuffer().append("Edge is already part of this bus: ")
                        .append(edge).toString());
            edges.add(edge);
            if(descriptor.isFixed())
                fixedEdges.add(edge);
            else
                movableEdges.add(edge);
            addEnd(edge, descriptor, true);
            addEnd(edge, descriptor, false);
        }

        private void addEnd(Edge edge, EdgeDescriptor descriptor, boolean source)
        {
            Node node = source ? edge.source() : edge.target();
            Object portId = source ? descriptor.getSourcePortId() : descriptor.getTargetPortId();
            addNode(node);
            BusPort port = getPort(node, portId);
            // A new port starts movable and without a location.
            if(port == null)
            {
                port = new BusPort(node, portId);
                ((Map)portMaps.get(node)).put(portId, port);
                ports.add(port);
                movablePorts.add(port);
            }
            // A fixed edge pins the port to its snapped end point; when several fixed edges share
            // a port, the last one added sets the location.
            if(descriptor.isFixed())
            {
                movablePorts.remove(port);
                port.location = source ? snapPoint(graph.getSourcePoint(edge)) : snapPoint(graph.getTargetPoint(edge));
            }
            (source ? sourcePorts : targetPorts).set(edge, port);
            port.edges.add(edge);
            Collection candidates = PortHelper.getCandidates(graph, edge, source);
            Collection filtered = PortHelper.filterCandidates(graph, edge, candidates, source);
            // Candidates are replaced only by a non-empty filtered set, so an edge without
            // candidates keeps those an earlier edge set.
            if(filtered != null && !filtered.isEmpty())
                port.candidates = filtered;
        }

        private void addNode(Node node)
        {
            // Nodes of another graph are rejected with IllegalArgumentException.
            if(!graph.contains(node))
                throw new IllegalArgumentException(new StringBuffer().append("This graph does not contain the node ")
                        .append(node.toString()).toString());
            if(!containsNode(node))
            {
                nodes.add(node);
                portMaps.set(node, new HashMap());
                Point location = ((GraphLayoutBase)node.graph()).getLocation(node);
                // Coordinates are cast to long, which drops fractions toward zero: a node at
                // (10.7, 20.2) adds 30.
                coordinateSum += (long)location.getX() + (long)location.getY();
            }
        }

        // turns all fixed edges into movable ones and releases their ports
        private void resetMovable()
        {
            // Every port loses its location and becomes movable, including ports used only by
            // movable edges.
            movableEdges.addAll(fixedEdges);
            fixedEdges.clear();
            for(ObjectCursor cursor = ports.cursor(); cursor.valid(); cursor.next())
            {
                BusPort port = (BusPort)cursor.current();
                port.setLocation(null);
                movablePorts.add(port);
            }
        }

        void setCandidates(Node node, PortCandidateSet candidates)
        {
            candidateSets.set(node, candidates);
        }

        NodeMap getCandidateMap()
        {
            return candidateSets;
        }

        /**
         * Every added edge gets a source port in addEnd, so a non-null entry means membership.
         */
        boolean contains(Edge edge)
        {
            return sourcePorts.get(edge) != null;
        }

        boolean containsNode(Node node)
        {
            return portMaps.get(node) != null;
        }

        /**
         * Precondition: the node belongs to this bus, since only bus nodes have a port map.
         */
        Collection getPorts(Node node)
        {
            return ((Map)portMaps.get(node)).values();
        }

        BusPort getPort(Node node, Object portId)
        {
            return (BusPort)((Map)portMaps.get(node)).get(portId);
        }

        BusPort getSourcePort(Edge edge)
        {
            return (BusPort)sourcePorts.get(edge);
        }

        BusPort getTargetPort(Edge edge)
        {
            return (BusPort)targetPorts.get(edge);
        }

        Object getKey()
        {
            return key;
        }

        GraphLayoutBase getGraph()
        {
            return graph;
        }

        EdgeCursor getEdges()
        {
            return edges.edgeCursor();
        }

        EdgeCursor getFixedEdges()
        {
            return fixedEdges.edgeCursor();
        }

        EdgeCursor getMovableEdges()
        {
            return movableEdges.edgeCursor();
        }

        NodeCursor getNodes()
        {
            return nodes.nodeCursor();
        }

        /**
         * Read-only views of the live collections, so they reflect later changes to the bus.
         */
        Collection getAllPorts()
        {
            return Collections.unmodifiableCollection(ports);
        }

        Collection getMovablePorts()
        {
            return Collections.unmodifiableCollection(movablePorts);
        }

        /**
         * Larger buses (more nodes) sort first, and equal sizes order by ascending coordinateSum.
         * Example: buses with 4 and 2 nodes put the 4-node bus first.
         */
        public int compareTo(Object o)
        {
            Bus other = (Bus)o;
            int result = NumberUtil.compare(other.nodes.size(), nodes.size());
            if(result != 0)
                return result;
            return coordinateSum == other.coordinateSum ? 0 : coordinateSum < other.coordinateSum ? -1 : 1;
        }

        public String toString()
        {
            return new StringBuffer().append("[n=").append(nodes.size()).append(" e=").append(edges.size())
                    .append(" movable=").append(movablePorts.size()).append("]").toString();
        }
    }

    /**
     * One connection point of a bus node, shared by all bus edges with the same port id there.
     * Each routed edge enters routedEdges and pendingEdges together; pending ones are then removed
     * one by one through the cell returned when they were added.
     */
    static class BusPort
    {
        private final Node node;
        private final Object id;
        private final EdgeList routedEdges;
        private final EdgeList pendingEdges;
        private final EdgeList edges;
        private Collection candidates;
        private Point location;

        BusPort(Node node, Object id)
        {
            this.node = node;
            this.id = id;
            edges = new EdgeList();
            candidates = null;
            location = null;
            routedEdges = new EdgeList();
            pendingEdges = new EdgeList();
        }

        Object getId()
        {
            return id;
        }

        Node getNode()
        {
            return node;
        }

        EdgeList getEdges()
        {
            return edges;
        }

        Collection getCandidates()
        {
            return candidates;
        }

        Point getLocation()
        {
            return location;
        }

        void setLocation(Point location)
        {
            this.location = location;
        }

        EdgeCursor getRoutedEdges()
        {
            return routedEdges.edgeCursor();
        }

        EdgeCursor getPendingEdges()
        {
            return pendingEdges.edgeCursor();
        }

        EdgeList getPendingList()
        {
            return pendingEdges;
        }

        Edge getLastPending()
        {
            return pendingEdges.last();
        }

        /**
         * Both lists are sorted with the same comparator.
         */
        void sortEdges(Comparator comparator)
        {
            routedEdges.sort(comparator);
            pendingEdges.sort(comparator);
        }

        /**
         * The returned cell is the handle removePending needs.
         */
        ListCell addRoutedEdge(Edge edge)
        {
            routedEdges.add(edge);
            return pendingEdges.append(edge);
        }

        void removePending(ListCell cell)
        {
            pendingEdges.removeCell(cell);
        }

        // true if all routed edges end at the same point
        boolean hasCommonTargetPoint()
        {
            // Needs at least one routed edge, since the last one gives the reference point. Points
            // are compared after snapping, so differences smaller than the snap do not count.
            GraphLayoutBase graph = (GraphLayoutBase)node.graph();
            Point target = snapPoint(graph.getTargetPoint(routedEdges.last()));
            for(EdgeCursor cursor = routedEdges.edgeCursor(); cursor.valid(); cursor.next())
            {
                if(!target.equals(snapPoint(graph.getTargetPoint(cursor.edge()))))
                    return false;
            }
            return true;
        }

        public String toString()
        {
            return new StringBuffer().append("[node=").append(node).append(" id=").append(id).append("]").toString();
        }
    }

}
