/*
 * Adds the inherited location to a diagram object's stored arrow-style position, treating that
 * location as a delta rather than an absolute place. The optional offset is the starting point
 * when the object has no style or no stored position yet.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.creation.FindOrCreateStyleCommand;

public class RelativeMoveCommand extends SetConstraintCommand {

	private Located offset;

	public RelativeMoveCommand(DiagramObject viewer, DiagramEditor editor) {
		super(viewer, editor);
	}

	@Override
	public void execute() {
		VisualStyle style = getChildModel().getStyle();
		Located resolvedoffset = getOffset();
		if (style == null) {
			FindOrCreateStyleCommand find = new FindOrCreateStyleCommand(getEditor(), getChildModel());
			find.execute();
			style = find.getResult();
			style.setArrowStyle(resolvedoffset);
		}
		Located location = style.getArrowStyle();
		Located newLocation = UtilFactory.eINSTANCE.createOffsetVector();

		// Example: offset (5,5), no style, location (10,0): the new style first gets (5,5), and
		// the result is (15,5). With neither a stored position nor an offset, the location is used
		// as is.
		if (location == null) {
			location = resolvedoffset;
		}
		if (location == null) {
			newLocation.setX(getLocation().getX());
			newLocation.setY(getLocation().getY());
		} else {
			newLocation.setX(location.getX() + getLocation().getX());
			newLocation.setY(location.getY() + getLocation().getY());
		}
		style.setArrowStyle(newLocation);
	}

	public void setOffset(Located vector2d) {
		this.offset = vector2d;
	}

	public Located getOffset() {
		return this.offset;
	}

}
