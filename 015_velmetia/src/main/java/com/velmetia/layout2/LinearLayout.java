/*
 * Runs a core layout stage against a mirrored copy of the graph's partition grid and copies the
 * resulting row and cell positions back. doLayout saves the grid and cell-assignment data maps.
 * mirrorGrid then builds the second grid and re-registers both maps, so the later steps read
 * mirrored rows and cells, and buildSegments groups the mirrored rows into slots registered under
 * a swimlane key. After the core stage, assignSpans or assignStarts sizes the mirrored rows,
 * applyPositions writes them into the original grid, and the saved maps are put back. The mapping
 * tables, the orientation and the slot maps are instance fields filled by one step and read by a
 * later one, so the steps depend on running in the order doLayout calls them.
 */
package com.velmetia.layout2;

import com.velmetia.obf.compaction.CompactionGraph;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.DataProviders;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Layout stage that runs its core stage on a mirrored copy of the partition grid
 * and maps the results back to the original rows and cells.
 */
public class LinearLayout extends AbstractLayouter {
   /**
    * Data-map key under which buildSegments registers each node's slot; assignSpans later puts
    * back whatever map held this key before.
    */
   private static final Object sentinel = LayoutKeys.SWIMLANE_DESCRIPTOR_KEY;

   /**
    * Creates and collects the slot keys of the row segments.
    */
   private final static class SlotCollector {
      /**
       * Keys are added in creation order, so each key's Integer id equals its index in this list.
       */
      private final ArrayList slots = new ArrayList();
      /**
       * Read-only view over slots; because it wraps the same list, it reflects keys added after it
       * was created.
       */
      private final Collection slotView = Collections.unmodifiableCollection( slots );

      SlotCollector() {
      }

      /**
       * Creates the next key, numbered by the current count so the first is 0, and fills it from
       * the anchor row: the row's minimum height becomes the key's minimum width, its spacing
       * before and after become ratio and maximum width, and its ratio becomes the weight.
       * buildSegments then widens these values by the heights of the rows that come before the
       * anchor.
       */
      SortKey addSlot( Item item ) {
         SortKey key = new SortKey( new Integer( slots.size() ) );
         slots.add( key );
         key.setResizable( true );
         key.setMinimumWidth( item.getMinimumHeight() );
         key.setRatio( item.getSpacingBefore() );
         key.setMaximumWidth( item.getSpacingAfter() );
         key.setWeight( item.getRatio() );

         return key;
      }

      Collection getSlots() {
         return slotView;
      }
   }

   // orientation of the mirrored grid
   private byte mode = 0;
   /**
    * Maps each original cell to its mirrored counterpart, which is a PartitionCell in modes 0 and
    * 2 and an Item in modes 1 and 3; applyPositions casts accordingly.
    */
   private HashMap gapMap; //The mirrored cell wrapper objects.
   // the saved grid and cell assignment maps of the graph
   private DataMap2 savedPrimary;
   /**
    * Both saved maps may be null when the graph had none; they are set back at the end of
    * doLayout, and the default cell accessor also reads savedSecondary.
    */
   private DataMap2 savedSecondary;
   /**
    * Maps each original row to its mirrored counterpart: an Item in modes 0 and 2, a PartitionCell
    * in modes 1 and 3.
    */
   private HashMap itemMap; //The mirrored row wrapper objects.

   // the trailing run of rows without anchor row
   private EdgeList2 lastRun;
   // the last anchor row
   private Item lastItem;

   // the runs keyed by their slot and the slots keyed by their anchor row
   private HashMap itemsBySegment;
   /**
    * segmentByItem maps an anchor row to its slot key, and itemsBySegment maps that key to the run
    * of non-anchor rows placed before the anchor; buildSegments rebuilds both on each call and
    * assignSpans reads them.
    */
   private HashMap segmentByItem;

   // the data map that was registered under the slot key before
   private DataMap2 anchor;

   // whether the partition items will be laid out in the reversed order
   private boolean reversed = false;

   /**
    * Returns whether the core stage, if any, accepts the graph.
    */
   public boolean canLayout( GraphLayoutBase graph ) {
      LayoutStage stage = getStage();
      // Without a core stage any graph is accepted, since doLayout then skips the core step.
      return stage == null || stage.accepts( graph );
   }

