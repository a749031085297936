/*
 * Location request of the TOGGLE_EXPAND_COLLAPSED_STATE type. It carries a compartment kind, the
 * source and target node models and the selected diagram objects to whoever handles it. All of
 * them are null until set, and nothing checks them.
 */
package com.velmetia.obf.request;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagram.ui.CompartmentEditPart.DiagramNodeModel;

import java.util.List;

import org.eclipse.gef.requests.LocationRequest;

public class ToggleExpandCollapsedStateRequest extends LocationRequest {

	private CompartmentKind target;

	private DiagramNodeModel sourceNode;

	private DiagramNodeModel targetNode;

	private List<DiagramObject> selectedParts;

	public ToggleExpandCollapsedStateRequest() {
		super(RequestTypeConstants.TOGGLE_EXPAND_COLLAPSED_STATE);
	}

	public CompartmentKind getTarget() {
		return target;
	}

	public void setTarget(CompartmentKind target) {
		this.target = target;
	}

	public DiagramNodeModel getSourceNode() {
		return sourceNode;
	}

	public void setSourceNode(DiagramNodeModel sourceNode) {
		this.sourceNode = sourceNode;
	}

	public DiagramNodeModel getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(DiagramNodeModel targetNode) {
		this.targetNode = targetNode;
	}

	public List<DiagramObject> getSelectedParts() {
		return selectedParts;
	}

	/**
	 * The list is stored as passed, not copied, so later changes by the caller show through the
	 * getter.
	 */
	public void setSelectedParts(List<DiagramObject> selectedParts) {
		this.selectedParts = selectedParts;
	}
}
