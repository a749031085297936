/*
 * Gives a diagram part's move handle a two-layer border whose colors are named by preferences, and
 * a drag tracker whose command also reselects the moved parts. The tracker wraps an executable
 * drag command together with a selection command when the target request is a bounds change.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.Locator;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.MoveHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.commands.SelectElementsCommand;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.locators.HandleBoundsLocator;
import com.velmetia.obf.requests.ExcludedRequest;

/**
 * Move handle with a double border colored from the preferences.
 */
public class SelectionMoveHandle extends MoveHandle {

	/**
	 * Both fields are read once when the class loads, so the plugin must already be active before
	 * the first handle is created.
	 */
	private static final IPreferenceStore preferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
	private static final ImageColorRegistry colorRegistry = DiagramsEditorPlugin.getDefault().getColorRegistry();

	/**
	 * Uses a locator on the owner's figure.
	 * @param owner the edit part owning the handle.
	 */
	public SelectionMoveHandle(GraphicalEditPart owner) {
		this(owner, new HandleBoundsLocator(owner.getFigure()));
	}

	/**
	 * @param owner the edit part owning the handle.
	 * @param locator the location finder.
	 */
	public SelectionMoveHandle(GraphicalEditPart owner, Locator locator) {
		super(owner, locator);
	}

	@Override
	protected void initialize() {
		super.initialize();
		// The preference holds a color name, which the registry resolves to a Color.
		String name = preferenceStore.getString("com.velmetia.diagrams.editor.DefaultOuterSelectionColor");
		Color outer = colorRegistry.getColor(name);
		name = preferenceStore.getString("com.velmetia.diagrams.editor.DefaultInnerSelectionColor");
		Color inner = colorRegistry.getColor(name);
		// Two nested 2-pixel line borders, outer color outside inner, give a 4-pixel frame.
		Border border = new CompoundBorder(new LineBorder(outer, 2), new LineBorder(inner, 2));
		setBorder(border);
	}

	@Override
	protected DragTracker createDragTracker() {
		DragEditPartsTracker result = new DragEditPartsTracker(getOwner()) {
			/**
			 * This adds a command selecting the moved parts to the drag command
			 */
			@Override
			protected Command getCommand() {
				Command c = super.getCommand();
				// Null or non-executable commands are returned unchanged, with no selection step.
				if (c != null && c.canExecute()) {
					CompoundCommand compound = new CompoundCommand();
					compound.add(c);
					Request tr = getTargetRequest();
					// ExcludedRequest is tested first, so such a request gets no selection even
					// when it is also a ChangeBoundsRequest.
					if (!(tr instanceof ExcludedRequest) && tr instanceof ChangeBoundsRequest) {
						SelectElementsCommand select = new SelectElementsCommand(DiagramUtils.getEditorOf(SelectionMoveHandle.this.getOwner()), false);
						select.setElements(((ChangeBoundsRequest) tr).getEditParts());
						compound.add(select);
					}
					// unwrap yields the drag command itself when no selection was added, and the
					// compound otherwise.
					c = compound.unwrap();
				}
				return c;
			}
		};
		// The tracker uses the handle's own cursor as its default.
		result.setDefaultCursor(getCursor());
		return result;
	}
}
