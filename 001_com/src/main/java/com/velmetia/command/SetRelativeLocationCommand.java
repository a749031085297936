/*
 * Moves an element by the inherited offset, adding it to the location stored in the element's
 * style. When no location is stored, the origin is used as the base, and when neither exists the
 * offset is used as an absolute location. Any size set on the command is not applied here. Unlike
 * the parent, execute needs a non-null element and a non-null offset.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.FindOrCreateVisualPropertiesCommand;

/**
 * A {@link SetBoundsCommand} which moves the element by the offset, relative to its current location
 * or, if it has none, to the set origin.
 */
public class SetRelativeLocationCommand extends SetBoundsCommand {

	/**
	 * The base used when the style holds no location yet; it may stay null.
	 */
	private Located origin;

	// --------------------------------------------------------------------------------------------

	public SetRelativeLocationCommand(final DiagramObject element, final DiagramEditor editor) {
		super(element, editor);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void execute() {
		// The element is read without a null check, so it must be set.
		VisualStyle vp = this.getElement().getStyle();
		Located parentLocation = this.getOrigin();
		if (vp == null) {
			final FindOrCreateVisualPropertiesCommand vpCommand = new FindOrCreateVisualPropertiesCommand(
					this.getEditor(), this.getElement());
			vpCommand.execute();
			vp = vpCommand.getResult();
			// A freshly created style gets the origin first, so the sum below starts from it.
			vp.setArrowStyle(parentLocation);
		}
		Located relativeLocation = vp.getArrowStyle();
		final Located newLocation = UtilFactory.eINSTANCE.createLocated();
		// Example: with a stored location of (40,30) and an offset of (5,-10), the new location is
		// (45,20).
		if (relativeLocation == null) {
			relativeLocation = parentLocation;
		}
		// With neither a stored location nor an origin, an offset of (5,-10) places the element at
		// (5,-10).
		if (relativeLocation == null) {
			newLocation.setX(this.getOffset().getX());
			newLocation.setY(this.getOffset().getY());
		} else {
			newLocation.setX(relativeLocation.getX() + this.getOffset().getX());
			newLocation.setY(relativeLocation.getY() + this.getOffset().getY());
		}
		// The style gets a new Located object instead of having the old one changed in place.
		vp.setArrowStyle(newLocation);
	}

	// --------------------------------------------------------------------------------------------

	public void setOrigin(final Located origin) {
		this.origin = origin;
	}

	public Located getOrigin() {
		return this.origin;
	}
}
