package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.obf.bounds.SilentBoundsRequest;
import com.velmetia.obf.editing.ChildEditPartsCommand;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.Locator;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.swt.graphics.Cursor;

/**
 * Change bounds handle that ensures child of a resized figure are consistent
 * with regard to all additional conditions of their parents.
 */
public class ChangeBoundsHandle extends ResizeHandle {

	/** The direction of the {@link ResizeTracker}. */
	private int direction = 0;

	public ChangeBoundsHandle(GraphicalEditPart owner, int direction) {
		super(owner, direction);
		// Only this constructor records the direction. With the locator constructor the field
		// stays 0, and that value is what the tracker gets.
		this.direction = direction;
	}

	public ChangeBoundsHandle(GraphicalEditPart owner,
			Locator locator, Cursor c) {
		super(owner, locator, c);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In addition a {@link ChildEditPartsCommand} is added to the command.
	 * </p>
	 */
	@Override
	public DragTracker getDragTracker() {
		return new ResizeTracker(getOwner(), direction) {
			@Override
			protected Command getCommand() {
				Command result = super.getCommand();
				// Only an executable command is wrapped, so a refused resize stays refused and
				// nothing is added to it.
				if (result != null && result.canExecute()) {
					CompoundCommand comp = new CompoundCommand();
					comp.add(result);
					Request sourceRequest = getSourceRequest();
					// Silent bounds requests skip the child pass, so children are not re-checked
					// against their parents.
					if (sourceRequest instanceof ChangeBoundsRequest
							&& !(sourceRequest instanceof SilentBoundsRequest)) {
						ChildEditPartsCommand childCom = new ChildEditPartsCommand(
								DiagramUtils.getEditorOf(getOwner()), false);
						childCom.setEditParts(((ChangeBoundsRequest) sourceRequest)
								.getEditParts());
						comp.add(childCom);
					}
					// unwrap returns the original command alone when no child command was added.
					result = comp.unwrap();
				}
				return result;
			}
		};
	}
}
