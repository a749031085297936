package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * A graph seen from outside: its nodes and edges as plain objects, the ends of each edge, and
 * the data registered under keys.
 */
public interface DataGraph {

	Iterator getNodes();

	Iterator getEdges();

	Object getSource(Object edge);

	Object getTarget(Object edge);

	Collection getDataKeys();

	DataProvider getDataMap(Object key);
}