   /**
    * Lays out the graph on a mirrored partition grid.
    */
   public void doLayout( GraphLayoutBase graph ) {
      int hierarchicMode = HierarchicLayouter.mode;
      // When the graph has no partition grid, the core stage runs on the graph unchanged and, with
      // the hierarchic mode at 0, nothing else happens.
      PartitionGrid grid = PartitionGrid.getPartitionGrid( graph );
      if (grid == null) {
         if (getStage() != null) {
            getStage().doLayout( graph );
         }
         if (hierarchicMode == 0) {
            return;
         }
      }

      // save data maps
      savedPrimary = graph.getDataMap( PartitionGrid.partitionKey );
      // The maps are read before any partitioning step or the accessor below replaces them, so the
      // caller's own maps are what gets restored.
      savedSecondary = graph.getDataMap( PartitionGrid.partitionCellKey );
      // Automatic partitioning and the default cell assignment are applied only to a non-empty
      // graph.
      if (!graph.isEmpty()) {
         // apply automatic row and column partitioning if enabled
         if (grid.getRowPartitioningEnabled()) {
            grid.applyRowPartitioning( graph );
         }
         if (grid.getColumnPartitioningEnabled()) {
            grid.applyCellPartitioning( graph );
         }
         // The default accessor is installed only when no node currently has a simple
         // (non-composite) assignment, which includes the case of no assignment map at all.
         if (allSettled( graph )) {
            // provide the top-left cell as default for nodes without a stored assignment
            Partition defaultConstraint = grid.getCellAndRowPartition( 0, 0 );
            final DataMap2 excludedNodes = graph.getDataMap( LayoutKeys.excludedNodes );
            // Resolves a node's cell: a saved assignment wins, an excluded node gets null, and
            // every other node falls back to the top-left partition.
            Accessor accessor = new Accessor() {
               private final DataMap2 excluded = excludedNodes;
               private final Partition fallback = defaultConstraint;

               public Object get( Object key ) {
                  if (savedSecondary != null && savedSecondary.get( key ) != null) {
                     return savedSecondary.get( key );
                  }
                  return (excluded != null && excluded.contains( key )) ? null : fallback;
               }
            };
            // mirrorGrid reads this accessor to build the mirrored assignments and then replaces
            // it with its own map.
            graph.setDataMap( PartitionGrid.partitionCellKey, accessor );
         }
      }

      // create the mirrored grid
      PartitionGrid grid2 = mirrorGrid( graph, grid );

      // determine the (representative) nodes and its dependent nodes
      DataMap2 savedRepresentatives = graph.getDataMap( LayoutKeys.representativeMap );
      // Runs after mirrorGrid, so the assignments it reads are the mirrored ones; the
      // representative map it installs overwrites the one saved just above.
      NodeList nodes = collectResolved( graph );

      // Nodes with a composite mirrored assignment are hidden during the core stage and get their
      // bounds from their partition members afterwards.
      ContourGroup contourGroup = new ContourGroup( graph );
      contourGroup.hideNodes( nodes );

      // A graph with edges goes through slot building and the core stage; otherwise rows and cells
      // are only stacked at their minimum sizes.
      if (graph.edgeCount() > 0) {
         // segment the rows and run the core layout
         buildSegments( grid2, graph );
         if (getStage() != null) {
            getStage().doLayout( graph );
         }
         // assignSpans reads slot values from the keys after the core stage has run, so it must
         // come after getStage().doLayout.
         assignSpans( graph );
         if (hierarchicMode != 0) {
            assignStarts( grid2 );
         }
      }
      else {
         // without edges only stack rows and cells
         assignStarts( grid2 );
      }

      // install new locations and sizes to graph.
      contourGroup.unhideAll();
      // This is still the mirrored assignment map, so the member rows and cells below belong to
      // the mirrored grid; the caller's map is restored only at the end.
      DataMap2 constraints = graph.getDataMap( PartitionGrid.partitionCellKey );
      {
         NodeCursor cursor = nodes.nodeCursor();
         while (cursor.valid()) {
            Node node = cursor.node();
            Partition constraint = (Partition) constraints.get( node );
            // retrieve bounds from cell/row partitions.
            double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
            double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
            if (hierarchicMode != 0) {
               break;
            }
            // The bounds are the union over all members, with rows giving one axis and cells the
            // other. Example: members in rows at 0 (size 40) and 40 (size 60), both in a cell at
            // 10 with spacing after 50, give top 0, bottom 100, left 10 and right 60, so the node
            // gets sizes 100 and 50 at location 0, 10.
            Iterator it2 = constraint.getMembers().iterator();
            while (it2.hasNext()) {
               Partition.Member member = (Partition.Member) it2.next();
               Item item = member.item;
               top = Math.min( top, item.getLocation() );
               bottom = Math.max( bottom, item.getLocation() + item.getSize() );

               PartitionCell cell = member.cell;
               left = Math.min( left, cell.getLocation() );
               right = Math.max( right, cell.getLocation() + cell.getSpacingAfter() );
               if (hierarchicMode != 0) {
                  break;
               }
            }

            // set bounds to node
            graph.setNodeSize( node, bottom - top, right - left );
            graph.setNodeLocation( node, top, left );
            cursor.next();
         }
      }
      {
         // Each edge at a resolved node has its path reset, because the node was given new bounds
         // above.
         NodeCursor cursor = nodes.nodeCursor();
         while (cursor.valid()) {
            Node node = cursor.node();
            EdgeCursor edges = node.edgeCursor();
            while (edges.valid()) {
               // reset the edge path
               OrthogonalRouter.resetEdge( graph, edges.edge() );
               edges.next();
               if (hierarchicMode != 0) {
                  break;
               }
            }
            // go for the next node in the list
            cursor.next();
            if (hierarchicMode != 0) {
               break;
            }
         }
      }

      // Runs while the mirrored grid is still registered, and writes into the original grid that
      // it reads from savedPrimary.
      applyPositions( graph );

      // restore data maps
      if (savedRepresentatives != null) {
         graph.setDataMap( LayoutKeys.representativeMap, savedRepresentatives );
      }
      else {
         graph.removeDataMap( LayoutKeys.representativeMap );
      }
      graph.setDataMap( PartitionGrid.partitionCellKey, savedSecondary );
      graph.setDataMap( PartitionGrid.partitionKey, savedPrimary );
   }

