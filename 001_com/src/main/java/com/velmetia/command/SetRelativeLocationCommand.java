package com.velmetia.command;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.util.Location;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.FindOrCreateVisualPropertiesCommand;

/**
 * A {@link SetBoundsCommand} which moves the element by the offset, relative to its current location
 * or, if it has none, to the set origin.
 */
public class SetRelativeLocationCommand extends SetBoundsCommand {

	private Location origin;

	// --------------------------------------------------------------------------------------------

	public SetRelativeLocationCommand(final DiagramElement element, final DiagramEditor editor) {
		super(element, editor);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void execute() {
		// Unlike the superclass, this reads the element's style directly and needs an element to
		// be set.
		DiagramStyle vp = this.getElement().getStyle();
		Location parentLocation = this.getOrigin();
		if (vp == null) {
			final FindOrCreateVisualPropertiesCommand vpCommand = new FindOrCreateVisualPropertiesCommand(
					this.getEditor(), this.getElement());
			vpCommand.execute();
			vp = vpCommand.getResult();
			// A freshly created style starts at the origin, so the offset is applied relative to
			// it.
			vp.setLocation(parentLocation);
		}
		Location relativeLocation = vp.getLocation();
		final Location newLocation = UtilFactory.eINSTANCE.createPosition();
		// The base is the style's current location, else the origin, else zero. Example: location
		// (10, 20) and offset (5, -5) give (15, 15).
		if (relativeLocation == null) {
			relativeLocation = parentLocation;
		}
		if (relativeLocation == null) {
			// The offset must be set before execute; it is read on every path.
			newLocation.setX(this.getOffset().getX());
			newLocation.setY(this.getOffset().getY());
		} else {
			newLocation.setX(relativeLocation.getX() + this.getOffset().getX());
			newLocation.setY(relativeLocation.getY() + this.getOffset().getY());
		}
		vp.setLocation(newLocation);
	}

	// --------------------------------------------------------------------------------------------

	public void setOrigin(final Location origin) {
		this.origin = origin;
	}

	public Location getOrigin() {
		return this.origin;
	}
}
