package com.velmetia.diagrams.commands;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.util.SizeModel;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Vector2D;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editpart.Messages;
import com.velmetia.obf.creation.FindOrCreateStyleCommand;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Stores a location and an optional size on a child model's style, creating the style first when
 * it is missing.
 */
public class SetConstraintCommand extends ViewCommand {

	private Vector2D location;
	private SizeModel size;

	public SetConstraintCommand(DiagramEditor editor) {
		this(null, editor);
	}

	public SetConstraintCommand(ChildModel viewer, DiagramEditor editor) {
		super(Messages.SetConstraintCommand_0, viewer, editor);
	}

	/**
	 * Replaces both location and size with new model objects built from the rectangle, e.g. (10,
	 * 20, 100, 50) gives location (10, 20) and size 100 x 50.
	 */
	public void setBounds(Rectangle bounds) {
		this.setLocation(bounds.getLocation());
		size = UtilFactory.eINSTANCE.createSizeModel();
		size.setWidth(bounds.width);
		size.setHeight(bounds.height);
	}

	/**
	 * Copies x and y into a new Vector2D, so later changes to the passed Point do not reach this
	 * command.
	 */
	public void setLocation(Point location) {
		this.location = UtilFactory.eINSTANCE.createVector2D();
		this.location.setX(location.x);
		this.location.setY(location.y);
	}

	public void setLocationModel(Vector2D vector2D) {
		this.location = vector2D;
	}

	public void setSizeModel(SizeModel sizeModel) {
		this.size = sizeModel;
	}

	@Override
	public void execute() {
		ChildModel childModel = getChildModel();
		// Without a child model, execute changes nothing.
		if (childModel != null) {
			FindOrCreateStyleCommand find = new FindOrCreateStyleCommand(getEditor(), childModel);
			find.execute();
			DiagramStyle style = find.getResult();
			// Location is written even when null; size is written only when set, so a
			// location-only command keeps the existing size.
			style.setLocation(location);
			if (size != null) {
				style.setSize(size);
			}
		}
	}

	public Vector2D getLocation() {
		return location;
	}

	public SizeModel getSize() {
		return size;
	}

}
