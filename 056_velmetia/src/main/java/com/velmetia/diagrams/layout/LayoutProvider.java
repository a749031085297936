package com.velmetia.diagrams.layout;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;

/**
 * Implementers should only compute and apply the layout. All further handling of changes are performed
 * by a {@link EditPartLayout}.
 * <p>
 * Do not access this class directly but use getProvider() from EditPartLayout.
 */
public abstract class LayoutProvider<T> {
	/**
	 * The id and label are assigned by LayoutProviderDescriptor.createProvider right after the
	 * class is instantiated from the extension.
	 */
	private String label;
	private String id;
	/**
	 * Only subclasses set this, through setGraphModel, and it stays null until they do.
	 * EditPartLayout.getProviderCache returns it as is, while getProviderGraphModel builds a new
	 * one through createGraphModel on every call.
	 */
	private GraphPolicy<?, ?> graphModel;
	private RoutingOptions feedback;

	/**
	 * Computes the layout.
	 * 
	 * @param model
	 * @return Arbitrary type representing the result of the layout computation. The computed values are applied
	 *         using {@link #applyLayout(ConnectionPolicy, Object)}
	 */
	protected abstract T computeLayout(ConnectionPolicy model);

	/**
	 * Applies the new layout to the specified model.
	 * 
	 * @param model
	 * @param layoutResult
	 *            - not null
	 */
	protected abstract void applyLayout(ConnectionPolicy model, T layoutResult);

	/**
	 * Creates a separate model representation of the layout diagram.
	 */
	protected abstract GraphPolicy<?, ?> createGraphModel();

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

	/**
	 * @return the graph model for getting the bounds as the layout was done by the layoutProvider, or null
	 *         if none was set.
	 */
	protected GraphPolicy<?, ?> getGraphModel() {
		return this.graphModel;
	}

	protected void setGraphModel(GraphPolicy<?, ?> graphModel) {
		this.graphModel = graphModel;
	}

	/**
	 * @return Router options that can be used to provide feedback of the routing results to the users.
	 *         May be null.
	 */
	public RoutingOptions getFeedback() {
		return feedback;
	}

	public void setFeedback(RoutingOptions feedback) {
		this.feedback = feedback;
	}
}