   /**
    * Returns false at the first node whose assignment is simple, meaning non-null and not
    * composite. It returns true when there is no assignment map, or when every assignment is
    * composite or missing.
    */
   private boolean allSettled( GraphLayoutBase graph ) {
      int hierarchicMode = HierarchicLayouter.mode;
      DataMap2 constraints = graph.getDataMap( PartitionGrid.partitionCellKey );
      if (constraints == null) {
         return true;
      }

      NodeCursor cursor = graph.nodeCursor();
      while (cursor.valid()) {
         Partition constraint = (Partition) constraints.get( cursor.node() );
         if (constraint != null && !constraint.isComposite()) {
            return false;
         }
         cursor.next();
         if (hierarchicMode != 0) {
            break;
         }
      }
      return true;
   }

   /**
    * Copies the mirrored layout back into the original grid taken from savedPrimary, using the
    * counterparts that mirrorGrid recorded for the current mode. Wherever mirrorGrid placed a
    * counterpart at a reversed index (max minus index), the position is taken from its far end:
    * location plus size for a row, location plus spacing after for a cell. Example in mode 0 with
    * reversed set: a counterpart row at 100 with size 30 gives the original row location 130 and
    * size 30.
    */
   private void applyPositions( GraphLayoutBase graph ) {
      int hierarchicMode = HierarchicLayouter.mode;
      PartitionGrid grid = (PartitionGrid) savedPrimary.get( graph );
      if (mode == 0) {
         {
            // Mode 0 keeps rows as rows and cells as cells; only the row order may have been
            // reversed.
            PathCursor cursor = grid.getRows().cursor();
            while (cursor.valid()) {
               Item item = (Item) cursor.current();
               Item last = (Item) itemMap.get( item );
               if (hierarchicMode != 0) {
                  return;
               }
               if (reversed) {
                  item.setLocation( last.getLocation() + last.getSize() );
                  if (hierarchicMode != 0) {
                     item.setLocation( last.getLocation() );
                  }
               }
               else {
                  item.setLocation( last.getLocation() );
               }
               item.setSize( last.getSize() );
               cursor.next();
            }
         }
         {
            PathCursor cursor = grid.getCells().cursor();
            while (cursor.valid()) {
               PartitionCell cell = (PartitionCell) cursor.current();
               PartitionCell last = (PartitionCell) gapMap.get( cell );

               cell.setLocation( last.getLocation() );
               cell.setSpacingAfter( last.getSpacingAfter() );
               cursor.next();
               if (hierarchicMode != 0) {
                  break;
               }
            }
         }
      }

      if (mode == 1) {
         // Mode 1 turned rows into cells and cells into rows, so each counterpart is of the other
         // type and a row's size comes from the cell's spacing after.
         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            PartitionCell last = (PartitionCell) itemMap.get( item );
            item.setLocation( last.getLocation() );
            item.setSize( last.getSpacingAfter() );
            cursor.next();
            if (hierarchicMode != 0) {
               return;
            }
         }

         // Cells were mapped to rows at reversed indices unless reversed is set, so their location
         // is the row's far end in that case.
         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            Item last = (Item) gapMap.get( cell );

            if (reversed) {
               cell.setLocation( last.getLocation() );
               if (hierarchicMode != 0) {
                  cell.setLocation( last.getLocation() + last.getSize() );
               }
            }
            else {
               cell.setLocation( last.getLocation() + last.getSize() );
            }
            cell.setSpacingAfter( last.getSize() );
            cursor2.next();
            if (hierarchicMode != 0) {
               break;
            }
         }
      }

      // Mode 3 mapped rows to cells at reversed indices, so each row takes the far end of its
      // counterpart cell.
      if (mode == 3) {
         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            PartitionCell last = (PartitionCell) itemMap.get( item );

            item.setLocation( last.getLocation() + last.getSpacingAfter() );
            item.setSize( last.getSpacingAfter() );
            cursor.next();
            if (hierarchicMode != 0) {
               return;
            }
         }
         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            Item last = (Item) gapMap.get( cell );

            if (reversed) {
               cell.setLocation( last.getLocation() + last.getSize() );
               if (hierarchicMode != 0) {
                  cell.setLocation( last.getLocation() );
               }
            }
            else {
               cell.setLocation( last.getLocation() );
            }
            cell.setSpacingAfter( last.getSize() );
            cursor2.next();
            if (hierarchicMode != 0) {
               break;
            }
         }
      }

      if (mode == 2) {
         // Mode 2 keeps the types but reversed the cell order always and the row order unless
         // reversed is set, hence the far-end positions below.
         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            Item last = (Item) itemMap.get( item );
            if (hierarchicMode != 0) {
               return;
            }

            if (reversed) {
               item.setLocation( last.getLocation() );
               if (hierarchicMode != 0) {
                  item.setLocation( last.getLocation() + last.getSize() );
               }
            }
            else {
               item.setLocation( last.getLocation() + last.getSize() );
            }
            item.setSize( last.getSize() );
            cursor.next();
         }

         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            PartitionCell last = (PartitionCell) gapMap.get( cell );

            cell.setLocation( last.getLocation() + last.getSpacingAfter() );
            cell.setSpacingAfter( last.getSpacingAfter() );
            cursor2.next();
            if (hierarchicMode != 0) {
               return;
            }
         }
      }
   }

   // updates the row sizes and locations
   private void assignSpans( GraphLayoutBase graph ) {
      int hierarchicMode = HierarchicLayouter.mode;
      // Without a registered grid, nothing is sized.
      PartitionGrid grid = PartitionGrid.getPartitionGrid( graph );
      if (grid == null) {
         return;
      }

      // The slot map installed by buildSegments is dropped and the map that held the key before is
      // put back, so the key ends up as it was found.
      graph.removeDataMap( sentinel );
      if (anchor != null) {
         graph.setDataMap( sentinel, anchor );
      }
      EdgeList2 rows = grid.getRows();
      if (rows != null) {
         EdgeList2 run;
         Iterator it = rows.iterator();
         while (true) {
            if (it.hasNext()) {
               Item item = (Item) it.next();
               // Rows that are not anchor rows have no slot and are skipped here; they are placed
               // either in the run before their anchor or in the trailing run.
               SortKey key = (SortKey) segmentByItem.get( item );
               if (key == null) {
                  continue;
               }

               // Each run starts at the slot's spacing before and its rows are stacked at their
               // minimum heights; the anchor row takes the rest of the slot's offset. Example:
               // spacing before 100, offset 90 and run rows of 20 and 30 give locations 100 and
               // 120, and the anchor row starts at 150 with size 40.
               double previous = key.getSpacingBefore();
               double offsetMinimum = 0.0;

               run = (EdgeList2) itemsBySegment.get( key );
               if (hierarchicMode != 0) {
                  break;
               }
               if (run != null) {
                  PathCursor cursor = run.cursor();
                  while (cursor.valid()) {
                     Item runItem = (Item) cursor.current();
                     runItem.setLocation( previous );
                     runItem.setSize( runItem.getMinimumHeight() );
                     offsetMinimum += runItem.getSize();
                     previous += runItem.getSize();
                     cursor.next();
                     if (hierarchicMode != 0) {
                        break;
                     }
                  }
               }
               item.setLocation( previous );
               item.setSize( key.getOffset() - offsetMinimum );
               continue;
            }
            // Once the iterator is exhausted, the loop exits with run holding the trailing run
            // from buildSegments, which may be null.
            run = lastRun;
            break;
         }

         // the trailing run is stacked upwards from the end of the last anchor row
         if (run != null) {
            // The trailing run is stacked backwards from the end of the last anchor row, and that
            // row shrinks by the run's total. Example: the anchor row is at 200 with size 80, so
            // it ends at 280. Trailing rows of minimum size 10 and 20 are then placed at 260 and
            // 250, and the anchor row ends up with size 50.
            // Without any anchor row the run ends at the sum of its minimum sizes, so it starts
            // at 0.
            double position = 0.0;
            if (lastItem != null) {
               position = lastItem.getLocation() + lastItem.getSize();
            }
            else {
               for (Iterator rit = lastRun.iterator(); rit.hasNext();) {
                  position += ((Item) rit.next()).getMinimumHeight();
               }
            }
            // Reverses lastRun in place, so the row that comes last in sorted order is placed
            // first, at the end, and each following row goes directly before it.
            lastRun.reverse();
            PathCursor cursor2 = lastRun.cursor();
            while (cursor2.valid()) {
               Item item2 = (Item) cursor2.current();
               position -= item2.getMinimumHeight();
               item2.setLocation( position );
               item2.setSize( item2.getMinimumHeight() );
               cursor2.next();
               if (hierarchicMode != 0) {
                  return;
               }
            }

            if (lastItem != null) {
               lastItem.setSize( position - lastItem.getLocation() );
            }
         }
      }
   }

   /**
    * Stacks rows at their minimum heights from 0, then cells at their minimum widths from 0.
    * Example: rows of 30 and 50 get locations 0 and 30; cells of 40 and 60 get locations 0 and 40.
    */
   private void assignStarts( PartitionGrid grid ) {
      int hierarchicMode = HierarchicLayouter.mode;
      double position = 0;
      for (int i = 0; i < grid.getRows().size(); i++) {
         Item row = grid.getRow( i );
         row.setLocation( position );
         row.setSize( row.getMinimumHeight() );
         position += row.getSize();
         if (hierarchicMode != 0) {
            break;
         }
      }

      // Cells restart at 0 on their own axis instead of continuing after the rows.
      if (hierarchicMode == 0) {
         position = 0;
      }
      for (int i = 0; i < grid.getCells().size(); i++) {
         PartitionCell cell = grid.getCell( i );
         cell.setLocation( position );
         cell.setSpacingAfter( cell.getMinimumWidth() );
         position += cell.getSpacingAfter();
         if (hierarchicMode != 0) {
            return;
         }
      }
   }

   /**
    * Returns the nodes whose assignment is composite; the list is empty when the graph has no
    * compaction data or no assignment map. For each node with a missing or simple assignment, it
    * follows the compaction successors past nodes with composite assignments and stores the first
    * node reached in a map that becomes the representative map.
    */
   private NodeList collectResolved( GraphLayoutBase graph ) {
      int hierarchicMode = HierarchicLayouter.mode;
      NodeList resolved = new NodeList();
      if (CompactionGraph.hasCompactionData( graph )) {
         DataMap2 replacements = graph.getDataMap( LayoutKeys.replacements );
         CompactionGraph compactionGraph = new CompactionGraph( graph );
         DataMap2 constraints = graph.getDataMap( PartitionGrid.partitionCellKey );
         if (constraints != null) {
            NodeMap memory = ArrayWrappers.newNodeMap();
            NodeCursor cursor = graph.nodeCursor();
            while (cursor.valid()) {
               Node node = cursor.node();
               Partition constraint = (Partition) constraints.get( node );
               if (hierarchicMode != 0) {
                  return resolved;
               }
               if ((constraint == null) || !constraint.isComposite()) {
                  // skip successors whose constraint is composite
                  Node prev = compactionGraph.successor( node );
                  Partition prevC = (Partition) constraints.get( prev );
                  while (prevC != null) {
                     if (!prevC.isComposite()) {
                        break;
                     }
                     prev = compactionGraph.successor( prev );
                     prevC = (Partition) constraints.get( prev );
                     if (hierarchicMode != 0) {
                        break;
                     }
                  }
                  // A reached node that has an entry in the replacements map is stored as that
                  // replacement instead.
                  memory.set( node, (replacements == null || replacements.get( prev ) == null) ? prev : replacements.get( prev ) );

                  if (hierarchicMode != 0) {
                     resolved.add( node );
                  }
               }
               else {
                  resolved.add( node );
               }
               cursor.next();
            }

            // This overwrites the caller's representative map, which doLayout saved before the
            // call and restores at the end.
            graph.setDataMap( LayoutKeys.representativeMap, memory );
         }
      }
      return resolved;
   }

   /**
    * Splits the sorted mirrored rows into slots and registers each node's slot under the swimlane
    * key. A row referenced as anchor by some simple assignment closes a run: the rows before it
    * are stored with its slot, and rows after the last anchor form the trailing run. Example: rows
    * A (10), B (20, anchor) and C (15) give a slot from B with minimum width 20 + 10 = 30 and run
    * [A]; C becomes the trailing run and raises that slot's minimum width to 45 and its maximum
    * width by 15.
    */
   private void buildSegments( final PartitionGrid grid, GraphLayoutBase graph ) {
      int hierarchicMode = HierarchicLayouter.mode;
      // All segment state is rebuilt on each call, so nothing from an earlier layout carries over.
      segmentByItem = new HashMap();
      itemsBySegment = new HashMap();
      SlotCollector slots = new SlotCollector();
      lastRun = null;
      lastItem = null;
      // collect all anchor rows referenced by a simple constraint
      HashSet anchors = new HashSet();
      anchors.add( null ); // default anchor
      // These are the mirrored assignments installed by mirrorGrid, so the anchors collected here
      // come from the mirrored grid.
      DataMap2 constraints = graph.getDataMap( PartitionGrid.partitionCellKey );
      NodeCursor cursor2 = graph.nodeCursor();
      while (cursor2.valid()) {
         Partition constraint = (Partition) constraints.get( cursor2.node() );
         if (constraint != null && !constraint.isComposite()) {
            anchors.add( constraint.getAnchor() );
         }
         cursor2.next();
         if (hierarchicMode != 0) {
            break;
         }
      }
      EdgeList2 rows = grid.getRows();
      if ((rows != null) && !rows.isEmpty()) {
         // sort the rows
         ComparisonUtil.sort( rows, null );
         // split the rows into runs of non-anchor rows, each closed by an anchor row
         Iterator it = rows.iterator();
         while (it.hasNext()) {
            EdgeList2 current = new EdgeList2();
            double offset = 0.0;
            if (hierarchicMode != 0) {
               return;
            }
            Item item = (Item) it.next();
            // Collects non-anchor rows and adds up their minimum heights until an anchor row is
            // reached or the rows run out.
            while (!anchors.contains( item )) {
               offset += item.getMinimumHeight();
               current.add( item );
               if (!it.hasNext()) {
                  break;
               }
               item = (Item) it.next();
            }

            // The inner loop can also stop on a last row that is not an anchor; that case becomes
            // the trailing run below.
            if (anchors.contains( item )) {
               SortKey slot = slots.addSlot( item );
               // The slot's ratio and minimum width grow by the total height of the run before the
               // anchor.
               slot.setRatio( slot.getRatio() + offset );
               slot.setMinimumWidth( slot.getMinimumWidth() + offset );
               // map of SortKey to a single segment
               itemsBySegment.put( slot, current );
               // map of Item to the segment key (not the item)
               segmentByItem.put( item, slot );
               lastItem = item;
            }
            else {
               // a trailing run without anchor row is added to the slot of the last anchor row
               lastRun = current;
               SortKey slot = (SortKey) segmentByItem.get( lastItem );
               // A trailing run has no anchor row of its own, so its minimum sizes are added to
               // the slot of the most recent anchor row. Without any anchor row there is no slot.
               if (slot != null) {
                  slot.setMaximumWidth( slot.getMaximumWidth() + offset );
                  slot.setMinimumWidth( slot.getMinimumWidth() + offset );
               }
               if (hierarchicMode != 0) {
                  break;
               }
            }
         }

         // map each node with a simple constraint to the slot of its anchor row
         NodeMap memory = ArrayWrappers.newNodeMap();
         NodeCursor cursor = graph.nodeCursor();
         while (true) {
            if (cursor.valid()) {
               Node node = cursor.node();
               Partition constraint = (Partition) constraints.get( node );
               if (hierarchicMode != 0) {
                  break;
               }
               if (constraint != null && !constraint.isComposite()) {
                  memory.set( node, (SortKey) segmentByItem.get( constraint.getAnchor() ) );
               }
               cursor.next();
               continue;
            }
            // The previous map under the swimlane key is saved after all nodes are mapped and
            // before the new map replaces it; assignSpans restores it later.
            anchor = graph.getDataMap( sentinel );
            break;
         }

         graph.setDataMap( sentinel, memory );
      }
   }

   /**
    * Builds a second grid from the original rows and cells as the orientation mode directs, and
    * records each original-to-mirrored pair in itemMap and gapMap. It then re-registers both
    * partition maps so that every node's assignment points into the new grid. Modes 1 and 3 swap
    * rows and cells, and each mode reverses some index order depending on the reversed flag.
    * Example in mode 0 with reversed set and 4 rows: original row 1 becomes mirrored row 3 - 1 =
    * 2, with its spacing before and after swapped.
    */
   private PartitionGrid mirrorGrid( GraphLayoutBase graph, PartitionGrid grid ) {
      int hierarchicMode = HierarchicLayouter.mode;
      // Both flags are kept in fields because applyPositions needs the same choice to map the
      // results back.
      mode = grid.getPartitionOrientation( graph );
      reversed = grid.isHorizontalPartition( graph );

      gapMap = new HashMap();
      itemMap = new HashMap();
      DataMap2 constraints = graph.getDataMap( PartitionGrid.partitionCellKey );
      PartitionGrid grid2 = null;
      NodeMap memory = ArrayWrappers.newNodeMap();
      if (mode == 0) {
         // max is the last row index and is used to reverse the row order.
         int max = grid.getRows().size() - 1;
         grid2 = new PartitionGrid( grid.getCells().size(), grid.getRows().size() );
         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            if (hierarchicMode != 0) {
               return grid2;
            }
            Item itemI;
            if (reversed) {
               // inverse ordering
               itemI = grid2.getRow( max - item.getIndex() );
               itemI.setSpacingAfter( item.getSpacingBefore() );
               itemI.setSpacingBefore( item.getSpacingAfter() );
               if (hierarchicMode != 0) {
                  itemI = grid2.getRow( item.getIndex() );
                  itemI.setSpacingAfter( item.getSpacingAfter() );
                  itemI.setSpacingBefore( item.getSpacingBefore() );
               }
            }
            else {
               itemI = grid2.getRow( item.getIndex() );
               itemI.setSpacingAfter( item.getSpacingAfter() );
               itemI.setSpacingBefore( item.getSpacingBefore() );
            }
            itemI.setResizable( item.isResizable() );
            itemI.setMinimumHeight( item.getMinimumHeight() );
            itemI.setRatio( item.getRatio() );
            itemMap.put( item, itemI );
            cursor.next();
         }

         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            // In mode 0, cells keep their index and their properties unchanged.
            PartitionCell cellI = grid2.getCell( cell.getIndex() );
            cellI.setResizable( cell.isResizable() );
            cellI.setMinimumWidth( cell.getMinimumWidth() );
            cellI.setMinimumHeight( cell.getMinimumHeight() );
            cellI.setSpacingBefore( cell.getSpacingBefore() );
            cellI.setRatio( cell.getRatio() );
            gapMap.put( cell, cellI );
            cursor2.next();
            if (hierarchicMode != 0) {
               return grid2;
            }
         }

         // mirror partitions
         NodeCursor cursor3 = graph.nodeCursor();
         while (cursor3.valid()) {
            Node node = cursor3.node();
            Partition constraint = (Partition) constraints.get( node );
            if (hierarchicMode != 0) {
               return grid2;
            }
            // A node without an assignment gets none in the mirrored map.
            if (constraint != null) {
               // A composite assignment is rebuilt from the counterparts of all its members; a
               // simple one is rebuilt from the counterparts of its cell and anchor row.
               if (constraint.isComposite()) {
                  // compute new partition content from old rows and cells
                  EdgeList2 rows = new EdgeList2();
                  EdgeList2 cells = new EdgeList2();
                  Iterator cit = constraint.getMembers().iterator();
                  while (cit.hasNext()) {
                     Partition.Member member = (Partition.Member) cit.next();
                     cells.add( (PartitionCell) gapMap.get( member.cell ) );
                     rows.add( (Item) itemMap.get( member.item ) );
                     if (hierarchicMode != 0) {
                        break;
                     }
                  }
                  // create partition in new grid.
                  memory.set( node, grid2.createPartition( cells, rows ) );
                  if (hierarchicMode != 0) {
                     memory.set( node, grid2.createCellRowPartition( (PartitionCell) gapMap.get( constraint.getCell() ), (Item) itemMap.get( constraint.getAnchor() ) ) );
                  }
               }
               else {
                  // mirror partition
                  memory.set( node, grid2.createCellRowPartition( (PartitionCell) gapMap.get( constraint.getCell() ), (Item) itemMap.get( constraint.getAnchor() ) ) );
               }
            }
            cursor3.next();
         }
      }
      else if (mode == 1) {
         // Mode 1 passes the grid dimensions in the opposite order from mode 0, because each row
         // becomes the cell with the same index and each cell becomes a row.
         grid2 = new PartitionGrid( grid.getRows().size(), grid.getCells().size() );

         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            PartitionCell grid_cell = grid2.getCell( item.getIndex() );
            grid_cell.setResizable( item.isResizable() );
            // Row properties land on different cell fields: minimum height becomes minimum width,
            // spacing before becomes minimum height, and spacing after becomes spacing before.
            grid_cell.setMinimumWidth( item.getMinimumHeight() );
            grid_cell.setMinimumHeight( item.getSpacingBefore() );
            grid_cell.setSpacingBefore( item.getSpacingAfter() );
            grid_cell.setRatio( item.getRatio() );
            itemMap.put( item, grid_cell );
            cursor.next();
            if (hierarchicMode != 0) {
               return grid2;
            }
         }

         int cellMax = grid.getCells().size() - 1;
         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            if (hierarchicMode != 0) {
               return grid2;
            }
            Item result;
            if (reversed) {
               // Cells keep their index as rows when reversed is set; otherwise their order is
               // reversed using cellMax.
               result = grid2.getRow( cell.getIndex() );
               result.setSpacingAfter( cell.getSpacingBefore() );
               result.setSpacingBefore( cell.getMinimumHeight() );
            }
            else {
               result = grid2.getRow( cellMax - cell.getIndex() );
               result.setSpacingAfter( cell.getMinimumHeight() );
               result.setSpacingBefore( cell.getSpacingBefore() );
            }
            result.setResizable( cell.isResizable() );
            result.setMinimumHeight( cell.getMinimumWidth() );
            result.setRatio( cell.getRatio() );
            gapMap.put( cell, result );
            cursor2.next();
         }

         NodeCursor cursor3 = graph.nodeCursor();
         while (cursor3.valid()) {
            Node node = cursor3.node();
            Partition constraint = (Partition) constraints.get( node );
            if (hierarchicMode != 0) {
               return grid2;
            }
            if (constraint != null) {
               if (constraint.isComposite()) {
                  // get row constraints on cells and cell constraints on rows.
                  EdgeList2 row = new EdgeList2();
                  EdgeList2 temp = new EdgeList2();

                  Iterator it = constraint.getMembers().iterator();
                  while (it.hasNext()) {
                     Partition.Member member = (Partition.Member) it.next();
                     // Member rows go into the cell list and member cells into the row list,
                     // matching the swap of rows and cells.
                     temp.add( (PartitionCell) itemMap.get( member.item ) );
                     row.add( (Item) gapMap.get( member.cell ) );
                     if (hierarchicMode != 0) {
                        break;
                     }
                  }
                  memory.set( node, grid2.createPartition( temp, row ) );
                  if (hierarchicMode != 0) {
                     memory.set( node, grid2.createCellRowPartition( (PartitionCell) itemMap.get( constraint.getAnchor() ), (Item) gapMap.get( constraint.getCell() ) ) );
                  }
               }
               else {
                  // The anchor row's counterpart is a cell and the cell's counterpart is a row, so
                  // the arguments trade places relative to mode 0.
                  memory.set( node, grid2.createCellRowPartition( (PartitionCell) itemMap.get( constraint.getAnchor() ), (Item) gapMap.get( constraint.getCell() ) ) );
               }
            }
            cursor3.next();
         }
      }
      else if (mode == 3) {
         // reverse partition grid
         grid2 = new PartitionGrid( grid.getRows().size(), grid.getCells().size() );
         int max = grid.getRows().size() - 1;

         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            // Rows become cells at the reversed index, so the last row becomes cell 0.
            PartitionCell grid_cell = grid2.getCell( max - item.getIndex() );
            grid_cell.setResizable( item.isResizable() );
            grid_cell.setMinimumWidth( item.getMinimumHeight() );
            grid_cell.setMinimumHeight( item.getSpacingAfter() );
            grid_cell.setSpacingBefore( item.getSpacingBefore() );
            grid_cell.setRatio( item.getRatio() );
            itemMap.put( item, grid_cell );
            cursor.next();
            if (hierarchicMode != 0) {
               return grid2;
            }
         }

         int max2 = grid.getCells().size() - 1;
         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            if (hierarchicMode != 0) {
               return grid2;
            }
            Item result;
            // Cells become rows at the reversed index only when reversed is set.
            if (reversed) {
               result = grid2.getRow( max2 - cell.getIndex() );
               result.setSpacingAfter( cell.getMinimumHeight() );
               result.setSpacingBefore( cell.getSpacingBefore() );
               if (hierarchicMode != 0) {
                  result = grid2.getRow( cell.getIndex() );
                  result.setSpacingAfter( cell.getSpacingBefore() );
                  result.setSpacingBefore( cell.getMinimumHeight() );
               }
            }
            else {
               result = grid2.getRow( cell.getIndex() );
               result.setSpacingAfter( cell.getSpacingBefore() );
               result.setSpacingBefore( cell.getMinimumHeight() );
            }
            result.setResizable( cell.isResizable() );
            result.setMinimumHeight( cell.getMinimumWidth() );
            result.setRatio( cell.getRatio() );
            gapMap.put( cell, result );
            cursor2.next();
         }

         NodeCursor cursor3 = graph.nodeCursor();
         while (cursor3.valid()) {
            Node node = cursor3.node();
            Partition constraint = (Partition) constraints.get( node );
            if (hierarchicMode != 0) {
               return grid2;
            }

            if (constraint != null) {
               if (constraint.isComposite()) {
                  // get row constraints on cells and cell constraints on rows.
                  EdgeList2 row = new EdgeList2();
                  EdgeList2 members = new EdgeList2();

                  Iterator it = constraint.getMembers().iterator();
                  while (it.hasNext()) {
                     Partition.Member member = (Partition.Member) it.next();
                     members.add( (PartitionCell) itemMap.get( member.item ) );
                     row.add( (Item) gapMap.get( member.cell ) );
                     if (hierarchicMode != 0) {
                        break;
                     }
                  }
                  memory.set( node, grid2.createPartition( members, row ) );
                  if (hierarchicMode != 0) {
                     memory.set( node, grid2.createCellRowPartition( (PartitionCell) itemMap.get( constraint.getAnchor() ), (Item) gapMap.get( constraint.getCell() ) ) );
                  }
               }
               else {
                  memory.set( node, grid2.createCellRowPartition( (PartitionCell) itemMap.get( constraint.getAnchor() ), (Item) gapMap.get( constraint.getCell() ) ) );
               }
            }
            cursor3.next();
         }
      }
      else if (mode == 2) {
         // Mode 2 keeps rows and cells as they are, but it always reverses the cell order and
         // reverses the row order unless reversed is set.
         grid2 = new PartitionGrid( grid.getCells().size(), grid.getRows().size() );
         int max = grid.getRows().size() - 1;
         PathCursor cursor = grid.getRows().cursor();
         while (cursor.valid()) {
            Item item = (Item) cursor.current();
            if (hierarchicMode != 0) {
               return grid2;
            }

            Item grid_row;
            if (reversed) {
               grid_row = grid2.getRow( item.getIndex() );
               grid_row.setSpacingAfter( item.getSpacingAfter() );
               grid_row.setSpacingBefore( item.getSpacingBefore() );
            }
            else {
               grid_row = grid2.getRow( max - item.getIndex() );
               grid_row.setSpacingAfter( item.getSpacingBefore() );
               grid_row.setSpacingBefore( item.getSpacingAfter() );
            }
            grid_row.setResizable( item.isResizable() );
            grid_row.setMinimumHeight( item.getMinimumHeight() );
            grid_row.setRatio( item.getRatio() );
            itemMap.put( item, grid_row );
            cursor.next();
         }

         int max2 = grid.getCells().size() - 1;
         PathCursor cursor2 = grid.getCells().cursor();
         while (cursor2.valid()) {
            PartitionCell cell = (PartitionCell) cursor2.current();
            PartitionCell cell_grid = grid2.getCell( max2 - cell.getIndex() );
            cell_grid.setResizable( cell.isResizable() );
            cell_grid.setMinimumWidth( cell.getMinimumWidth() );
            // Spacing before and minimum height trade places between the original and the mirrored
            // cell.
            cell_grid.setMinimumHeight( cell.getSpacingBefore() );
            cell_grid.setSpacingBefore( cell.getMinimumHeight() );
            cell_grid.setRatio( cell.getRatio() );
            gapMap.put( cell, cell_grid );
            cursor2.next();
            if (hierarchicMode != 0) {
               return grid2;
            }
         }

         NodeCursor cursor3 = graph.nodeCursor();
         while (cursor3.valid()) {
            Node node = cursor3.node();
            Partition constraint = (Partition) constraints.get( node );
            if (hierarchicMode != 0) {
               return grid2;
            }
            if (constraint != null) {
               if (constraint.isComposite()) {
                  EdgeList2 row = new EdgeList2();
                  EdgeList2 temp = new EdgeList2();

                  Iterator it = constraint.getMembers().iterator();
                  while (it.hasNext()) {
                     Partition.Member member = (Partition.Member) it.next();
                     temp.add( (PartitionCell) gapMap.get( member.cell ) );
                     row.add( (Item) itemMap.get( member.item ) );
                     if (hierarchicMode != 0) {
                        break;
                     }
                  }
                  memory.set( node, grid2.createPartition( temp, row ) );
                  if (hierarchicMode != 0) {
                     memory.set( node, grid2.createCellRowPartition( (PartitionCell) gapMap.get( constraint.getCell() ), (Item) itemMap.get( constraint.getAnchor() ) ) );
                  }
               }
               else {
                  memory.set( node, grid2.createCellRowPartition( (PartitionCell) gapMap.get( constraint.getCell() ), (Item) itemMap.get( constraint.getAnchor() ) ) );
               }
            }
            cursor3.next();
         }
      }

      // The mirrored assignments and a constant provider that returns grid2 replace the caller's
      // maps; doLayout restores the saved maps afterwards.
      graph.setDataMap( PartitionGrid.partitionCellKey, memory );
      graph.setDataMap( PartitionGrid.partitionKey, DataProviders.createConstant( grid2 ) );

      return grid2;
   }
}
