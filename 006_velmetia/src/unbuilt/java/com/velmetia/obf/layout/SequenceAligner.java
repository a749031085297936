/*
 * Aligns the child lists of two nodes as an order-preserving sequence of pairs. build() grows a
 * DAG from startCell: each cell is a (left, right) index pair linked to every pair with both
 * indices larger, and cells whose row or column is exhausted link to endCell. traceBestPath()
 * orders the cells topologically, scores paths by summing (maxDistance - distance) per step, and
 * backtracks the best one. build() must run before traceBestPath().
 */
package com.velmetia.obf.layout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Aligns the children of two elements by finding the best scoring path through a DAG of candidate pairs.
 */
public class SequenceAligner<L, R> {

	static class Cell {

		final int leftIndex;

		final int rightIndex;

		/**
		 * Levenshtein distance of the two texts when the matcher accepts the pair, 1000 otherwise;
		 * start and end cells use 0.
		 */
		final int distance;

		final List<Edge> incoming = new ArrayList<Edge>();

		final List<Edge> outgoing = new ArrayList<Edge>();

		/**
		 * The best score so far (higher is better).
		 */
		int score;

		/**
		 * Best predecessor found so far.
		 */
		Cell previous;

		Cell(int leftIndex, int rightIndex, int distance) {
			this.leftIndex = leftIndex;
			this.rightIndex = rightIndex;
			this.distance = distance;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("(");
			builder.append(leftIndex);
			builder.append("|");
			builder.append(rightIndex);
			builder.append(")");
			return builder.toString();
		}
	}

	static class Edge {

		final Cell from, to;

		Edge(Cell from, Cell to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * The cost of an edge is its target's distance, so an edge into endCell always scores the
		 * full maxDistance.
		 */
		int getDistance() {
			return to.distance;
		}
	}

	private final PairMatcher<L, R> matcher;

	final List<L> leftItems;

	final List<R> rightItems;

	final Cell startCell;

	final Cell endCell;

	private final Cell[] cells;

	/**
	 * Largest distance among the created cells; it becomes 1000 as soon as any pair is rejected.
	 */
	private int maxDistance = 0;

	public SequenceAligner(PairMatcher<L, R> matcher, L leftRoot, R rightRoot) {
		this.matcher = matcher;
		this.leftItems = matcher.leftTree.getChildren(leftRoot);
		this.rightItems = matcher.rightTree.getChildren(rightRoot);

		startCell = new Cell(-1, -1, 0);
		endCell = new Cell(Integer.MAX_VALUE, Integer.MAX_VALUE, 0);

		// Flat row-major grid whose entries stay null until createCell fills them.
		this.cells = new Cell[leftItems.size() * rightItems.size()];
	}

	public List<Cell> traceBestPath() {
		/* determine the order of the states based on the DAG structure. */
		ArrayList<Cell> sorted = new ArrayList<SequenceAligner.Cell>();
		// Walking incoming edges back from endCell adds every predecessor before its successors,
		// and only cells that reach endCell are scored.
		visit(endCell, sorted, new HashSet<Cell>());

		/* use dynamic programming to find the best path score for each cell. */
		for (Cell before : sorted) {
			for (Edge edge : before.outgoing) {
				// With maxDistance 1000, a step to a cell of distance 3 adds 997, while a rejected
				// pair adds 0. Because of <=, ties go to the predecessor processed later.
				int currentScore = before.score + (maxDistance - edge.getDistance());
				Cell next = edge.to;
				if (next.score <= currentScore) {
					next.score = currentScore;
					next.previous = before;
				}
			}
		}

		/* backtrack the path from the end the best path. */
		List<Cell> result = new ArrayList<Cell>();
		// The path comes out last pair first and excludes both sentinels; it is empty when
		// startCell links straight to endCell.
		Cell now = endCell.previous;
		while (now != startCell) {
			result.add(now);
			now = now.previous;
		}
		return result;
	}

	private void visit(Cell now, List<Cell> sorted, Set<Cell> done) {
		if (done.add(now)) {
			for (Edge edge : now.incoming) {
				visit(edge.from, sorted, done);
			}
			sorted.add(now);
		}
	}

	public Cell getCell(int leftIndex, int rightIndex) {
		return cells[index(leftIndex, rightIndex)];
	}

	public Cell createCell(int leftIndex, int rightIndex) {
		L leftItem = leftItems.get(leftIndex);
		R rightItem = rightItems.get(rightIndex);
		int distance = 1000; // invalid pair.
		if (matcher.matches(leftItem, rightItem)) {
			distance = StringUtils.getLevenshteinDistance(matcher.leftTextProvider().getText(leftItem),
					matcher.rightTextProvider().getText(rightItem));
		}
		if (distance > maxDistance) {
			maxDistance = distance;
		}
		Cell result = new Cell(leftIndex, rightIndex, distance);
		this.cells[index(leftIndex, rightIndex)] = result;
		return result;
	}

	private int index(int leftIndex, int rightIndex) {
		// With 3 right items, the pair (2,1) maps to 2*3+1 = 7.
		return leftIndex * rightItems.size() + rightIndex;
	}

	public void addEdge(Cell from, Cell to) {
		Edge edge = new Edge(from, to);
		from.outgoing.add(edge);
		to.incoming.add(edge);
	}

	public void build() {
		connect(startCell);
	}

	/**
	 * Links the cell to every pair below and to the right of it. Only newly created cells are
	 * expanded recursively, so each cell is connected exactly once.
	 */
	private void connect(Cell cell) {
		int firstLeftIndex = cell.leftIndex + 1;
		int firstRightIndex = cell.rightIndex + 1;
		for (int leftIndex = firstLeftIndex; leftIndex < leftItems.size(); leftIndex++) {
			for (int rightIndex = firstRightIndex; rightIndex < rightItems.size(); rightIndex++) {
				boolean found = true;
				Cell next = getCell(leftIndex, rightIndex);
				if (next == null) {
					found = false;
					next = createCell(leftIndex, rightIndex);
				}
				addEdge(cell, next);
				if (!found) {
					connect(next);
				}
			}
		}
		// An empty list on either side makes startCell link directly to endCell.
		if (firstLeftIndex == leftItems.size() || firstRightIndex == rightItems.size()) {
			addEdge(cell, endCell);
		}
	}
}
