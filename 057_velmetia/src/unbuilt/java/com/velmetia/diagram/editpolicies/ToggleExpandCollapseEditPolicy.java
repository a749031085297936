/*
 * Keeps the compartment states of a compartment container in step with selection, and turns
 * expand/collapse toggle requests into visibility commands for the container's child diagram
 * objects. On activation one shared listener is registered on the host and its descendants;
 * selection changes recompute a flag pushed to each compartment state, while child additions and
 * removals extend or shrink the registration. Deactivation unregisters that listener from the same
 * tree before dropping it.
 */
package com.velmetia.diagram.editpolicies;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.Request;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.tools.SelectionTool;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.CompartmentModel;
import com.velmetia.diagrams.commands.SelectElementsCommand;
import com.velmetia.diagrams.commands.SetVisualVisibilityCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.comments.CompartmentEditPart;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.obf.preferences.LayoutPreferences;
import com.velmetia.obf.requests.ToggleExpandRequest;
import com.velmetia.obf.support.CompartmentState;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.tools.UniversalTool;

public class ToggleExpandCollapseEditPolicy extends GraphicalEditPolicy {

	/**
	 * One instance, created lazily by getListener, serves every part in the host subtree so it can
	 * later be removed by identity.
	 */
	private EditPartListener listener;

	private class ToggleSelectionListener extends EditPartListener.Stub {

		@Override
		public void selectedStateChanged(final EditPart part) {
			updateCompartments(part);
		}

		@Override
		public void childAdded(final EditPart child, final int index) {
			// Newly added children are observed too, so their later selection changes also reach
			// updateCompartments.
			child.addEditPartListener(this);
		}

		@Override
		public void removingChild(final EditPart child, final int index) {
			child.removeEditPartListener(this);
		}
	}

	@Override
	public Command getCommand(final Request request) {
		if (request.getType().equals("toggleExpandCollapsedState")) {
			// The cast requires every request of this type to be a ToggleExpandRequest.
			Command command= createToggleCommand((ToggleExpandRequest) request);
			// The host is selected as soon as the command is requested, whether or not the command
			// is ever executed.
			getHost().getViewer().select(getHost());
			return command;
		}
		return super.getCommand(request);
	}

	protected boolean isSelectionToolActive() {
		Tool tool= getHost().getViewer().getEditDomain().getActiveTool();
		return tool instanceof SelectionTool || tool instanceof UniversalTool;
	}

	private void updateCompartments(final EditPart part) {
		boolean selected= isSelectedWithinHost(part);
		// All compartment states receive the same flag, computed once for the part whose selection
		// changed.
		for (CompartmentState state : getCompartmentContainer().getChildEditParts().values()) {
			state.updateSelection(selected);
		}
	}

	private boolean isSelectedWithinHost(final EditPart part) {
		boolean result= false;
		if (getHost() == part) {
			// For the host only its own selection state counts; a non-host part that is not
			// selected gives false without any walk up the tree.
			result= part.getSelected() != EditPart.SELECTED_NONE;
		} else if (part.getSelected() != EditPart.SELECTED_NONE) {
			EditPart host= getHost();
			EditPart parent= part;
			while (parent != host && parent.getParent() != null) {
				parent= parent.getParent();
			}
			result= parent != null;
		}
		return result;
	}

	protected Command createToggleCommand(final ToggleExpandRequest request) {
		if (getHost().getModel() instanceof DiagramObject) {
			DiagramEditor diagramEditor= DiagramUtils.getEditorOf(getHost());
			DiagramObject childModel= (DiagramObject) getHost().getModel();
			CompoundCommand command= new CompoundCommand("Toggle compartment state");
			CompartmentModel compartment= request.getCompartment();
			List<DiagramObject> children= null;
			// A null compartment means all of them: the filtered children of every compartment in
			// the container are gathered into one list.
			if (compartment == null) {
				children= new LinkedList<DiagramObject>();
				for (CompartmentModel c : getCompartmentContainer().getChildEditParts().keySet()) {
					children.addAll(getCompartmentContainer().getFilteredChildModels(c));
				}
			} else {
				children= getCompartmentContainer().getFilteredChildModels(compartment);
			}

			switch (request.getVisibilityAction()) {
			case HIDDEN:
			case VISIBLE:
				// HIDDEN and VISIBLE pass one flag to every child, true exactly when the action is
				// HIDDEN.
				boolean isHidden= request.getVisibilityAction() == CompartmentState.Visibility.HIDDEN;
				for (DiagramObject a : children) {
					SetVisualVisibilityCommand sub= new SetVisualVisibilityCommand(diagramEditor, a, isHidden);
					command.add(sub);
				}
				break;
			case PARTIAL:
				List<DiagramObject> toExclude= request.getExcludedChildren();
				for (DiagramObject a : children) {
					// Here the flag is per child: with children a, b and c and b excluded, a and c
					// get true and b gets false.
					boolean isVisible= !toExclude.contains(a);
					SetVisualVisibilityCommand sub= new SetVisualVisibilityCommand(diagramEditor, a, isVisible);
					command.add(sub);
				}
				break;
			default:
				break;
			}
			// With layout preferences on, a reselect of the host's model object is appended so it
			// runs after all visibility changes.
			if (LayoutPreferences.isEnabled(diagramEditor)) {
				SelectElementsCommand c= new SelectElementsCommand(diagramEditor, false);
				c.setElements(Collections.singleton(childModel));
				command.add(c);
			}
			return command;
		} else {
			// Hosts whose model is not a DiagramObject get no command.
			return null;
		}
	}

	@Override
	public boolean understandsRequest(final Request request) {
		if (request.getType().equals("toggleExpandCollapsedState")) {
			return true;
		}
		return super.understandsRequest(request);
	}

	/**
	 * Unwraps a {@link OverlayProvider} to its inner figure.
	 */
	@Override
	protected IFigure getHostFigure() {
		IFigure host= super.getHostFigure();
		if (host instanceof OverlayProvider) {
			return ((OverlayProvider) host).getContentFigure();
		}
		return host;
	}

	/**
	 * @see org.eclipse.gef.editpolicies.GraphicalEditPolicy#activate()
	 */
	@Override
	public void activate() {
		super.activate();
		if (!(getHost() instanceof CompartmentEditPart)) {
			throw new IllegalStateException("ToggleExpandCollapseEditPolicys can only be installed on CompartmentContainerEditParts!");
		}
		addListenerRecursively(getHost());
		// Initial push so compartment states reflect the selection present at activation, not only
		// later changes.
		updateCompartments(getHost());
	}

	private void addListenerRecursively(final EditPart part) {
		for (EditPart child : (List<EditPart>) part.getChildren()) {
			addListenerRecursively(child);
		}
		part.addEditPartListener(getListener());
	}

	private void removeListenerRecursively(final EditPart part) {
		for (EditPart child : (List<EditPart>) part.getChildren()) {
			removeListenerRecursively(child);
		}
		part.removeEditPartListener(getListener());
	}

	private EditPartListener getListener() {
		if (listener == null) {
			listener= new ToggleSelectionListener();
		}
		return listener;
	}

	private CompartmentEditPart getCompartmentContainer() {
		return (CompartmentEditPart) getHost();
	}

	/**
	 * @see org.eclipse.gef.editpolicies.GraphicalEditPolicy#deactivate()
	 */
	@Override
	public void deactivate() {
		// Removal must come before the field is cleared, otherwise getListener would create a new
		// instance and the registered one would stay attached.
		removeListenerRecursively(getHost());
		// Cleared so a later activate starts with a fresh listener.
		listener= null;
		super.deactivate();
	}
}
