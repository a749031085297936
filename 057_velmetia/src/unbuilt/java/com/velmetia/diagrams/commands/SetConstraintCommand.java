/*
 * Records a location and an optional size, then on execution writes them into the style of the
 * child model, creating that style first if needed. setBounds, setLocation, setLocationModel and
 * setSizeModel fill the two fields in any order before execute runs.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.command.ResultAwareCommand;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.creation.FindOrCreateStyleCommand;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class SetConstraintCommand extends ResultAwareCommand {

	private Located location;
	private Sized size;

	public SetConstraintCommand(DiagramEditor editor) {
		this(null, editor);
	}

	public SetConstraintCommand(DiagramObject viewer, DiagramEditor editor) {
		super(EditorMessages.SetConstraintCommand_0, viewer, editor);
	}

	/**
	 * Example: bounds (10,20,100,50) give location (10,20) and a new size of 100 by 50, replacing
	 * any earlier size model.
	 */
	public void setBounds(Rectangle bounds) {
		this.setLocation(bounds.getLocation());
		size = UtilFactory.eINSTANCE.createSized();
		size.setWidth(bounds.width);
		size.setHeight(bounds.height);
	}

	/**
	 * Copies x and y into a new Located, so later changes to the passed Point do not reach this
	 * command.
	 */
	public void setLocation(Point location) {
		this.location = UtilFactory.eINSTANCE.createLocated();
		this.location.setX(location.x);
		this.location.setY(location.y);
	}

	/**
	 * Unlike setLocation, stores the given object itself, so later changes to it are seen by this
	 * command.
	 */
	public void setLocationModel(Located vector2D) {
		this.location = vector2D;
	}

	public void setSizeModel(Sized sizeModel) {
		this.size = sizeModel;
	}

	@Override
	public void execute() {
		DiagramObject childModel = getChildModel();
		if (childModel != null) {
			FindOrCreateStyleCommand find = new FindOrCreateStyleCommand(getEditor(), childModel);
			find.execute();
			VisualStyle style = find.getResult();
			// The location is written even when none was set; the size is written only when
			// present, so a location-only command keeps the existing size.
			style.setArrowStyle(location);
			if (size != null) {
				style.setArrowPattern(size);
			}
		}
	}

	public Located getLocation() {
		return location;
	}

	public Sized getSize() {
		return size;
	}

}
