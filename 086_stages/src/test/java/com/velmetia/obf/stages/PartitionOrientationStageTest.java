package com.velmetia.obf.stages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class PartitionOrientationStageTest {

	@Test
	void aRowLaidOutInTheTurnedFrameComesBackAsAColumn() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode();
		Node b = g.createNode();
		g.setNodeSize(a, 40, 20);
		g.setNodeSize(b, 40, 20);
		double[] seenWidth = new double[1];
		LayoutStage row = new LayoutStage() {
			public boolean canLayout(GraphLayoutBase graph) {
				return true;
			}

			public void doLayout(GraphLayoutBase graph) {
				seenWidth[0] = graph.getWidth(a);
				graph.setCenter(a, 0, 0);
				graph.setCenter(b, 100, 0);
			}
		};
		PartitionOrientationStage stage = new PartitionOrientationStage(row);
		stage.setOrientation((byte) PartitionOrientationStage.ORIENTATION_QUARTER_TURN);

		stage.doLayout(g);

		assertEquals(20, seenWidth[0], 1e-9);
		assertEquals(40, g.getWidth(a), 1e-9);
		assertEquals(0, g.getCenterX(b), 1e-9);
		assertEquals(-100, g.getCenterY(b), 1e-9);
	}
}
