/*
 * Flow layout policy for an operation's parameter list. It reads the host figure's layout manager
 * to decide whether the insertion feedback runs horizontally, and it draws that feedback in red.
 * New parameters are created at the index of the part under the pointer. Parameters dragged in
 * from elsewhere are added to the host's Operation, and reordering inside the host becomes a
 * MoveParameterCommand. A DIAGRAM creation request is handled separately: it adds a package and a
 * composite creation placed beside the host figure.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.ClassifierEditPart3;
import com.velmetia.classifier.editparts.ParameterEditPart;
import com.velmetia.commands.AddPackageCommand;
import com.velmetia.commands.CommandContainer;
import com.velmetia.commands.CommandContext;
import com.velmetia.common.ElementType;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.creation.CreateParameterCommand;
import com.velmetia.diagrams.DiagramModel;
import com.velmetia.obf.commands.AddParameterCommand;
import com.velmetia.obf.commands.MoveParameterCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.figures.ContentPane;
import com.velmetia.gef.ChildEditPolicy;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.palette.ElementTypes;
import com.velmetia.requests.CompositeCreateCommand;
import com.velmetia.uml.diagrams.classifier.ClassifierModel3;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

public class ClassifierFlowLayoutEditPolicy extends FlowLayoutEditPolicy {
	
	@Override
	protected Polyline getLineFeedback() {
		// The superclass feedback line is reused; only its color changes.
		Polyline feedback = super.getLineFeedback();
		feedback.setForegroundColor(ColorConstants.red);
		return feedback;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new ChildEditPolicy();
	}

	@Deprecated
	@Override
	protected boolean isHorizontal() {
		// This delegates, so the horizontal decision comes from the actual layout manager rather
		// than from a fixed value.
		return isLayoutHorizontal();
	}

	protected LayoutManager getHostLayoutManager() {
		IFigure host = getHostFigure();
		// A ContentPane wraps the figure that holds the children, so the layout is read from its
		// inner content figure.
		if (host instanceof ContentPane) {
			host = ((ContentPane)host).getContentFigure();
		} 
		return host.getLayoutManager();
	}

	protected boolean isLayoutHorizontal() {

		LayoutManager manager = getHostLayoutManager();
		
		// A present layout must be a ShrinkingToolbarLayout. No layout counts as vertical.
		if (manager != null && ((ShrinkingToolbarLayout)manager).isHorizontal()) {
			return true;
		}
		return false;
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		// The compound is returned even when nothing was added, so an unknown type gets an empty
		// CompoundCommand, not null.
		CompoundCommand cc = new CompoundCommand();
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());

		Object taskItem = request.getNewObjectType();	
		if (taskItem != null) {
			CreateParameterCommand cmd = null;
			if (taskItem == ElementType.DIAGRAM) {
				DiagramModel model = (DiagramModel)getHost().getModel();

				AddPackageCommand addCmd = new AddPackageCommand(editingDomain, model, false);
				cc.add(addCmd);
				
				// place the new element to the right of the host figure
				Rectangle constrnt = new Rectangle(getHostFigure().getBounds().getTopRight(), new Dimension(150, 80));
				// Example: a top-right corner at (200, 100) gives a 150x80 rectangle at (210, 25).
				// The shift is 10 to the right and up by half the width, 75.
				constrnt.translate(10, -constrnt.width/2);
				// The composite receives, in this order, the bounds, a second AddPackageCommand
				// and a CommandContext.
				CompositeCreateCommand entityCmd = new CompositeCreateCommand(editingDomain, model);
				entityCmd.add(constrnt);
				entityCmd.add(new AddPackageCommand(editingDomain, false));
				entityCmd.add(new CommandContext(editingDomain));
				cc.add(entityCmd);
			} else if (taskItem == ElementTypes.PARAMETER) {
				Object model = getHost().getModel();
				if (model instanceof ClassifierModel3) {
					ClassifierModel3 cModel = (ClassifierModel3)model;
					// The index is the reference part's index, so the new parameter goes before it. When there
					// is no reference part among the children, -1 is passed on unchanged.
					EditPart afterPart = getInsertionReference(request);
					List<?> children = getHost().getChildren();
					// Example: for children [p0, p1, p2] with p1 as the reference part, the index
					// is 1.
					int index = children.indexOf(afterPart);
					cmd = new CreateParameterCommand(editingDomain, cModel, index);
					cc.add(cmd);
				}
			}		
		
			// On the DIAGRAM branch cmd stays null, so only a parameter creation command that is
			// also a CommandContainer gets a CommandContext appended.
			if (cmd != null && cmd instanceof CommandContainer) {
				((CommandContainer) cmd).add(new CommandContext(editingDomain));
			}
		}

		return cc;
	}

	/**
	 * Builds the command for a parameter dragged in from another container; any other child type
	 * gets null.
	 */
	protected Command createAddCommand(EditPart child, EditPart after) {
		AddParameterCommand command = null;
		
		if (child instanceof ParameterEditPart) {
			ParameterEditPart part = (ParameterEditPart)child;
			DiagramEditor editingDomain = DiagramUtils.getEditorOf(part);
			
			// The element of the host must be an Operation.
			Operation ownerElement = (Operation)DiagramUtils.getModelElementOf(getHost());
			Parameter parameter = (Parameter)DiagramUtils.getModelElementOf(part);

			// With no reference part, the parameter is added without an index. Otherwise the
			// reference's position among its parent's children is used; a third child, for
			// example, gives index 2.
			if (after == null) {
				command = new AddParameterCommand(editingDomain, ownerElement, parameter);
			} else {
				List<?> children = after.getParent().getChildren();
				int index = children.indexOf(after);
				command = new AddParameterCommand(editingDomain, ownerElement, parameter, index);
			}
		}

		
		return command;
	}

	@Override
	protected Command createMoveChildCommand(EditPart child, EditPart after) {
		Command command = null;
		if (child instanceof ParameterEditPart) {
			DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
			ParameterEditPart afterPart = null;
			// A reference part that is not a ParameterEditPart is treated like no reference and is
			// passed as null.
			if (after != null && after instanceof ParameterEditPart) {
				afterPart = (ParameterEditPart)after;
			}
			
			// The host must be a ClassifierEditPart3, or the cast throws.
			command = new MoveParameterCommand(editingDomain, (ClassifierEditPart3)getHost(), (ParameterEditPart)child, afterPart);
		}
		return command;
	}


}
