package com.velmetia.diagrams.layout;

import com.velmetia.obf.bendpoint.AnchorMoveRequest;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Binds one root edit part and its LayoutModel to a provider that can be swapped. The provider
 * starts as null and must be set before layout or applyLayout.
 */
public class LayoutController {

	private final GraphicalEditPart editPart;
	
	private com.velmetia.diagrams.connection.ConnectionPolicy model;
	
	private LayoutProvider<?> provider;

	public LayoutController(GraphicalEditPart root) {
		this(root, new com.velmetia.diagrams.connection.DefaultConnectionPolicy(root));
	}

	public LayoutController(GraphicalEditPart root,
			com.velmetia.diagrams.connection.ConnectionPolicy model) {
		this.editPart = root;
		this.model = model;
	}

	/**
	 * Layout the associated {@link GraphicalEditPart}.
	 * 
	 * @return the result of the layout operation
	 */
	public Object layout(com.velmetia.diagrams.connection.RoutingOptions settings) {
		// Only reads the model. Throws IllegalStateException when the root or the provider is
		// null.
		if (editPart != null && getProvider() != null)
			return getProvider().computeLayout(getModel());
		else
			throw new IllegalStateException(
					"Neither root nor layoutProvider can be null! Unable to layout!");
	}


	/**
	 * Apply the provided layout result to the model and create the
	 * {@link Command} that applies it to the {@link #editPart}.
	 * <p>
	 * Will not execute the command; it is the responsibility of the caller to
	 * execute it.
	 * 
	 * @param result
	 *            the result that was returned from the {@link #layout}
	 *            operation.
	 * @return a {@link Command} that applies the layout result
	 */
	public Command applyLayout(Object result, com.velmetia.diagrams.connection.RoutingOptions settings) {
		if (editPart == null || getProvider() == null || result == null)
			throw new IllegalArgumentException(
					" Unable to layout: No null arguments allowed.");
		// Order matters. The provider first writes the result into the model, then the model
		// rebuilds its requests, and only then are commands collected from those requests.
		getProvider().applyLayout(getModel(), result);
		getModel().snapshotChildren();
		return createLayoutCommand();
	}

	public com.velmetia.diagrams.connection.GraphPolicy<?, ?> createGraph() {
		if (getProvider() != null)
			return getProvider().createGraphModel();
		else
			return null;		
	}

	public com.velmetia.diagrams.connection.GraphPolicy<?, ?> getGraph() {
		if (getProvider() != null)
			return getProvider().getGraphModel();
		else
			return null;
	}

	/**
	 * Collects the commands for all requests of the model into one
	 * {@link CompoundCommand}.
	 */
	protected CompoundCommand createLayoutCommand() {
		CompoundCommand command = new CompoundCommand();
		command.setLabel("Layout");
		// Root requests go to the root edit part. Connection requests go to the bendpoint source
		// or the anchor's target part. Group requests go to every part they list.
		for (Request request : model.getResizeRequests())
			command.add(editPart.getCommand(request));
		for (Request request : model.getBendpointRequests()) {
			EditPart target;
			if (request instanceof BendpointRequest)
				target = ((BendpointRequest) request).getSource();
			else
				target = ((AnchorMoveRequest) request).getTargetEditPart();
			
			command.add(target.getCommand(request));
		}
		for (GroupRequest request : model.getLocationRequests())
			for (EditPart part : (List<EditPart>) request.getEditParts())
				command.add(part.getCommand(request));
		
		return command;
	}

	public GraphicalEditPart getEditPart() {
		return editPart;
	}

	public LayoutProvider getProvider() {
		return provider;
	}

	public void setProvider(LayoutProvider provider) {
		if (this.provider != provider) {
			this.provider = provider;
		}
	}

	public com.velmetia.diagrams.connection.ConnectionPolicy getModel() {
		return model;
	}

	public String getLabel() {
		// Falls back to "Unknown" while no provider is set.
		if (getProvider() != null)
			return getProvider().getLabel();
		else
			return "Unknown";
	}
}
