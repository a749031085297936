/*
 * Holds a target location and an optional size, then on execute writes them into the element's
 * visual style. The style is found or created through FindOrCreateVisualPropertiesCommand, which
 * runs directly rather than through a command stack. The location can come from a Point, which is
 * copied into a new Located, or from a Located, which is kept as given. setBounds fills both
 * values from one Rectangle. Call the setters before execute, since execute reads the stored
 * fields.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.FindOrCreateVisualPropertiesCommand;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The command to set the location and size of an element
 */
public class SetBoundsCommand extends ResultAwareCommand {

	// --------------------------------------------------------------------------------------------

	private Located offset;

	/**
	 * Null means execute keeps whatever size the style already holds.
	 */
	private Sized size;

	// --------------------------------------------------------------------------------------------

	public SetBoundsCommand(final DiagramEditor editor) {
		// With no element, execute returns without doing anything.
		this((DiagramObject) null, editor);
	}

	public SetBoundsCommand(final DiagramObject element, final DiagramEditor editor) {
		super(EditorMessages.SetConstraintCommand_0, element, editor);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Takes location and size from the rectangle
	 */
	public void setBounds(final Rectangle rectangle) {
		// Example: a rectangle at (10,20) sized 100x50 gives an offset of (10,20) and a size of
		// 100 by 50.
		this.setLocation(rectangle.getLocation());
		// A new Sized is created on every call and the rectangle's width and height are copied into
		// it.
		this.size = UtilFactory.eINSTANCE.createSized();
		this.size.setWidth(rectangle.width);
		this.size.setHeight(rectangle.height);
	}

	public void setLocation(final Point point) {
		// A new Located is built each time, so later changes to the Point do not reach this
		// command.
		this.offset = UtilFactory.eINSTANCE.createLocated();
		this.offset.setX(point.x);
		this.offset.setY(point.y);
	}

	public void setOffset(final Located offset) {
		// Kept by reference, unlike setLocation, so later changes to the passed object are seen
		// when execute runs.
		this.offset = offset;
	}

	public void setSize(final Sized size) {
		this.size = size;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void execute() {
		final DiagramObject element = this.getElement();
		if (element != null) {
			final FindOrCreateVisualPropertiesCommand vpCommand = new FindOrCreateVisualPropertiesCommand(
					this.getEditor(), element);
			vpCommand.execute();
			final VisualStyle vp = vpCommand.getResult();
			// The offset is written even if it is still null.
			vp.setArrowStyle(this.offset);
			// Only a non-null size replaces the stored one.
			if (this.size != null) {
				vp.setArrowPattern(this.size);
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	public Located getOffset() {
		return this.offset;
	}

	public Sized getSize() {
		return this.size;
	}
}
