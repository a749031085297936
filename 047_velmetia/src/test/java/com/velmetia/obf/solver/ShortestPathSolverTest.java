package com.velmetia.obf.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labeling.PlacedLabel;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShortestPathSolverTest {

	private final ConflictGraph graph = new ConflictGraph();
	private final NodeMap labels = graph.createNodeMap();
	private final NodeMap labelIndex = graph.createNodeMap();
	private final EdgeMap costs = graph.createEdgeMap();

	// two labels (0 and 1) with two candidates each; a1 and b1 lie at their labels' places, a1 and
	// b1 overlap
	private final Node a1 = candidate(0, 0), a2 = candidate(0, 10), b1 = candidate(1, 1), b2 = candidate(1, 5);

	private Node candidate(int label, double offset) {
		Node node = graph.createNode();
		PlacedLabel placed = new PlacedLabel(new LabelBox(0, 0, 10, 10), null, null);
		placed.setOffsetX(offset);
		labels.set(node, placed);
		labelIndex.setInt(node, label);
		return node;
	}

	private List<Node> solve(byte mode, double overlapCost, Blocker... blockers) {
		Edge overlap = graph.createEdge(a1, b1);
		costs.setDouble(overlap, overlapCost);
		ShortestPathSolver solver = new ShortestPathSolver();
		solver.init(graph, labels, labelIndex, costs, mode, 1);
		return Arrays.asList(solver.solveSorted(blockers).toNodeArray());
	}

	@Test
	void eachLabelGetsItsBestCandidateThatAnEarlierChoiceDoesNotPushBack() {
		// a1 is chosen first; the overlap lowers b1 below b2, so label 1 takes b2
		assertEquals(Arrays.asList(a1, b2), solve((byte) 0, 20, new Blocker(), new Blocker()));
	}

	@Test
	void aCandidatePushedTooFarBackIsDropped() {
		// label 2 has one candidate, c1, overlapping a1: a small overlap only delays it, a large one
		// leaves label 2 without a place
		Node c1 = candidate(2, 2);
		costs.setDouble(graph.createEdge(a1, c1), 20);
		assertEquals(Arrays.asList(a1, b2, c1), solve((byte) 0, 20, new Blocker(), new Blocker(), new Blocker()));
		costs.setDouble(c1.firstInEdge(), 200);
		assertEquals(Arrays.asList(a1, b2), solve((byte) 0, 20, new Blocker(), new Blocker(), new Blocker()));
	}

	@Test
	void theSortedPassPlacesReadyLabelsFirstAndSkipsOverlappingCandidates() {
		// label 0 is blocked, so label 1's candidates come first; b1 is chosen and a1, overlapping it,
		// is skipped
		Blocker blocked = new Blocker();
		blocked.add(b2);
		assertEquals(Arrays.asList(b1, a2), solve((byte) 4, 20, blocked, new Blocker()));
	}
}
