package com.velmetia.command;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.util.Location;
import com.velmetia.diagrams.util.Size;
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

	private Location offset;

	private Size size;

	// --------------------------------------------------------------------------------------------

	public SetBoundsCommand(final DiagramEditor editor) {
		// The element may be left null here, in which case execute does nothing.
		this((DiagramElement) null, editor);
	}

	public SetBoundsCommand(final DiagramElement element, final DiagramEditor editor) {
		super(EditorMessages.SetConstraintCommand_0, element, editor);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Takes location and size from the rectangle
	 */
	public void setBounds(final Rectangle rectangle) {
		this.setLocation(rectangle.getLocation());
		// A new Size is created on every call and the rectangle's width and height are copied into
		// it.
		this.size = UtilFactory.eINSTANCE.createSize();
		this.size.setWidth(rectangle.width);
		this.size.setHeight(rectangle.height);
	}

	public void setLocation(final Point point) {
		// Replaces any offset set earlier, including one given through setOffset.
		this.offset = UtilFactory.eINSTANCE.createLocation();
		this.offset.setX(point.x);
		this.offset.setY(point.y);
	}

	public void setOffset(final Location offset) {
		this.offset = offset;
	}

	public void setSize(final Size size) {
		this.size = size;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void execute() {
		final DiagramElement element = this.getElement();
		// Without an element the command does nothing.
		if (element != null) {
			final FindOrCreateVisualPropertiesCommand vpCommand = new FindOrCreateVisualPropertiesCommand(
					this.getEditor(), element);
			vpCommand.execute();
			final DiagramStyle vp = vpCommand.getResult();
			// The location is set even when no offset was given, which clears it. The size is only
			// set when one was given, so a pure move keeps the current size.
			vp.setLocation(this.offset);
			if (this.size != null) {
				vp.setSize(this.size);
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	public Location getOffset() {
		return this.offset;
	}

	public Size getSize() {
		return this.size;
	}
}
