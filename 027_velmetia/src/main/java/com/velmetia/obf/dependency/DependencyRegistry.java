package com.velmetia.obf.dependency;

/**
 * Holds the one dependency graph of the workspace's source files.
 */
public class DependencyRegistry {

	private static final DependencyRegistry INSTANCE = new DependencyRegistry();

	private final DependencyGraph graph = new DependencyGraph();

	public static DependencyRegistry getInstance() {
		return INSTANCE;
	}

	public DependencyGraph getGraph() {
		return graph;
	}
}
