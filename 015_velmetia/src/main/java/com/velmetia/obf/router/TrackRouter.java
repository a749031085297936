package com.velmetia.obf.router;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.layout.Layouter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Joins the nodes of a bus to its backbones: hands on to the bus router (BusRouter), whose buses
 * are the bus nodes (a node with a fixed port counts as fixed) and whose port data at them are the
 * bus's port candidates.
 */
class TrackRouter {
	private final BusRouter router;

	TrackRouter(Layouter pathRouter) {
		router = new BusRouter(pathRouter);
	}

	void setSpacing(double spacing) {
		router.setSpacing(spacing);
	}

	int getMinCount() {
		return router.getMinCount();
	}

	void setMinCount(int minCount) {
		router.setMinCount(minCount);
	}

	void setPenalty(double penalty) {
		router.setPenalty(penalty);
	}

	/**
	 * The dummy nodes where the bus edges meet the backbones.
	 */
	NodeList route(BusRouter2.Bus bus, List backbones) {
		List ends = new ArrayList();
		for (NodeCursor nc = bus.getNodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			boolean fixed = false;
			for (Iterator it = bus.getPorts(v).iterator(); it.hasNext();) {
				fixed |= ((BusRouter2.BusPort) it.next()).getLocation() != null;
			}
			ends.add(new BusSupport.Bus(v, ends.size(), fixed));
		}
		return router.route(new BusSupport.Context(bus.getGraph(), bus.getCandidateMap(), ends), backbones);
	}
}
