/*
 * Controls a node that sits against a parent figure and attaches its connections to whichever side
 * of that parent it lies on. Every anchor asks getAnchorSide for the side. That method compares
 * this part's content bounds with the parent's content bounds. Connections come from the host
 * model's anchor node, child models are appended from the host model, and this part reports no
 * connection edit parts and cannot be hidden.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.editparts.ShadowedEditPart;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.obf.connections.ConnectionEditPartSource;
import com.velmetia.diagrams.editparts.DiagramDefaults;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editparts.SideAnchor;
import com.velmetia.diagrams.locators.IntValueProvider;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.obf.figures.GradientFigure;
import com.velmetia.obf.figures.GradientRectangleFigure;
import com.velmetia.obf.figures.SidedLineBorder;
import com.velmetia.obf.stereotypeui.LabelTextSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public abstract class AnchoredNodeEditPart extends ShadowedEditPart implements LabelTextSource, ConnectionEditPartSource {

	@Override
	protected AbstractFigureStyler<? extends	DiagramEditPart, ? extends IFigure> createFigureFactory() {
		// The border is 1 pixel wide and white when the style is missing or has no line width or
		// line colour. Otherwise the inherited factory reads the value from the style.
		return new NodeFigureFactory<AnchoredNodeEditPart, GradientRectangleFigure>() {
			
			@Override
			protected int getBorderWidth(VisualStyle style) {
				return ((style != null) && (style.getLineWidth() != null)) ? super.getBorderWidth(style) : 1;
			}
			@Override
			protected Color getBorderColor(VisualStyle style) {
				return ((style != null) && (style.getLineColor() != null)) ? super.getBorderColor(style) : ColorConstants.white;
			}
		};
	}
	
	/**
	 * Unchecked cast, so the parent must be a GraphicalEditPart.
	 */
	public GraphicalEditPart getParentEditPart() {
		return (GraphicalEditPart)getParent();
	}
	
	@Override
	public Label getLabel() {
		return null;
	}

	@Override
	protected IFigure createContentFigure() {
		// Builds an opaque gradient box whose ToolbarLayout stacks the children. Its border is a
		// sided line of the default width around an inner 3-pixel margin.
		GradientFigure fp = new GradientFigure();
		fp.setOpaque(true);
		fp.setLayoutManager(new ToolbarLayout());
		fp.setBorder(new CompoundBorder(new SidedLineBorder(DiagramDefaults.defaultLineWidth.intValue()), new MarginBorder(3)));
		return fp;
	}

	// Override the anchor creation methods to anchor to the relevant edges of the parent figure instead
	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		// Each call builds a new SideAnchor. Its provider calls getAnchorSide whenever asked, so
		// the side follows the current bounds rather than the bounds at creation.
		return new SideAnchor(getContentFigure(), new IntValueProvider() {
			public int getValue() {
				return getAnchorSide();
			}
		});
	}
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return new SideAnchor(getContentFigure(), new IntValueProvider() {
			public int getValue() {
				return getAnchorSide();
			}
		});
	}
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		return new SideAnchor(getContentFigure(), new IntValueProvider() {
			public int getValue() {
				return getAnchorSide();
			}
		});
	}
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return new SideAnchor(getContentFigure(), new IntValueProvider() {
			public int getValue() {
				return getAnchorSide();
			}
		});
	}
	// Side values follow draw2d PositionConstants: 1 north, 4 south, 8 west, 16 east
	private int getAnchorSide() {
		// With no parent the side defaults to west (8). The cast fails if the parent is not an
		// AbstractGraphicalEditPart.
		AbstractGraphicalEditPart parentEp = (AbstractGraphicalEditPart)getParent();
		if (parentEp == null) return 8;
		IFigure parentFigure = parentEp.getFigure();
		// Unwraps an overlay so the comparison uses the parent's content figure bounds.
		if (parentFigure instanceof OverlayProvider) {
			parentFigure = ((OverlayProvider)parentFigure).getContentFigure();
		}
		Rectangle ourBounds = getContentFigure().getBounds();
		Rectangle theirBounds = parentFigure.getBounds();
		int result;
		// Example: our bounds span y 50 to 70 inside a parent spanning y 0 to 100, so this is the
		// centre case. Our x of 10, left of their x of 20, gives west (8); otherwise the result is
		// east (16).
		if ((ourBounds.getTop().y > theirBounds.getTop().y) && (ourBounds.getBottom().y < theirBounds.getBottom().y)) {
			// we're in the centre
			if (ourBounds.x < theirBounds.x) {
				result = 8;
			} else {
				result = 16;
			}
		} else if (ourBounds.y < theirBounds.y) {
			result = 1;
		} else {
			result = 4;
		}
		return result;
	}

	@Override
	protected List<EdgeElement> getModelSourceConnections() {
		// Starts from an empty list, not the inherited connections. Only the anchor node's source
		// connection is reported, and only when it and its source node are present.
		List<EdgeElement> result = new ArrayList<EdgeElement>();
		AssociationEnd nm = getHostModel().getAnchorNode();
		if (nm != null) {
			if (nm.getSourceConnection() != null) {
				ConnectionModel cm = nm.getSourceConnection();
				if (DiagramUtils.isPresent(cm) && DiagramUtils.isPresent(cm.getSourceNode())) result.add(cm);
			}
		}
		return result;
	}

	@Override
	protected List<EdgeElement> getModelTargetConnections() {
		// Unlike the source side, this keeps the inherited target connections and appends the
		// anchor node's target connection when it and its target node are present. The inherited
		// list must accept additions.
		List<EdgeElement> result = super.getModelTargetConnections();
		AssociationEnd nm = getHostModel().getAnchorNode();
		if (nm != null) {
			if (nm.getTargetConnection() != null) {
				ConnectionModel cm = nm.getTargetConnection();
				if (DiagramUtils.isPresent(cm) && DiagramUtils.isPresent(cm.getTargetNode())) result.add(cm);
			}
		}
		return result;
	}

	public ClassDiagram getHostModel() {
		// Unchecked cast, so the model must be a ClassDiagram.
		return (ClassDiagram)	getModel();
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		// Appends the host model's child models to the inherited children, so the inherited list
		// must be modifiable.
		List<DiagramObject> kids = super.getModelChildren();
		kids.addAll(getHostModel().getChildModels());
		return kids;
	}

	@Override
	public Collection<AbstractConnectionEditPart> getConnectionEditParts() {
		// Reports no connection edit parts to ConnectionEditPartSource callers.
		return Collections.emptyList();
	}

	public boolean canHide() {
		// This node can never be hidden.
		return false;
	}
}
