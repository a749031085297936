package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.locators.PositionedSize;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.bendpoint.TypedChangeBoundsRequest;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.LayoutConstraintResolver;
import com.velmetia.diagrams.layout.LayoutPlugin;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Color;

/**
 * An editpart that can show a shadow under its figure. The shadow is placed in the "Shadow Layer".
 */
public abstract class ShadowedEditPart extends AbstractModelElementEditPart {

	/** Default shadow color for model elements, read from the "colorDefaultShadow" registry entry */
	private static final Color defaultShadowColor = DiagramsEditorPlugin.getDefault()
			.getColorRegistry().get("colorDefaultShadow"); //$NON-NLS-1$

	/**
	 * Listener to a shape figure's movement that keeps the shadow position synchronized with
	 * the figure's. The shadow is placed at the figure's bounds shifted by 1 in X and Y.
	 * 
	 */
	public class ShadowFigureListener
			implements FigureListener {

		/** Shift in X and Y for shadow location */
		private final static int WIDTH = 1;

		/** Shape figure to shadow */
		private final IFigure target;

		/** Shadow figure added to the shadow layer */
		private final Shape shadowFigure;

		/** Shadow layer */
		private final IFigure shadowLayer;

		/** Create a new shadow figure listener for a given figure */
		public ShadowFigureListener(IFigure target) {
			ShadowedEditPart editPart = ShadowedEditPart.this;
			LayerManager layerManager = LayerManager.Helper.find(editPart);
			this.shadowLayer = layerManager.getLayer("Shadow Layer"); //$NON-NLS-1$
			this.target = target;
			// shadowFigure has to be assigned before figureMoved runs below, or its null guard
			// would skip the first sync.
			this.shadowFigure = createShadowFigure();

			// synchronize shadow to initial location from figure
			figureMoved(target);
		}

		/** Make a transparent shadow rectangle */
		public Shape createShadowFigure() {
			RectangleFigure shapeFigure = new RectangleFigure();
			shapeFigure.setBackgroundColor(defaultShadowColor);
			shapeFigure.setLineWidth(0);
			//Let's give nice transparency
			shapeFigure.setAlpha(141);
			return shapeFigure;
		}

		@Override
		public void figureMoved(IFigure source) {
			// Skips positioning when createShadowFigure, which can be overridden, yields no
			// figure.
			if (shadowFigure != null && target != null) {
				// getCopy leaves the target's own bounds untouched. For example, a target at
				// (10,20) sized 50x30 gives a shadow at (11,21) sized 50x30.
				shadowFigure.setBounds(target.getBounds().getCopy()
						.translate(WIDTH, WIDTH));
			}
		}

		/** Add the shadow to the shadow layer */
		public void addShadow() {
			// also add to layer... if not done yet
			if (!shadowLayer.getChildren().contains(shadowFigure)) {
				// The contains check makes repeated addShadow calls harmless.
				shadowLayer.add(shadowFigure);
			}
		}

		/** Remove the shadow from shadow layer */
		public void removeShadow() {
			// also remove from layer... if added there
			if (shadowLayer.getChildren().contains(shadowFigure)) {
				shadowLayer.remove(shadowFigure);
			}
		}
	}

	/**
	 * Return a move tracker for this edit part.
	 * 
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getDragTracker(org.eclipse.gef.Request)
	 */
	@Override
	public DragTracker getDragTracker(Request req) {
		return new DragEditPartsTracker(this) {
			@Override
			protected Command getCommand() {
				// Keeps the move and the rerouting as one undoable step. unwrap returns the single
				// contained command when no routing was added.
				CompoundCommand command = new CompoundCommand();
				command.add(super.getCommand());

				// route outgoing and incoming links after node movement if needed
				Request request = getTargetRequest();
				// Routing is added only for bounds changes that are not TypedChangeBoundsRequest, and
				// only while the editor is enabled.
				if (request instanceof ChangeBoundsRequest
						&& !(request instanceof TypedChangeBoundsRequest)) {
					DiagramEditor editor = DiagramUtils.getEditorOf(ShadowedEditPart.this);
					if (LayoutPlugin.isAutoLayoutEnabled(editor)) {
						RouteConnectionsCommand command2 = new RouteConnectionsCommand(editor, false);
						// Routes the connections of every dragged edit part, not only this one.
						command2.setElements(((ChangeBoundsRequest) request).getEditParts());
						command.add(command2);
					}
				}
				return command.unwrap();
			}

			@Override
			protected boolean handleDragInProgress() {
				boolean value = super.handleDragInProgress();
				// Checked after super has updated the tool state, so autoexpose is refreshed only
				// while a drag is really running.
				if (isInState(STATE_DRAG_IN_PROGRESS) || isInState(STATE_ACCESSIBLE_DRAG_IN_PROGRESS)) {
					updateAutoexposeHelper();
				}
				return value;
			}
		};
	}

