package com.velmetia.layout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Aligns the children of two nodes. Each pair of children forms a cell whose cost is the
 * Levenshtein distance of their names (or 1000 if they cannot be matched). Every cell is
 * connected to all cells with higher row and column indices, and the path with the highest
 * total weight from the start node to the end node describes the alignment.
 */
public class PathAligner<L, R> {
   private final GraphMatcher<L, R> context;

   final List<L> leftItems;
   final List<R> rightItems;
   final Cell startNode;
   final Cell endNode;
   private final Cell[] cells;
   /**
    * This is the highest cell cost created so far. computePath uses it to turn costs into
    * non-negative weights, so it must run after buildGraph.
    */
   private int maxCost = 0;

   static class Cell {
      final int row;
      final int col;
      final int cost;
      final List<Edge> incoming = new ArrayList<Edge>();
      final List<Edge> outgoing = new ArrayList<Edge>();
      // computed afterwards
      int distance;
      Cell previous;

      Cell(int row, int col, int cost) {
         this.row = row;
         this.col = col;
         this.cost = cost;
      }

      @Override
      public String toString() {
         return new StringBuilder().append("(").append(row).append("|").append(col).append(")").toString();
      }
   }

   static class Edge {
      final Cell from;
      final Cell to;

      Edge(Cell from, Cell to) {
         this.from = from;
         this.to = to;
      }

      int getWeight() {
         return to.cost;
      }
   }

   public PathAligner(GraphMatcher<L, R> context, L left, R right) {
      this.context = context;
      this.leftItems = context.leftAccessor.getChildren(left);
      this.rightItems = context.rightAccessor.getChildren(right);
      // Row and column -1 make expansion from the start node begin at cell (0,0). The end node
      // lies beyond every cell.
      startNode = new Cell(-1, -1, 0);
      endNode = new Cell(Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
      this.cells = new Cell[leftItems.size() * rightItems.size()];
   }

   /**
    * Visits all reachable nodes in topological order and tries to update the
    * predecessor and distance of their successors. Due to the topological order,
    * each node has its final distance at the time it is handled.
    * @return the cells of an optimal path, starting next to the end node.
    */
   public List<Cell> computePath() {
      List<Cell> order = new ArrayList<Cell>();
      // Starting at the end node, only cells from which the end is reachable are ordered,
      // predecessors before successors.
      visitNode(endNode, order, new HashSet<Cell>());
      for (Cell current : order) {
         for (Edge edge : current.outgoing) {
            Cell toUpdate = edge.to;
            // The weight is inverted so the longest path prefers cheap cells. With maxCost 1000, a
            // cost of 3 adds 997 and an unmatchable cell adds 0.
            int newDistance = current.distance + (maxCost - edge.getWeight());
            // On equal distances, the predecessor handled later wins.
            if (toUpdate.distance <= newDistance) {
               toUpdate.distance = newDistance;
               toUpdate.previous = current;
            }
         }
      }
      List<Cell> result = new ArrayList<Cell>();
      // This walks back from the end, so the list runs from the last aligned cell to the first. It
      // is empty when no cell lies on the path.
      Cell current = endNode.previous;
      while (current != startNode) {
         result.add(current);
         current = current.previous;
      }
      return result;
   }

   /**
    * Visit all the predecessor nodes in topological order and add them to the order list.
    * @param current the node to visit
    * @param order the collected order
    * @param visited the set of visited nodes
    */
   private void visitNode(Cell current, List<Cell> order, Set<Cell> visited) {
      if (!visited.add(current)) {
         return;
      }
      for (Edge edge : current.incoming) {
         visitNode(edge.from, order, visited);
      }
      order.add(current);
   }

   public Cell getCell(int row, int col) {
      return cells[cellIndex(row, col)];
   }

   public Cell createCell(int row, int col) {
      L first = leftItems.get(row);
      R second = rightItems.get(col);
      int distance = 1000;
      if (context.isMatchable(first, second)) {
         String leftName = context.getLeftAccessor().getName(first);
         String rightName = context.getRightAccessor().getName(second);
         distance = StringUtils.getLevenshteinDistance(leftName, rightName);
      }
      if (distance > maxCost) {
         maxCost = distance;
      }
      Cell result = new Cell(row, col, distance);
      cells[cellIndex(row, col)] = result;
      return result;
   }

   private int cellIndex(int row, int col) {
      // For example, with 4 right items, cell (2,1) sits at index 9.
      return row * rightItems.size() + col;
   }

   public void addEdge(Cell from, Cell to) {
      Edge edge = new Edge(from, to);
      from.outgoing.add(edge);
      to.incoming.add(edge);
   }

   public void buildGraph() {
      expandNode(startNode);
   }

   /**
    * A cell is expanded only when it is first created, so each cell gets its outgoing edges once.
    */
   private void expandNode(Cell current) {
      int startRow = current.row + 1;
      int startCol = current.col + 1;
      for (int row = startRow; row < leftItems.size(); row++) {
         for (int col = startCol; col < rightItems.size(); col++) {
            boolean nodeExpanded = true;
            Cell found = getCell(row, col);
            if (null == found) {
               found = createCell(row, col);
               nodeExpanded = false;
            }
            addEdge(current, found);
            if (!nodeExpanded) {
               expandNode(found);
            }
         }
      }
      // Only cells in the last row or last column lead to the end node. The start node does so
      // only when one side has no items.
      if (startRow == leftItems.size()) {
         addEdge(current, endNode);
      } else if (startCol == rightItems.size()) {
         addEdge(current, endNode);
      }
   }
}
