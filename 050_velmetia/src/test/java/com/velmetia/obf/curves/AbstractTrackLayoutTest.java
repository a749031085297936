package com.velmetia.obf.curves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.MappedGraph;

import org.junit.jupiter.api.Test;

class AbstractTrackLayoutTest {

	/**
	 * With lanes 5 apart and a pitch of 10, the end extent is the last lane handed out.
	 */
	@Test
	void endExtentEndsAtTheLastLaneOffset() {
		MappedGraph g = new MappedGraph();
		AbstractTrackLayout track = new AbstractTrackLayout() {
			public double mapX(double along, double across) {
				return along;
			}

			public double mapY(double along, double across) {
				return across;
			}
		};
		track.setLaneSpacing(5);
		double lane = 0;
		for (int i = 0; i < 3; i++) {
			track.addEdge(g.createEdge(g.createNode(), g.createNode()));
			lane = track.nextLaneOffset();
		}

		assertEquals(30, lane, 1e-9);
		assertEquals(lane, track.getEndExtent(), 1e-9);
	}
}