	/** Shadow figure listener */
	private ShadowFigureListener shadowListener;

	/** If edit part is deactivated, also remove the potential shadow */
	@Override
	public void deactivate() {
		// The listener is null until ensureShadowListener has run. The shadow leaves the layer
		// before the part itself deactivates.
		if (shadowListener != null) {
			shadowListener.removeShadow();
			getFigure().removeFigureListener(shadowListener);
		}
		super.deactivate();
	}

	/** Make the shadow either visible or hide it in the shadow layer */
	public void setShadowVisible(boolean visible) {
		// Does nothing until ensureShadowListener has created the listener.
		if (shadowListener != null) {
			if (visible) {
				shadowListener.addShadow();
			} else {
				shadowListener.removeShadow();
			}
		}
	}

	/**
	 * Ensure the shadow figure listener created for a given figure.
	 * 
	 * @param figure
	 *            shadowed figure
	 */
	protected final ShadowFigureListener ensureShadowListener(IFigure figure) {
		// Created once only. Later calls with a different figure still return the listener built
		// for the first figure.
		if (shadowListener == null) {
			// Creating the listener neither registers it on the figure nor adds the shadow to the
			// layer. Callers do both with addFigureListener and addShadow.
			shadowListener = createShadowListener(figure);
		}
		return shadowListener;
	}

	/**
	 * Create a shadow figure listener for a given figure. Can be overriden by dedicated diagrams.
	 * 
	 * @param figure
	 *            shadowed figure
	 */
	protected ShadowFigureListener createShadowListener(IFigure figure) {
		return new ShadowFigureListener(figure);
	}

	/** Apply the style's position and size to the figure's layout constraint */
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		IFigure figure = getFigure();

		Object constraint = getFigureConstraint(figure);
		// Locator and PositionedSize constraints are kept as they are; any other kind is resolved
		// first.
		if (constraint != null && !(constraint instanceof Locator)
				&& !(constraint instanceof PositionedSize)) {
			constraint = LayoutConstraintResolver.getInstance()
					.resolveConstraintFor(figure, constraint);
		}
		// With no constraint at all, one is resolved from the figure alone.
		if (constraint == null) {
			constraint = LayoutConstraintResolver.getInstance().resolveConstraint(figure);
		}

		// put VisualStyle into constraint
		if (constraint instanceof PositionedSize) {
			PositionedSize p = (PositionedSize) constraint;
			VisualStyle style = getStyle();

			if (style != null) {
				if (style.getArrowStyle() != null) {
					// Without a stored position, the position already in the constraint is kept.
					p.setPosition(DiagramUtils.toPrecisionPoint(style.getArrowStyle()));
				}

				if (style.getArrowPattern() != null) {
					// The int cast truncates, so a stored width of 80.9 becomes 80.
					p.updateWidth((int) style.getArrowPattern().getWidth());
					p.updateHeight((int) style.getArrowPattern().getHeight());
				}
				else {
					// Without a stored size, both dimensions are reset to -1 rather than kept from
					// an earlier refresh.
					p.updateWidth(-1);
					p.updateHeight(-1);
				}
				// A width or height of -1 takes the figure's preferred size, which its layouts may
				// still hold from the last bounds (a grid keeps the width it was laid out to).
				figure.invalidateTree();
			}
		}

		// set back the position
		if (constraint != null) {
			// Only PositionedSize constraints carry style values; other kinds are passed on
			// unchanged.
			setLayoutConstraint(this, figure, constraint);
		}
	}
}
