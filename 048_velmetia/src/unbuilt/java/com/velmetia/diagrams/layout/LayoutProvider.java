/*
 * Abstract base for layout algorithms whose result type is T. Subclasses read a result from a
 * layout model, write one back and create their own graph. The base only holds state: a label and
 * an id, which ProviderDescriptor sets after instantiating a provider, plus the current graph and
 * optional settings.
 */
package com.velmetia.diagrams.layout;

public abstract class LayoutProvider<T> {

	protected abstract T readLayout (com.velmetia.diagrams.graph.LayoutModel root);
	protected abstract void writeLayout (com.velmetia.diagrams.graph.LayoutModel model, T result);
	protected abstract com.velmetia.diagrams.graph.LayoutGraph<?, ?> createGraph ();
    
	
	
	private String label;
	
	private String id;
	
	private com.velmetia.diagrams.graph.LayoutGraph<?, ?> graph;
	
	/**
	 * The settings; may be null.
	 */
	private com.velmetia.diagrams.graph.LayoutSettings settings;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	protected com.velmetia.diagrams.graph.LayoutGraph<?, ?> getGraph() {
		return graph;
	}

	protected void setGraph(com.velmetia.diagrams.graph.LayoutGraph<?, ?> graph) {
		this.graph = graph;
	}

	public com.velmetia.diagrams.graph.LayoutSettings getSettings() {
		return settings;
	}

	public void setSettings(com.velmetia.diagrams.graph.LayoutSettings settings) {
		this.settings = settings;
	}
}
