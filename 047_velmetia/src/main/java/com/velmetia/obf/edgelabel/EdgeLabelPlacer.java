package com.velmetia.obf.edgelabel;

import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ItemCursor;
import com.velmetia.obf.graph.ItemList;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.labeling.Label;
import com.velmetia.labels.Bond;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.shape.ShapeProvider;
import com.velmetia.obf.stage.LayoutListener;
import com.velmetia.obf.stage.Layouter;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A layouter listener. It keeps each edge's labels as a rank-sorted list and carries those lists
 * through edge splits and merges. While placing, it turns the labels into label nodes. Afterwards
 * it moves those nodes toward their reference nodes without overlapping other shapes.
 */
public class EdgeLabelPlacer
implements LayoutListener
{
	/**
	 * The node data key this layout stage works with.
	 * En.: The node data key this layout stage works with.
	 * Pl.: Klucz danych węzła, z którym pracuje ta faza układania.
	 */
	public static final Object EDGE_LABEL_KEY = "EDGE_LABEL_REF";
	
	/**
	 * The margin to be respected around an edge label.
	 * En.: The margin to be respected around an edge label.
	 * Pl.: Margines wzgledem etykiety krawedzi, który nalezy uwzglednic.
	 */
	private static final double MARGIN = 5.0;
	
	/**
	 * The host for callback.
	 * En.: The host for callback.
	 * Pl.: Host dla wywolan.
	 */
	protected EdgeLabelHost host;
	/**
	 * The layouter to which this layout stage is bound.
	 * En.: The layouter to which this layout stage is bound.
	 * Pl.: Obiekt układający, z którym jest powiązana ta faza układająca.
	 */
	protected Layouter layouter;
	
	/**
	 * The current layout graph.
	 * En.: The current layout graph.
	 * Pl.: Obecny graf układu.
	 */
	protected GraphLayoutBase layoutGraph;
	/**
	 * The data provider for the labels belonging to various edges. 
	 * En.: The data provider for the labels belonging to various edges. 
	 * Pl.: Dostarczyciel danych dla etykiet krawędzi.
	 */
	protected EdgeMap edgeLabels;
	/**
	 * The data provider for the attached labels. 
	 * En.: The data provider for the attached labels. 
	 * Pl.: Dostarczyciel danych dla dołączonych etykiet.
	 */
	protected NodeMap labelOfNode;
	/**
	 * The label anchor of the first labeled edge.
	 * En.: The label anchor of the first labeled edge.
	 * Pl.: Oparcie etykiety pierwszej krawędzi z etykietami.
	 */
	protected com.velmetia.labels.EdgeLabelPlacer anchorNode;
	
	/**
	 * A flag that is set while the label sizes are being updated.
	 * En.: A flag that is set while the label sizes are being updated.
	 * Pl.: Opcja ustawiona podczas aktualizacji rozmiarów etykiet.
	 */
	protected boolean placing = false;
	
	/**
	 * Initializes and registers the layout stage.
	 * En.: Initializes and registers the layout stage.
	 * Pl.: Inicjalizuje i rejestruje tę fazę układającą.
	 */
	public void install(Layouter a1, DataProvider a2)
	{
		// initialize structures and get the labels
		layouter = a1;
		layoutGraph = (GraphLayoutBase) layouter.getGraph();
		edgeLabels = layoutGraph.createEdgeMap();
		labelOfNode = layoutGraph.createNodeMap();
		anchorNode = null;
		
		// register the node label map under the key
		layoutGraph.addDataProvider(EdgeLabelPlacer.EDGE_LABEL_KEY, labelOfNode);
		
		// initialize edge label data
		// En.: initialize edge label data
		// Pl.: zainicjalizuj dane etykiety krawędzi
		{	
		for (EdgeCursor current = layoutGraph.edges(); current.ok(); current.next())
		{	
			Edge nextEdge = current.edge();
			
			// initialize the label of the current edge
			// En.: initialize the label of the current edge
			// Pl.: zainicjalizuj etykietę bieżącej krawędzi
			Label[] labelArray = (Label[]) a2.get(nextEdge);
			if (labelArray != null)
			{
				// sort the labels by their ranks
				// En.: sort the labels by their ranks
				// Pl.: sortuj etykiety po ich rangach
				ArrayList labelList = new ArrayList(labelArray.length);
				// The labels are copied into a new list, so sorting leaves the provider's array
				// untouched. Edges whose array is null get no list.
				for (int i = 0; i < labelArray.length; i++)
				{	
					labelList.add(labelArray[i]);
				}
				// The sort order is rank 1 first, other ranks next, and rank 2 last, which is the
				// order distributeLabels relies on when it groups the labels.
				ComparisonUtil.sort(labelList, new LabelRankComparator());
				
				// use a list to maintain the label order
				// En.: use a list to maintain the label order
				// Pl.: wykorzystaj listę, aby utrzymać porządek etykiet
				edgeLabels.set(nextEdge, labelList);
				
				// remember the anchor of the first labeled edge
				// En.: remember the anchor of the first labeled edge
				// Pl.: zapamiętaj oparcie pierwszej krawędzi z etykietami
				if (anchorNode == null)
				{
					// anchorNode is set only once, from the first edge in edge order that has
					// labels and a non-empty label layout array. It stays null if no such edge
					// exists.
					Bond[] edgeAnchors = layoutGraph.getEdgeLabelLayouts(nextEdge);
					if (edgeAnchors != null && edgeAnchors.length > 0)
					{
						anchorNode = edgeAnchors[0].getOwner();
					}
				}
			}
		}
		}
		
		// The listener is added last, once the label lists are filled, so split and merge
		// callbacks find them.
		a1.addListener(this);
	}
	
	/**
	 * Sets the host for callback.
	 * En: Sets the host for callback.
	 * Pl.: Ustawia host dla wywolan.
	 */
	public void setHost(EdgeLabelHost host)
	{
		this.host = host;
	}
	
	/**
	 * Unregisters this layout stage. 
	 * En.: Unregisters this layout stage. 
	 * Pl.: Wyrejestrowuje te faze układająca.
	 */
	public void uninstall()
	{
		// not needed anymore
		// En.: not needed anymore
		// Pl.: juz niepotrzebne
		layoutGraph.removeDataProvider(EDGE_LABEL_KEY);
		
		// dispose of the label maps
		// En.: dispose of the label maps
		// Pl.: zwolnij mapy etykiet
		layoutGraph.disposeEdgeMap(edgeLabels);
		// Valid only after install. It removes the key, frees both maps and stops callbacks, so no
		// later split or merge reaches this object.
		layoutGraph.disposeNodeMap(labelOfNode);
		layouter.removeListener(this);
	}

	/**
	 * Reports the number of labels of each edge to the host.
	 * En.: Reports the number of labels of each edge to the host.
	 * Pl.: Zgłasza hostowi liczbę etykiet każdej krawędzi.
	 */
	public void updateLabelSizes()
	{
		int i, mask;
		Edge[] attachEdges;
		Edge currentEdge;
		ArrayList labelList;
		
		// placing is true only while this loop runs, which makes edgeSplit create label nodes
		// instead of redistributing lists.
		placing = true;
		for (attachEdges = layoutGraph.getEdgeArray(), i = 0; i < attachEdges.length; i++)
		{	
			currentEdge = attachEdges[i];
			
			// only edges the layouter does not exclude
			//en: only edges the layouter does not exclude
			//pl: tylko krawędzie, których obiekt układający nie wyklucza
			if (!layouter.isExcluded(currentEdge))
			{
				labelList = (ArrayList) edgeLabels.get(currentEdge);
				if (labelList != null)
				{
					mask = labelList.size();
					// Excluded edges, and edges with no list or an empty one, are not reported to
					// the host.
					if (mask != 0)
					{
						host.setLabelCount(currentEdge, mask);
					}
				}
			}
		}
		placing = false;
	}
	
	/**
	 * Helper to calculate a rectangle with a margin inclusive of a point.
	 * En.: Helper to calculate a rectangle with a margin inclusive of a point.
	 * Pl.: Pomocnik do obliczania prostokąta z marginesem obejmującym punkt.
	 */
	private static Rectangle unionWithPadding(Rectangle so, Point p1)
	{
		// Pads the rectangle by MARGIN on every side, then grows it to include the point. Example:
		// rectangle (10, 20, 30, 40) and point (0, 100) pad to (5, 15, 40, 50), and the result is
		// (0, 15, 45, 85).
		final double DOUBLE_MARGIN = 2 * MARGIN;
		
		Rectangle s1obj = new Rectangle(so.getX() - MARGIN, so.getY() - MARGIN,
			so.getWidth() + DOUBLE_MARGIN, so.getHeight() + DOUBLE_MARGIN); 
		double minx = Math.min(s1obj.getX(), p1.getX());
		double miny = Math.min(s1obj.getY(), p1.getY());
		double maxx = Math.max(s1obj.getX() + s1obj.getWidth(), p1.getX());
		double maxy = Math.max(s1obj.getY() + s1obj.getHeight(), p1.getY());
		
		return new Rectangle(minx, miny, maxx - minx, maxy - miny);
	}
	
	/**
	 * Sorts the labels on the left-right and down-up sides and aligns them.
	 * En.: Sorts the labels on the left-right and down-up sides and aligns them.
	 * Pl.: Sortuje etykiety na lewej-prawej i góra-dół stronach i wyrównuje je.
	 */
   public void alignLabels(ShapeProvider a1)
   {
		// the two sets
		// En.: the two sets
		// Pl.: dwa zbiory
		NodeList LRSet = new NodeList();
		NodeList UDSet = new NodeList();
		
		// the shapes of the nodes and the coordinates to sort by
		// En.: the shapes of the nodes and the coordinates to sort by
		// Pl.: kształty węzłów i współrzędne do sortowania
		ItemList shapeList = new ItemList();
		NodeMap nodeShapes = ArrayWrappers.newNodeMap();
		NodeMap shapeCoords = ArrayWrappers.newNodeMap();
		NodeCursor nodeIter;
		Node nextNode;
		ItemCursor shapeIter;
		Rectangle nodeShape;
		
		// gather the (movable) labels into the two sets
		// En.: gather the (movable) labels into the two sets
		// Pl.: zbierz (ruchome) etykiety do dwóch zbiorów
		for (nodeIter = layoutGraph.nodes(); nodeIter.ok(); nodeIter.next())
		{	
			nextNode = nodeIter.node();
			shapeIter = a1.getShapes(layoutGraph, nextNode).cursor();
			
			for (; shapeIter.ok(); shapeIter.next())
			{	
				nodeShape = (Rectangle) shapeIter.current();
				// Each shape is appended, and the node ends up mapped to the cell of its last
				// shape. Every shape stays in shapeList as an obstacle for the overlap tests
				// below.
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
			}
			
			if (labelOfNode.get(nextNode) != null)
			{
				// the label's own bounds are no obstacle to it
				shapeList.removeCell((ListCell) nodeShapes.get(nextNode));
				// Only nodes that carry a label are collected. When the host reports the in-edge
				// as horizontal, the node goes to LRSet keyed by x; otherwise it goes to UDSet
				// keyed by y. shapeCoords thus holds x for one set and y for the other, so the
				// same two comparators serve both sets.
				if (host.getEdgeInfo(nextNode.inEdge()).isHorizontal())
				{
					LRSet.add(nextNode);
					shapeCoords.setDouble(nextNode, layoutGraph.getX(nextNode));
				}
				else
				{
					UDSet.add(nextNode);
					shapeCoords.setDouble(nextNode, layoutGraph.getY(nextNode));
				}
			}
		}
		
		// Step 1
		// En.: Step 1
		// Pl.: Krok 1

		// sort the nodes of LRSet by their lefts
		// En.: sort the nodes of LRSet by their lefts
		// Pl.: sortuj węzły LRSet po ich lewych
		CoordinateComparator ascendingSort = new CoordinateComparator(shapeCoords, false);
		// Ascending order places the nodes with smaller coordinates first, so later nodes see
		// their appended shapes.
		LRSet.sort(ascendingSort);
		boolean go;
		for (nodeIter = LRSet.nodes(), go = true; go; nodeIter.next())
		{
			go = nodeIter.ok();
			if (!go)
			{
				break;
			}
			nextNode = nodeIter.node();
			
			// find the current label's rank
			// En.: find the current label's rank
			// Pl.: odszukaj bieżaca rangę etykiety
			int currentNodeRealRank = ((Label)
							 labelOfNode.get(nextNode)).getPosition() & 7;
			
			// find out whether this is a dummy node
			// En.: find out whether this is a dummy node
			// Pl.: odszukaj czy jest to fałszywy węzeł
			boolean dummy = host.isDummy(nextNode.inEdge());
		
			// If the host reports the in-edge as dummy, con1 is the out-edge and con2 the in-edge;
			// otherwise it is the other way round. The direction test and the contact point always
			// use con1.
			Edge con1 = dummy ? nextNode.outEdge() : nextNode.inEdge();
			Edge con2 = host.isDummy(nextNode.inEdge())
				? nextNode.inEdge() : nextNode.outEdge();
			
			// Position & 7 keeps the low three bits. Only rank 1 or 2 together with the matching
			// direction string moves a label; every other label keeps its place in this step.
			if (currentNodeRealRank == 1 &&
				host.getDirection(con1).equals(">"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneX = layoutGraph.getX(con2.target()) +
					layoutGraph.getWidth(con2.target());
				// The candidate x starts at the right edge of the reference node. Example: a
				// reference right edge of 100 and an overlapping shape ending at 120 give 120 +
				// MARGIN = 125. A label at x 140 then moves to 125, while one at x 110 stays,
				// because this step never increases x.
				double curNodeX = oldOneX;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				// The padded box is cut so it starts at the reference edge. Only shapes between
				// that edge and the label's far side push the label.
				immovableBox = new Rectangle(oldOneX, immovableBox.getY(),
					immovableBox.getX() + immovableBox.getWidth() - oldOneX,
					immovableBox.getHeight());
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeX = Math.max(curNodeX,
						nodeShape.getX() + nodeShape.getWidth());
				}
				curNodeX += MARGIN;
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeX = Math.min(curNodeX, s1ObjBounds.getX());
				nodeShape = new Rectangle(curNodeX, s1ObjBounds.getY(),
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				// The moved bounds are appended as a new cell and the node is remapped to it, so
				// later steps read the moved rectangle. The earlier rectangle also stays in
				// shapeList.
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
			else if (currentNodeRealRank == 2 &&
					 host.getDirection(con1).equals("<"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneX = layoutGraph.getX(con1.target()) +
					layoutGraph.getWidth(con1.target());
				double curNodeX = oldOneX;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				immovableBox = new Rectangle(oldOneX, immovableBox.getY(),
					immovableBox.getX() + immovableBox.getWidth() - oldOneX,
					immovableBox.getHeight());
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeX = Math.max(curNodeX,
						nodeShape.getX() + nodeShape.getWidth());
				}
				curNodeX += MARGIN;
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeX = Math.min(curNodeX, s1ObjBounds.getX());
				nodeShape = new Rectangle(curNodeX, s1ObjBounds.getY(),
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
		}
		
		// Step 2
		// En.: Step 2
		// Pl.: Krok 2

		// sort the nodes of UDSet by their tops
		// En.: sort the nodes of UDSet by their tops
		// Pl.: sortuj węzły UDSet po ich górnych krawędziach
		UDSet.sort(ascendingSort);
		for (nodeIter = UDSet.nodes(), go = true; go; nodeIter.next())
		{
			go = nodeIter.ok();
			if (!go)
			{
				break;
			}
			nextNode = nodeIter.node();
			
			// find the current label's rank
			// En.: find the current label's rank
			// Pl.: odszukaj bieżaca rangę etykiety
			int currentNodeRealRank = ((Label)
							 labelOfNode.get(nextNode)).getPosition() & 7;
			
			// find out whether this is a dummy node
			// En.: find out whether this is a dummy node
			// Pl.: odszukaj czy jest to fałszywy węzeł
			boolean dummy = host.isDummy(nextNode.inEdge());
			Edge con1 = dummy ? nextNode.outEdge() :
							 nextNode.inEdge();
			Edge con2 = host.isDummy(nextNode.inEdge()) ?
							 nextNode.inEdge() : nextNode.outEdge();
										 
			if (currentNodeRealRank == 1 &&
				host.getDirection(con1).equals("_"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneY = layoutGraph.getY(con2.target()) +
					layoutGraph.getHeight(con2.target());
				// This is the same rule as step 1 along y. It starts at the bottom edge of the
				// reference node, clears overlapping shapes by MARGIN, and never increases y.
				double curNodeY = oldOneY;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				// The box is cut to start at the reference node's bottom edge.
				immovableBox = new Rectangle(immovableBox.getX(), oldOneY,
					immovableBox.getWidth(),
					immovableBox.getY() + immovableBox.getHeight() - oldOneY);
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeY = Math.max(curNodeY,
						nodeShape.getY() + nodeShape.getHeight());
				}
				curNodeY += MARGIN;
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeY = Math.min(curNodeY, s1ObjBounds.getY());
				nodeShape = new Rectangle(s1ObjBounds.getX(), curNodeY,
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
			else if (currentNodeRealRank == 2 &&
					 host.getDirection(con1).equals("^"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneY = layoutGraph.getY(con1.target()) +
					layoutGraph.getHeight(con1.target());
				double curNodeY = oldOneY;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				immovableBox = new Rectangle(immovableBox.getX(), oldOneY,
					immovableBox.getWidth(),
					immovableBox.getY() + immovableBox.getHeight() - oldOneY);
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeY = Math.max(curNodeY,
						nodeShape.getY() + nodeShape.getHeight());
				}
				curNodeY += MARGIN;
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeY = Math.min(curNodeY, s1ObjBounds.getY());
				nodeShape = new Rectangle(s1ObjBounds.getX(), curNodeY,
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
		}
		
		// Step 3
		// En.: Step 3
		// Pl.: Krok 3

		// sort the nodes of LRSet by descending x
		// En.: sort the nodes of LRSet by descending x
		// Pl.: sortuj węzły LRSet malejąco po x
		CoordinateComparator descendingSort = new CoordinateComparator(shapeCoords, true);
		// Descending order places the nodes with larger coordinates first.
		LRSet.sort(descendingSort);
		for (nodeIter = LRSet.nodes(), go = true; go; nodeIter.next())
		{
			go = nodeIter.ok();
			if (!go)
			{
				break;
			}
			nextNode = nodeIter.node();
			
			// find the current label's rank
			// En.: find the current label's rank
			// Pl.: odszukaj bieżaca rangę etykiety
			int currentNodeRealRank = ((Label)
							 labelOfNode.get(nextNode)).getPosition() & 7;
			
			// find out whether this is a dummy node
			// En.: find out whether this is a dummy node
			// Pl.: odszukaj czy jest to fałszywy węzeł
			boolean dummy = host.isDummy(nextNode.inEdge());
		
			Edge con1 = dummy ? nextNode.outEdge() : nextNode.inEdge();
			Edge con2 = host.isDummy(nextNode.inEdge())
				? nextNode.inEdge() : nextNode.outEdge();
			
			if (currentNodeRealRank == 2 &&
				host.getDirection(con1).equals(">"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneX = layoutGraph.getX(con1.target());
				// This mirrors step 1. It starts at the left edge of the reference node, takes the
				// smallest left edge among overlapping shapes, and then subtracts MARGIN and the
				// label width. Example: reference x 200, an overlap at x 180 and width 30 give 180
				// - 5 - 30 = 145. A label at x 120 moves to 145, while one at x 160 stays, because
				// this step never decreases x.
				double curNodeX = oldOneX;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				// Here the box ends at the reference node's left edge instead of starting at it.
				immovableBox = new Rectangle(immovableBox.getX(), immovableBox.getY(),
					oldOneX - immovableBox.getX(),
					immovableBox.getHeight());
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeX = Math.min(curNodeX, nodeShape.getX());
				}
				curNodeX = curNodeX - MARGIN - s1ObjBounds.getWidth();
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeX = Math.max(curNodeX, s1ObjBounds.getX());
				nodeShape = new Rectangle(curNodeX, s1ObjBounds.getY(),
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
			else if (currentNodeRealRank == 1 &&
					 host.getDirection(con1).equals("<"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneX = layoutGraph.getX(con2.target());
				double curNodeX = oldOneX;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				immovableBox = new Rectangle(immovableBox.getX(), immovableBox.getY(),
					oldOneX - immovableBox.getX(),
					immovableBox.getHeight());
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeX = Math.min(curNodeX, nodeShape.getX());
				}
				curNodeX = curNodeX - MARGIN - s1ObjBounds.getWidth();
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeX = Math.max(curNodeX, s1ObjBounds.getX());
				nodeShape = new Rectangle(curNodeX, s1ObjBounds.getY(),
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
		}
		
		// Step 4
		// En.: Step 4
		// Pl.: Krok 4

		// sort the nodes of UDSet by descending y
		// En.: sort the nodes of UDSet by descending y
		// Pl.: sortuj węzły UDSet malejąco po y
		UDSet.sort(descendingSort);
		for (nodeIter = UDSet.nodes(), go = true; go; nodeIter.next())
		{
			go = nodeIter.ok();
			if (!go)
			{
				break;
			}
			nextNode = nodeIter.node();
			
			// find the current label's rank
			// En.: find the current label's rank
			// Pl.: odszukaj bieżaca rangę etykiety
			int currentNodeRealRank = ((Label)
							 labelOfNode.get(nextNode)).getPosition() & 7;
			
			// find out whether this is a dummy node
			// En.: find out whether this is a dummy node
			// Pl.: odszukaj czy jest to fałszywy węzeł
			boolean dummy = host.isDummy(nextNode.inEdge());
			Edge con1 = dummy ? nextNode.outEdge() :
							 nextNode.inEdge();
			Edge con2 = host.isDummy(nextNode.inEdge()) ?
							 nextNode.inEdge() : nextNode.outEdge();
										 
			if (currentNodeRealRank == 1 &&
				host.getDirection(con1).equals("^"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneY = layoutGraph.getY(con2.target());
				// This mirrors step 2. It starts at the top edge of the reference node, goes above
				// overlapping shapes by MARGIN plus the label height, and never decreases y.
				double curNodeY = oldOneY;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				// The box ends at the reference node's top edge.
				immovableBox = new Rectangle(immovableBox.getX(), immovableBox.getY(),
					immovableBox.getWidth(),
					oldOneY - immovableBox.getY());
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeY = Math.min(curNodeY, nodeShape.getY());
				}
				curNodeY = curNodeY - MARGIN - s1ObjBounds.getHeight();
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeY = Math.max(curNodeY, s1ObjBounds.getY());
				nodeShape = new Rectangle(s1ObjBounds.getX(), curNodeY,
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
			else if (currentNodeRealRank == 2 &&
					 host.getDirection(con1).equals("_"))
			{
				// get the bounding rectangle of the current node
				// En.: get the bounding rectangle of the current node
				// Pl.: pobierz prostokąt ograniczenia obecnego węzła
				Rectangle s1ObjBounds = (Rectangle)
							   shapeList.getElement((ListCell) nodeShapes.get(nextNode));
				
				// possible new position of the current node
				// En.: possible new position of the current node
				// Pl.: mozliwa nowa pozycja obecnego wezla
				double oldOneY = layoutGraph.getY(con1.target());
				double curNodeY = oldOneY;
				Point contactPoint =
					layoutGraph.getContactPoint(con1);
				
				// the region between the label and the reference node
				// En.: the region between the label and the reference node
				// Pl.: obszar między etykietą a węzłem odniesienia
				Rectangle immovableBox = unionWithPadding(s1ObjBounds, contactPoint);
				immovableBox = new Rectangle(immovableBox.getX(), immovableBox.getY(),
					immovableBox.getWidth(),
					oldOneY - immovableBox.getY());
				
				ItemList overlappingShapes = overlappingShapes(immovableBox, shapeList);
				for (shapeIter = overlappingShapes.cursor(); shapeIter.ok();
					 shapeIter.next())
				{	
					nodeShape = (Rectangle) shapeIter.current();
					curNodeY = Math.min(curNodeY, nodeShape.getY());
				}
				curNodeY = curNodeY - MARGIN - s1ObjBounds.getHeight();
			
				// never move the label beyond its original position
				// En.: never move the label beyond its original position
				// Pl.: nigdy nie przesuwaj etykiety poza jej pierwotną pozycję
				curNodeY = Math.max(curNodeY, s1ObjBounds.getY());
				nodeShape = new Rectangle(s1ObjBounds.getX(), curNodeY,
					s1ObjBounds.getWidth(), s1ObjBounds.getHeight());
				nodeShapes.set(nextNode, shapeList.append(nodeShape));
				layoutGraph.setLocation(nextNode, 
					nodeShape.getLocation());
			}
		}
		
		// Step 5
		// En.: Step 5
		// Pl.: Krok 5

		// move the labels to the new node positions
		// and notify the host
		// En.: move the labels to the new node positions
		// and notify the host
		// Pl.: przesuń etykiety na nowe pozycje węzłów
		// i powiadom hosta
		nodeIter = layoutGraph.nodes();
		// This runs over all graph nodes, not just the two sets, so labels whose nodes were not in
		// LRSet or UDSet are also synchronized.
		for (go = true; go; nodeIter.next())
		{
			go = nodeIter.ok();
			if (!go)
			{
				break;
			}
			nextNode = nodeIter.node();
			
			Label label = (Label)
			  labelOfNode.get(nextNode);
			
			if (label != null)
			{
				// Every label node is copied back to its label, moved or not, and the host is
				// notified for each one.
				label.setLocation(layoutGraph.getX(nextNode),
								  layoutGraph.getY(nextNode));
				host.labelMoved(nextNode);
			}
		}
   }
   
   /**
	* Finds the shapes of the given list which overlap the given box.
	* En.: Finds the shapes of the given list which overlap the given box.
	* Pl.: Odszukuje kształty z danej listy, które pokrywają dany prostokąt.
	*/
   private ItemList overlappingShapes(Rectangle curBox, ItemList overlappingShapes)
   {
		// store the overlapping shapes
		ItemList shapeList = new ItemList();
		ItemCursor shapeIter;
		Rectangle currentNode;
		
		// list the shapes overlapping the current shape
		for (shapeIter = overlappingShapes.cursor(); shapeIter.ok(); shapeIter.next())
		{	
			currentNode = (Rectangle) shapeIter.current();
			// Containment in either direction also counts as overlap. The given list is left
			// unchanged; matches go into a new list.
			if (Rectangle.intersects(currentNode, curBox) ||
				currentNode.containsRect(curBox) ||
				curBox.containsRect(currentNode))
			{
				shapeList.add(currentNode);
			}
		}
		
		return shapeList;
   }
   
	// passes the labels of a split edge on to its parts
	//en: passes the labels of a split edge on to its parts
	//pl: przekazuje etykiety podzielonej krawędzi jej częściom
	public void edgeSplit(Edge eE, Edge[] ee)
	{
		// While placing is true, which holds only inside updateLabelSizes, a split turns each
		// label into a node on one of the parts. At any other time only the label lists are passed
		// on to the parts.
		if (placing)
		{
			assignLabelNodes(eE, ee);
        }
        else
        {
			distributeLabels(eE, ee);
        }
	}
	
	public void distributeLabels(Edge eE, Edge[] ee)
	{
		int i;
		
		// group the labels based on their positions
		// En.: group the labels based on their positions
		// Pl.: grupuj etykiety na podstawie ich pozycji
		ArrayList curLabels = (ArrayList) edgeLabels.get(eE);
		// Nothing is assigned when the split edge has no labels or was split into fewer than two
		// parts.
		if (curLabels != null && !curLabels.isEmpty() && ee.length >= 2)
		{
			ArrayList labelsL = new ArrayList();
			ArrayList labelsC = new ArrayList();
			ArrayList labelsR = new ArrayList();
			
			for (Iterator iter = curLabels.iterator(); iter.hasNext();)
			{
				Label nextLabel = (Label)
												iter.next();
				i = nextLabel.getPosition() & 7;
				if (i == 1)
				{
					labelsL.add(nextLabel);
				}
				else if (i == 2)
				{
					labelsR.add(nextLabel);
				}
				else
				{
					labelsC.add(nextLabel);
				}
			}
			
			// With two parts the middle index would be (2 + 1) / 2 - 1 = 0, the same part as the
			// first, and labelsL would be overwritten. So this case is handled apart: the first
			// part gets the rank 1 labels, and the second gets the center labels followed by the
			// rank 2 labels.
			if (ee.length == 2)
			{
				// the first part gets the first group, the second part the rest
				//en: the first part gets the first group, the second part the rest
				//pl: pierwsza część dostaje pierwszą grupę, druga część resztę
				edgeLabels.set(ee[0], labelsL);
				labelsC.addAll(labelsR);
				edgeLabels.set(ee[1], labelsC);
				return;
			}


			// set the labels to the first, the middle
			// and the last of the edges
			//en: set the labels to the first, the middle
			//and the last of the edges
			//pl: ustaw etykiety na pierwszą, środkową
			//i ostatnią z krawędzi
			Edge f1 = ee[0];
			Edge f2 = ee[ee.length - 1];
			// For ee.length 3 this picks ee[1], for 4 it picks ee[1], and for 5 it picks ee[2].
			// With three or more parts the middle index never equals the first or last, so the
			// left, right and center sets never overwrite one another. Parts other than these
			// three get no list from this method.
			Edge f0 = ee[(ee.length + 1) / 2 - 1];
			edgeLabels.set(f1, labelsL);
			edgeLabels.set(f2, labelsR);
			edgeLabels.set(f0, labelsC);
		}
	}
	
	public void assignLabelNodes(Edge eE, Edge[] ee)
	{
		int i;
		Node regTokenEdge;
		Label nextLabel;
		
		ArrayList labelList = (ArrayList) edgeLabels.get(eE);
		// Precondition: eE has a label list, and ee has at least as many parts as that list has
		// labels. Label i goes to the target node of part i, which is registered as a label node
		// and sized to the label.
		for (i = 0; i < labelList.size(); i++)
		{
			regTokenEdge = ee[i].target();
			layouter.addLabelNode(regTokenEdge);
			nextLabel = (Label)
								  labelList.get(i);
			labelOfNode.set(regTokenEdge, nextLabel);
			layoutGraph.setSize(regTokenEdge, nextLabel.getWidth(),
				nextLabel.getHeight());
		}
	}
	
	// merges the label lists of the given edges into the list of the target edge
	//en: merges the label lists of the given edges into the list of the target edge
	//pl: łączy listy etykiet danych krawędzi w listę krawędzi docelowej
	public void edgesMerged(Edge[] ee, Edge eE)
	{
		ArrayList newList = null;
		ArrayList inmList;
		for (int i = 0; i < ee.length; i++)
		{
			inmList = (ArrayList) edgeLabels.get(ee[i]);
			if (inmList != null)
			{
				if (newList == null)
				{
					// The first non-null list is reused, not copied. Later lists are appended into
					// it, so it stays the same object the first merged edge maps to. If no edge
					// had labels, eE is mapped to null. Labels keep the order of ee.
					newList = inmList;
				}
				else
				{
					newList.addAll(inmList);
				}
			}
		}
		
		edgeLabels.set(eE, newList);
	}
	
	public void beforeEdgeReplaced(Edge eE,
					  LineSegment[] inms,
					  LineSegment[] outlet)
	{

	}
	
	public void afterEdgeReplaced(Edge eE,
						   LineSegment[] inms,
						   LineSegment[] outlet)
	{

	}
	
	// 			Some inner classes.
	//en:		Some inner classes.
	//pl:		Pewne klasy wewnetrzne.
	//			-----------------------------------------
	static class LabelRankComparator implements Comparator
	{
		private static final int SORT_FIRST = 0;
		private static final int RANK_MIDDLE = 1;
		private static final int SORT_LAST = 2;
		
		public int compare(Object o1, Object o2)
		{
			int actRank1, actRank2;

			actRank1 = rankOf(((Label) o1).getPosition() & 7);
			actRank2 = rankOf(((Label) o2).getPosition() & 7);
			
			// Only the rank is compared; labels of equal rank compare as 0.
			if (actRank1 < actRank2)
			{
				return -1;
			}
			else if (actRank1 > actRank2)
			{
				return 1;
			}
			return 0;
		}
		
		private int rankOf(int actRank)
		{
			// Maps the low three bits of a position to a sort rank: 1 sorts first, 2 sorts last,
			// and every other value sorts between them. Example: position 9 gives 9 & 7 = 1, so
			// that label sorts first.
			if (actRank == 1)
			{
				return SORT_FIRST;
			}
			else if (actRank == 2)
			{
				return SORT_LAST;
			}
			return RANK_MIDDLE;
		}
	}
	
	static class CoordinateComparator implements Comparator
	{
		private NodeMap coords;
		private boolean descending;
		
		CoordinateComparator(NodeMap coords, boolean descending)
		{
			this.coords = coords;
			this.descending = descending;
		}

		public int compare(Object o1, Object o2)
		{
			double actCoord1, actCoord2;

			actCoord1 = coords.getDouble(o1);
			actCoord2 = coords.getDouble(o2);
			
			// The descending flag only flips the sign; equal coordinates return 0 either way.
			if (actCoord1 < actCoord2)
			{
				return descending ? 1 : -1;
			}
			else if (actCoord1 > actCoord2)
			{
				return descending ? -1 : 1;
			}
			return 0;
		}
	}

	// 			The placement run.
	//			-----------------------------------------
	private int spacing;
	private com.velmetia.obf.cost.CostModel costModel;
	private PlacementStrategy strategy;
	private com.velmetia.layout.compaction.OrthogonalCompactor solverOptions;
	private PlacementResult result;

	/**
	 * The spacing the compaction keeps.
	 */
	public void setSpacing(int spacing)
	{
		this.spacing = spacing;
	}

	public void setCostModel(com.velmetia.obf.cost.CostModel costModel)
	{
		this.costModel = costModel;
	}

	public void setStrategy(PlacementStrategy strategy)
	{
		this.strategy = strategy;
	}

	/**
	 * The compactor, its options set, that runs after the strategy.
	 */
	public void setSolverOptions(com.velmetia.layout.compaction.OrthogonalCompactor solverOptions)
	{
		this.solverOptions = solverOptions;
	}

	/**
	 * Runs the strategy and then the compaction on every node of the graph.
	 */
	public void place(final GraphLayoutBase graph)
	{
		// ALIGN_2 to ALIGN_4 give no strategy: no bends are placed, only the compaction runs
		result = strategy == null ? new PlacementResult(0) : strategy.place(graph, costModel);
		solverOptions.setSpacing(spacing);
		solverOptions.attachGraph(new EdgeLabelHost()
		{
			public boolean accepts(Node node) { return true; }
			public Object getLayoutData() { return graph; }
			public void setLabelCount(Edge edge, int count) { }
			public EdgeInfo getEdgeInfo(Edge edge) { return null; }
			public boolean isDummy(Edge edge) { return false; }
			public String getDirection(Edge edge) { return null; }
			public void labelMoved(Node labelNode) { }
		});
		result.stats = new CompactionStats();
		solverOptions.setStats(result.stats);
		solverOptions.runCompaction();
	}

	/**
	 * The result of the last place, null before.
	 */
	public PlacementResult getResult()
	{
		return result;
	}
}
