/*
 * Shows a link model (cast to OperationNode) as a polyline connection whose end decorations depend
 * on the navigability and aggregation kind of its owner and type ends. Its children are the owner
 * end, the type end and the label, each passed through DiagramUtils.addVisibleDiagramElements. The
 * owner end is pinned at the source of the line, any other end at the target, and everything else
 * at the middle. Direct-edit requests and the name label both come from the first NamedEditPart
 * child. The model adapter is also attached to both ends.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.SetNameCommand;
import com.velmetia.obf.decorations.ArrowDecoration;
import com.velmetia.obf.decorations.DiamondDecoration;
import com.velmetia.diagrams.editpolicies.ChildContainerPolicy;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagrams.editpolicies.TextDirectEditManager;
import com.velmetia.diagram.locators.OffsetConnectionLocator;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.LabelCellEditorLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;

public class AssociationEditPart extends BaseConnectionEditPart implements Commentable {

	public OperationNode getLinkModel() {
		return (OperationNode) getModel();
	}

	/**
	 * Kept from createConnectionFigure so that refreshDecorations can set the end decorations on
	 * it directly. It stays null until the figure has been created.
	 */
	private PolylineConnection connectionFigure;

	@Override
	protected PolylineConnection createConnectionFigure() {
		connectionFigure = new PolylineConnection();
		// DelegatingLayout lets the locator given to each child in addChildVisual place that child
		// along the line.
		connectionFigure.setLayoutManager(new DelegatingLayout());
		return connectionFigure;
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// Renaming the label through direct edit renames the link model with a SetNameCommand.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {
			@Override
			protected Command createNameCommand(String text, Request request) {
				return new SetNameCommand(DiagramUtils.getEditorOf(AssociationEditPart.this), getLinkModel(), text);
			}
		});
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ChildContainerPolicy());
		// This drag policy reports that it understands move requests only. As a plain
		// AbstractEditPolicy it adds no command of its own.
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new AbstractEditPolicy() {
			@Override
			public boolean understandsRequest(Request request) {
				if (REQ_MOVE.equals(request.getType())) {
					return true;
				}
				return false;
			}
		});
	}

	public void performRequest(Request req) {
		// The toggleComment request runs the command from getCommand on the viewer's command
		// stack, but only when a commentableItemEditPolicy is installed. Otherwise the request
		// falls through to the later branches.
		if (req.getType() == "toggleComment" && getEditPolicy("commentableItemEditPolicy") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			getViewer().getEditDomain().getCommandStack().execute(getCommand(req));
		} else if (req.getType() == REQ_DIRECT_EDIT) {
			// Direct edit is attempted only when a direct-edit policy is installed, and the
			// request is then forwarded to the label child.
			if (getEditPolicy(EditPolicy.DIRECT_EDIT_ROLE) != null) {
				performDirectEdit((DirectEditRequest) req);
			}
		} else {
			super.performRequest(req);
		}
	}

	/**
	 * Hands the request to the first NamedEditPart child. When there is no such child, nothing
	 * happens.
	 */
	public void performDirectEdit(DirectEditRequest request) {
		EditPart labelPart = findLabelPart();
		if (labelPart != null) {
			labelPart.performRequest(request);
		}
	}

	/**
	 * Scans the children in order and returns the first NamedEditPart, or null when none is found.
	 */
	private NamedEditPart findLabelPart() {
		NamedEditPart labelPart = null;
		for (EditPart subPart : (List<EditPart>) getChildren()) {
			if (subPart instanceof NamedEditPart) {
				labelPart = (NamedEditPart) subPart;
				break;
			}
		}
		return labelPart;
	}

	private DirectEditManager directEditManager;

	public Label getDirectEditLabel() {
		return getNameLabel();
	}

	/**
	 * The manager is created once and then reused. Its locator keeps whatever label
	 * getDirectEditLabel returned at that moment, which can be null if the label child did not yet
	 * exist.
	 */
	public DirectEditManager createDirectEditManager() {
		if (directEditManager == null) {
			directEditManager = new TextDirectEditManager(this, TextCellEditor.class, new LabelCellEditorLocator(getDirectEditLabel()));
		}
		return directEditManager;
	}

	public Label getNameLabel() {
		NamedEditPart labelPart = findLabelPart();
		return labelPart != null ? labelPart.getNameLabel() : null;
	}

	public IFigure getContentPane() {
		return getContentPaneFor(null);
	}

	/**
	 * The argument is ignored, so every child goes into the inherited content pane.
	 */
	public IFigure getContentPaneFor(EditPart editPart) {
		return super.getContentPane();
	}

	@Override
	protected void addModelAdapters() {
		super.addModelAdapters();
		// The adapter is attached to the owner and type ends in addition to whatever super
		// attaches.
		getModelAdapter().attachTo(getLinkModel().getOwnerLink());
		getModelAdapter().attachTo(getLinkModel().getTypeLink());
	}

	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		IFigure child = ((GraphicalEditPart) childEditPart).getFigure();
		// An AssociationEnd equal to the owner link is placed at SOURCE and any other end at
		// TARGET. Non-end children, such as the label, are placed at MIDDLE.
		if (childEditPart.getModel() instanceof AssociationEnd) {
			if (childEditPart.getModel().equals(getLinkModel().getOwnerLink())) {
				getConnectionFigure().add(child, new OffsetConnectionLocator(getConnectionFigure(), ConnectionLocator.SOURCE));
			} else {
				getConnectionFigure().add(child, new OffsetConnectionLocator(getConnectionFigure(), ConnectionLocator.TARGET));
			}
		} else {
			getConnectionFigure().add(child, new OffsetConnectionLocator(getConnectionFigure(), ConnectionLocator.MIDDLE));
		}
	}

	@Override
	protected void refreshVisuals() {
		// End decorations are rebuilt from the current model on every visual refresh.
		refreshDecorations();
		super.refreshVisuals();
	}

	private void refreshDecorations() {
		AssociationEnd source = getLinkModel().getOwnerLink();
		AssociationEnd target = getLinkModel().getTypeLink();
		// When either end is null, the existing decorations are left as they are.
		if (source != null && target != null) {
			boolean srcNav = source.isNavigable();
			boolean tgtNav = target.isNavigable();
			AggregationKind srcAt = source.getAggregationKind();
			AggregationKind tgtAt = target.getAggregationKind();
			RotatableDecoration srcDec = null, tgtDec = null;
			// When both ends are navigable, each end shows a diamond for the opposite end's kind,
			// or nothing for NONE. For example, if the source is NONE and the target is kind K,
			// the source gets DiamondDecoration(K) and the target gets none.
			if (srcNav && tgtNav) {
				if (tgtAt != AggregationKind.NONE) {
					srcDec = new DiamondDecoration(tgtAt);
				}
				if (srcAt != AggregationKind.NONE) {
					tgtDec = new DiamondDecoration(srcAt);
				}
			} else {
				// Otherwise each end is decorated from its own navigability and the opposite end's
				// aggregation kind.
				srcDec = createDecoration(source, tgtAt);
				tgtDec = createDecoration(target, srcAt);
			}
			connectionFigure.setSourceDecoration(srcDec);
			connectionFigure.setTargetDecoration(tgtDec);
		}
	}

	/**
	 * A navigable end with kind K gets ArrowDecoration(K), and a navigable end with NONE gets an
	 * open arrow scaled 7 by 5. A non-navigable end with K gets a diamond, and with NONE it gets
	 * null, meaning no decoration. For example, a non-navigable source with a navigable target,
	 * both NONE, gives a bare source and an open arrow at the target.
	 */
	private RotatableDecoration createDecoration(AssociationEnd endpt, AggregationKind at) {
		RotatableDecoration dec = null;
		if (endpt.isNavigable()) {
			if (at != AggregationKind.NONE) {
				dec = new ArrowDecoration(at);
			} else {
				dec = new PolylineDecoration();
				((PolylineDecoration) dec).setScale(7, 5);
			}
		} else if (at != AggregationKind.NONE) {
			dec = new DiamondDecoration(at);
		}
		return dec;
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		// Children are listed as owner end, then type end, then label, and each is skipped when it
		// is null.
		List<DiagramObject> children = new ArrayList<DiagramObject>();
		OperationNode link = getLinkModel();
		AssociationEnd src = link.getOwnerLink();
		if (src != null) {
			DiagramUtils.addVisibleDiagramElements(children, Collections.singleton(src));
		}
		AssociationEnd tgt = link.getTypeLink();
		if (tgt != null) {
			DiagramUtils.addVisibleDiagramElements(children, Collections.singleton(tgt));
		}
		if (link.getLabel() != null) {
			DiagramUtils.addVisibleDiagramElements(children, Collections.singleton(link.getLabel()));
		}
		return children;
	}

	@Override
	public boolean isRoutable() {
		return false;
	}

	@Override
	public boolean isInvisible() {
		return true;
	}

	@Override
	public Collection<TextElement> getComments() {
		// Comments exist only when the model is also a TextContainer; otherwise the list is empty.
		if (getModel() instanceof TextContainer) {
			return ((TextContainer) getModel()).getAttributes();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public int getCommentCount() {
		// Counts the comments for which DiagramUtils.isShown is false. For example, three comments
		// with one shown gives 2.
		int count = 0;
		for (TextElement m : getComments()) {
			if (!DiagramUtils.isShown(m)) {
				count++;
			}
		}
		return count;
	}
}
