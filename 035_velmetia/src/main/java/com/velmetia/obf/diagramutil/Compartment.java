package com.velmetia.obf.diagramutil;

import com.velmetia.diagram.ui.CompartmentEditPart;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.editparts.ContainerEditPart;
import com.velmetia.obf.figures.CollapsibleFigure;
import com.velmetia.obf.request.ToggleExpandCollapsedStateRequest;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;

/**
 * One compartment of a class diagram node (attributes, operations, nested classifiers, literals):
 * the owner's children of one kind sit in the content pane, inside a collapsible figure whose less
 * and more buttons hide or show all children of that kind through the owner's toggle policy.
 */
public class Compartment extends CompartmentEditPart {
	private final ContainerEditPart owner;
	private final CompartmentKind kind;
	private final IFigure contentPane;
	private CollapsibleFigure collapsibleFigure;
	private ActionListener lessListener;
	private ActionListener moreListener;

	public Compartment(ContainerEditPart owner, CompartmentKind kind, IFigure contentPane) {
		this.owner = owner;
		this.kind = kind;
		this.contentPane = contentPane;
	}

	public IFigure getContentPane() {
		return contentPane;
	}

	@Override
	public CompartmentKind getDiagramPart() {
		return kind;
	}

	@Override
	public CollapsibleFigure getCollapsibleFigure() {
		if (collapsibleFigure == null) {
			collapsibleFigure = new CollapsibleFigure();
			collapsibleFigure.add(contentPane);
			lessListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					toggle(DiagramNodeModel.HIDDEN);
				}
			};
			moreListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					toggle(DiagramNodeModel.VISIBLE);
				}
			};
			collapsibleFigure.getLessButton().addActionListener(lessListener);
			collapsibleFigure.getMoreButton().addActionListener(moreListener);
		}
		return collapsibleFigure;
	}

	/**
	 * The less and more buttons show only while the node or something inside it is selected.
	 */
	@Override
	public void setSelectedState(boolean selected) {
		getCollapsibleFigure().getButtonPanel().setVisible(selected);
	}

	@Override
	public void refresh() {
		getCollapsibleFigure().refresh();
	}

	@Override
	public void dispose() {
		if (collapsibleFigure != null) {
			collapsibleFigure.getLessButton().removeActionListener(lessListener);
			collapsibleFigure.getMoreButton().removeActionListener(moreListener);
		}
	}

	private void toggle(DiagramNodeModel state) {
		ToggleExpandCollapsedStateRequest request = new ToggleExpandCollapsedStateRequest();
		request.setTarget(kind);
		request.setTargetNode(state);
		Command command = owner.getCommand(request);
		if (command != null && command.canExecute()) {
			owner.getViewer().getEditDomain().getCommandStack().execute(command);
		}
	}
}
