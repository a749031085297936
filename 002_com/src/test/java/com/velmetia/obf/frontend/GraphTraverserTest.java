package com.velmetia.obf.frontend;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * The edges a traverse follows from the roots of a result container.
 */
class GraphTraverserTest {

	private static ParseNode mapping() {
		return new ParseNode(null, ErrorReporter.create()) {
			@Override
			public int compareTo(ParseNode other) {
				return 0;
			}
		};
	}

	@Test
	void aMappingWithAPredecessorButNoParentLeadsToThePredecessor() {
		DefaultResultContainer container = new DefaultResultContainer(false, false, false, null);
		ResultNode root = new ResultNode();
		root.setMapping(mapping());
		ResultNode predecessor = new ResultNode();
		predecessor.setMapping(mapping());
		ParseNode child = mapping();
		child.setPredecessorNode(predecessor);
		root.getMapping().addChild(child);
		container.getNodes().add(root);

		final Set<ResultNode> visited = new HashSet<ResultNode>();
		final List<String> edges = new ArrayList<String>();
		new GraphTraverser().traverse(container, new GraphTraverser.TraversalVisitor(new NullProgressMonitor()) {
			@Override
			public boolean shouldVisit(ResultNode node) {
				return visited.add(node);
			}

			@Override
			public void onEdge(ResultNode node, ResultNode target) {
				edges.add((node == root ? "root" : node == null ? "start" : "predecessor") + " -> "
						+ (target == root ? "root" : "predecessor"));
			}

			@Override
			public void onPathEnd(ResultNode node) {
			}
		});

		assertTrue(edges.contains("root -> predecessor"), edges.toString());
	}
}
