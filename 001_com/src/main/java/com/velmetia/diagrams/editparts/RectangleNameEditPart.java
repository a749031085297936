/*
 * Edit part for a rectangle shape whose model implements Labeled. It draws a vertical-gradient
 * rectangle with its name label centred at the top. Direct edit sets the shape's label, and
 * refreshVisuals copies that label back into the text. Hit testing maps only the name label to
 * ElementPart.NAME.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.command.EditorCommand;
import com.velmetia.commands.delete.DeleteModelElementCommand;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.obf.figures.GradientRectangleFigure;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;

import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.swt.SWT;

public class RectangleNameEditPart extends ShadowedEditPart {
	private Label nameLabel;

	@Override
	public Label getNameLabel() {
		if (nameLabel == null) {
			nameLabel = new Label();
			nameLabel.setOpaque(false);
		}
		return nameLabel;
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("DirectEditPolicy", new NameDirectEditPolicy() { //$NON-NLS-1$
			@Override
			protected Command createNameCommand(final String text, Request request) {
				// The command's execute writes the edited text straight into the shape's label.
				return new EditorCommand("Set name", DiagramUtils.getEditorOf(getHost())) {
					@Override
					public void execute() {
						getShape().setLabel(text);
					}
				};
			}
		});
	}

	@Override
	public ElementPart findModelAt(Point p) {
		// A null point counts as the name. Otherwise only a point inside the name label does.
		if (p == null) {
			return ElementPart.NAME;
		} else {
			return getNameLabel().containsPoint(p) ? ElementPart.NAME : ElementPart.NONE;
		}
	}

	@Override
	public ElementPart findModel(IFigure f) {
		return f == getNameLabel() ? ElementPart.NAME : ElementPart.NONE;
	}

	@Override
	public IFigure findFigure(ElementPart model) {
		if (model == ElementPart.NAME) {
			return getNameLabel();
		} else {
			// Parts other than NAME are resolved by the superclass.
			return super.findFigure(model);
		}
	}

	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		return new DeleteModelElementCommand(DiagramUtils.getEditorOf(this), getDiagramElement(), "Delete Rectangle");
	}

	@Override
	protected AbstractFigureStyler<? extends AbstractModelElementEditPart, ? extends IFigure> createFigureRefresher() {
		return new ElementColorizer<>(false);
	}

	private Labeled getShape() {
		// Requires the diagram element to implement Labeled, or this cast fails.
		return (Labeled) getDiagramElement();
	}

	@Override
	protected IFigure createContentFigure() {
		GradientRectangleFigure figure = new GradientRectangleFigure();
		figure.setGradientVertical(true);

		// A single column, with the label centred horizontally, aligned to the top, and grabbing
		// spare width but not height.
		GridLayout layout = new GridLayout(1, false);
		figure.setLayoutManager(layout);
		figure.add(getNameLabel(), new GridData(SWT.CENTER, SWT.BEGINNING, true, false));
		return figure;
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		getNameLabel().setText(getShape().getLabel());
	}
}
