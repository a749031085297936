package com.velmetia.obf.solver;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Graph;

/**
 * The conflict graph of the label candidates that a solver works on.
 */
public class ConflictGraph extends Graph {

	/**
	 * The key under which a solver leaves the candidates' final distances.
	 */
	public static final Object DISTANCE_KEY = "com.velmetia.obf.solver.ConflictGraph.DISTANCE_KEY";

	public void storeDistances(DoubleMap distances)
	{
		addDataProvider(DISTANCE_KEY, (DataMap2) distances);
	}
}
