package com.velmetia.diagrams.layout;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gef.requests.GroupRequest;

import com.velmetia.obf.bendpoint.AnchorMoveRequest;
import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.DefaultConnectionPolicy;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;

/**
 * This helper class handles the layout of a subgraph that is marked by providing a GraphicalEditPart root.
 * <p>
 * EditPartLayout makes use of a {@link LayoutProvider} instance. The provider is responsible for
 * computing and applying the new layout. For this, EditPartLayout passes an instance of
 * {@link ConnectionPolicy} to the provider.
 * <p>
 * After the layout has been applied, a command is built from the resize, bendpoint and location
 * requests of the model.
 */
public class EditPartLayout {

	private final GraphicalEditPart editPart;
	private ConnectionPolicy model;
	private LayoutProvider<?> provider;

	/**
	 * Uses a DefaultConnectionPolicy.
	 * 
	 * @param editPart
	 */
	public EditPartLayout(GraphicalEditPart editPart) {
		this(editPart, new DefaultConnectionPolicy(editPart));
	}

	public EditPartLayout(GraphicalEditPart editPart, ConnectionPolicy model) {
		this.editPart = editPart;
		this.model = model;
	}

	/**
	 * Computes the layout.
	 * <p>
	 * For this method, applyLayout() must be called explicitly!
	 * </p>
	 */
	public Object doLayout(RoutingOptions feedback) {
		// The provider must be set through setProvider first. Nothing is applied here; the caller
		// passes the returned value to applyLayout.
		if (editPart == null || getProvider() == null) {
			throw new IllegalStateException(
					"Neither root nor layoutProvider can be null! Unable to layout!");
		}
		return getProvider().computeLayout(getModel());
	}

	/**
	 * Applies the layout computed from <b>doLayout(...)</b>. The result is not checked for correctness.
	 */
	public Command applyLayout(Object result, RoutingOptions feedback) {
		// The result goes unchecked to the provider typed as Object. A value of another type than
		// the provider's T fails inside the provider with ClassCastException.
		if (editPart == null || getProvider() == null || result == null) {
			throw new IllegalArgumentException(
					" Unable to layout: No null arguments allowed.");
		}
		getProvider().applyLayout(getModel(), result);
		// This runs after the provider has changed the model and before its requests are read into
		// commands.
		getModel().snapshotChildren();
		return buildLayoutCommand();
	}

	/**
	 * The adapter for use in the provider to reference this graph in a 'layout-step'.
	 */
	public GraphPolicy<?, ?> getProviderGraphModel() {
		if (getProvider() != null) {
			return getProvider().createGraphModel();
		}
		return null;
	}

	/**
	 * The adapter for use in the operation to reference this graph in a 'layout-step'.
	 */
	public GraphPolicy<?, ?> getProviderCache() {
		if (getProvider() != null) {
			return getProvider().getGraphModel();
		}
		return null;
	}

	/**
	 * Generate commands to apply changes made to the diagram
	 */
	protected CompoundCommand buildLayoutCommand() {
		// The compound command runs its children in the order they were added: resizes first, then
		// bendpoints, then moves. A null command from getCommand is ignored by
		// CompoundCommand.add.
		CompoundCommand result = new CompoundCommand();
		result.setLabel("Layout");

		// build resize commands
		for (Request request : model.getResizeRequests()) {
			result.add(editPart.getCommand(request));
		}

		// then process bendpoint requests
		for (Request request : model.getBendpointRequests()) {
			// Any request that is not a BendpointRequest is cast to AnchorMoveRequest, so other
			// request types throw ClassCastException. Bendpoint requests go to their source part,
			// and anchor moves go to their target part.
			EditPart target = request instanceof BendpointRequest ? ((BendpointRequest) request).getSource() :
					((AnchorMoveRequest) request).getTargetEditPart();
			result.add(target.getCommand(request));
		}

		// finally, move objects
		for (GroupRequest request : model.getLocationRequests()) {
			// This loop variable shadows the root field. Each location request is sent to every
			// part it lists, not to the root.
			for (EditPart editPart : (List<EditPart>) request
					.getEditParts()) {
				result.add(editPart.getCommand(request));
			}
		}

		return result;
	}

	/**
	 * The root of the layout.
	 */
	public GraphicalEditPart getEditPart() {
		return editPart;
	}

	public LayoutProvider getProvider() {
		return provider;
	}

	public void setProvider(LayoutProvider provider) {
		// Replacing the provider with the same instance is a no-op.
		if (this.provider != provider) {
			this.provider = provider;
		}
	}

	/**
	 * The illustration adaptor for layout providers.
	 * 
	 * @return the model that represents the layout editPart.
	 */
	public ConnectionPolicy getModel() {
		return model;
	}

	/**
	 * @return - a helping label for finding a matching provider --> {@link LayoutProvider#getLabel()} or
	 *         'Unknown'
	 */
	public String getLabel() {
		if (getProvider() != null) {
			return getProvider().getLabel();
		}
		return "Unknown";
	}
}
