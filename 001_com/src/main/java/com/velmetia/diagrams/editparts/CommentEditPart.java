package com.velmetia.diagrams.editparts;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.command.SetBodyTextCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.command.ToggleCommentExpandCommand;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagrams.editpolicies.CommentDirectEditManager;
import com.velmetia.diagrams.editpolicies.ConnectionReconnectEditPolicy;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagrams.editpolicies.ToggleCommentEditPolicy;
import com.velmetia.obf.figures.CommentNoteFigure;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.diagram.locators.SideLocator;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.request.ToggleCommentExpandRequest;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.TextCellEditorLocator;

public class CommentEditPart extends ShadowedEditPart {

	/**
	 * Delay in ms before hide button is hidden
	 */
	private static final int HIDE_DELAY_MS = 800;

	/**
	 * Key of the state holding the expand/collapse state of a comment. A comment without this state is collapsed.
	 */
	public final static String EXPAND_STATE_KEY = "commentExpandState";

	/**
	 * Custom comment figure used by {@link CommentEditPart}.
	 */
	private final CommentNoteFigure commentFigures = new CommentNoteFigure();

	/**
	 * One-shot region: findModel returns it once, then clears it.
	 */
	private ElementPart pendingRegion;

	/**
	 * Sets the region returned once by the next call to {@link #findModel(IFigure)}.
	 * 
	 * @param pendingRegion region to return next
	 */
	public void setPendingRegion(ElementPart pendingRegion) {
		this.pendingRegion = pendingRegion;
	}

	@Override
	public void showTargetFeedback(Request request) {
		commentFigures.showScrollBar();
		super.showTargetFeedback(request);
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		commentFigures.hideScrollBar();
		super.eraseTargetFeedback(request);
	}

	@Override
	protected IFigure createFigure() {
		// super.createFigure() wraps commentFigures in an OverlayFigure; the close button is added
		// as an overlay at the note's north-east corner.
		final OverlayFigure commentFigure = (OverlayFigure) super.createFigure();

		commentFigure.addOverlay(commentFigures.getCloseButton(), new SideLocator(commentFigures, PositionConstants.NORTH_EAST));
		/*
		 * Show the close button while the mouse is over the comment and hide it with a delay once the mouse has left both the comment and the button.
		 */
		commentFigure.addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseEntered(MouseEvent me) {
				// Clearing hideTimer cancels any pending hide, because a CollapseTimer acts only
				// while it is still the current hideTimer.
				hideTimer = null;
				updateExpandControl();
				commentFigures.getCloseButton().setVisible(true);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				// Moving onto one of the note's own figures, such as the close button, does not
				// count as leaving.
				IFigure figureAt = commentFigure.findFigureAt(me.getLocation());
				if (commentFigures.isInternalFigure(figureAt)) {
					return;
				}
				commentFigures.getCommentLabel().setVisible(false);
				scheduleHide();
			}
		});

		commentFigures.getCloseButton().addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseEntered(MouseEvent me) {
				hideTimer = null;
			}

			@Override
			public void mouseExited(MouseEvent me) {
				// Only a move onto nothing inside the comment figure starts the hide; moving back
				// onto the note keeps the button.
				if (commentFigure.findFigureAt(me.getLocation()) == null) {
					scheduleHide();
				}
			}
		});

		// The close button starts hidden until the mouse first enters.
		commentFigures.hideCloseButton();
		return commentFigure;
	}

	/**
	 * Each call replaces hideTimer, so only the latest timer can hide the button; the display runs
	 * it after HIDE_DELAY_MS (800 ms).
	 */
	private void scheduleHide() {
		final CollapseTimer collapseTimer = new CollapseTimer();
		hideTimer = collapseTimer;
		getViewer().getControl().getDisplay().timerExec(HIDE_DELAY_MS, collapseTimer);
	}

	private Runnable hideTimer;

	@Override
	protected IFigure createContentFigure() {
		commentFigures.getTextFlow().setText(getCommentModel().getText());
		commentFigures.getCloseButton().addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClicked(MouseEvent me) {
				// Only release executes SetVisibilityCommand; consuming the event keeps it from
				// reaching other handlers.
				me.consume();
			}

			@Override
			public void mousePressed(MouseEvent me) {
				me.consume();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				handleMouseEvent(me);
			}
		});

		commentFigures.getCommentLabel().addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				// The toggle goes through a request so that the "toggleCommentExpand" policy
				// builds the command and the command stack can undo it.
				ToggleCommentExpandRequest request = new ToggleCommentExpandRequest();
				request.setLocation(me.getLocation());
				Command command = getCommand(request);
				if (command != null) {
					getViewer().getEditDomain().getCommandStack().execute(command);
				} else {
					// A missing command is logged with a fresh exception so the call path is
					// recorded.
					UmlLabLogger.getInstance().logWarning("No Command was created for request \"%s\"", new RuntimeException(),
							ToggleCommentExpandRequest.class.getSimpleName());
				}
			}
		});
		commentFigures.getCommentLabel().setVisible(false);
		commentFigures.hideScrollBar();

		TextElement commentModel = (TextElement) getModel();
		// A comment without this state is collapsed; an expanded one gets its adapter installed
		// again when the figure is built.
		Diagram expandCollapseState = commentModel.getVisualAttributeProperties().get(EXPAND_STATE_KEY);
		if (expandCollapseState != null && !expandCollapseState.isCollapsed()) {
			ToggleCommentExpandCommand.installAdapter(commentModel, commentModel.getStyle(), commentFigures);
		}
		return commentFigures;
	}

	protected void handleMouseEvent(MouseEvent me) {
		me.consume();
		SetVisibilityCommand command = new SetVisibilityCommand(DiagramUtils.getEditorOf(CommentEditPart.this), getCommentModel(), true);
		getViewer().getEditDomain().getCommandStack().execute(command);
	}

	/**
	 * Returns the height needed to show all text: text height + label height + 16 of padding. For
	 * example, text 60 and label 14 give 90, which is returned when the stored height is 80 and
	 * gives -1 when it is 100. It is also -1 without a style or a stored size.
	 */
	public int getExpandedHeight() {
		CommentNoteFigure contentFigure = commentFigures;

		DiagramNode diagramNode = (DiagramNode) getModel();
		VisualStyle style = diagramNode.getStyle();
		if (style != null) {
			Sized size = style.getArrowPattern();
			int expandedHeight = contentFigure.getTextFlow().getBounds().height + contentFigure.getCommentLabel().getBounds().height + 2 * 8;
			if (size != null && expandedHeight > size.getHeight()) {
				return expandedHeight;
			}
		}
		return -1;
	}

	public void updateExpandControl() {
		boolean commentIsExpanded = false;
		TextElement commentModel = getCommentModel();
		Diagram expandCollapseState = null;
		if (commentModel != null) {
			expandCollapseState = commentModel.getVisualAttributeProperties().get(EXPAND_STATE_KEY);
		}
		// A comment counts as expanded only if the state exists, is not collapsed and has a stored
		// size.
		commentIsExpanded = expandCollapseState != null && !expandCollapseState.isCollapsed() && expandCollapseState.getArrowPattern() != null;
		// -1 means the text fits the stored height.
		if (getExpandedHeight() == -1) {
			if (commentIsExpanded) {// an expanded comment that needs no extra height still offers to collapse it
				commentFigures.getCommentLabel().setText("less...");
				commentFigures.getCommentLabel().setVisible(true);
			} else {
				commentFigures.getCommentLabel().setVisible(false);
			}
		} else {
			// The label is shown whenever the text needs more than the stored height.
			commentFigures.getCommentLabel().setVisible(true);
		}
	}

	public TextElement getCommentModel() {
		return ((TextElement) getModel());
	}

	@Override
	public Label getNameLabel() {
		return null; // not used
	}

	/**
	 * Returns the text flow of the comment as name {@link Figure}.
	 * 
	 * @return name {@link Figure} of this
	 */
	@Override
	public Figure getNameFigure() {
		return commentFigures.getTextFlow();
	}

	/**
	 * Creates command for deleting this edit part's associated model object. A comment shown on the diagram is deleted as UML element, otherwise only the
	 * diagram element is deleted.
	 * 
	 * @return the delete command or <code>null</code> if there is no UML element to delete
	 */
	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		if (DiagramUtils.isShown(getCommentModel())) {// if model is still mapped in diagram
			Element uml = getUmlElement();
			// Returns null when the comment has no UML element, so nothing is deleted.
			return uml == null ? null : new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), uml, "comment");
		}
		// if only diagram element has to be deleted
		return super.createDeleteCommand(deleteRequest);
	}

	public CommentDirectEditManager getDirectEditor() {
		// Created on first use and reused afterwards.
		if (directEditManager == null) {
			directEditManager = new CommentDirectEditManager(this, TextCellEditor.class, new TextCellEditorLocator(commentFigures), ElementPart.BODY);
		}
		return (CommentDirectEditManager) directEditManager;
	}

	@Override
	protected List<EdgeElement> getModelSourceConnections() {
		TextElement commentModel = getCommentModel();
		AttributeOwner connection = commentModel.getSourceConnectionVisual();
		// At most one source connection, kept only when both the connection and its end are shown.
		if (connection != null && DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getTargetItem())) {
			return Collections.singletonList(connection);
		}
		return Collections.emptyList();
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// edit policy for direct label modification
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {

			@Override
			protected Command createNameCommand(String editText, Request request) {
				return new SetBodyTextCommand(DiagramUtils.getEditorOf(CommentEditPart.this), getCommentModel(), editText);
			}
		});

		// No layout policy is installed for this role, so the comment lays out no children.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, null);

		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ConnectionReconnectEditPolicy());

		installEditPolicy("toggleCommentExpand", new ToggleCommentEditPolicy());
	}

	/**
	 * This EditPart provides only one editable region: {@link ElementPart#BODY}
	 */
	@Override
	public ElementPart findModelAt(Point diagramRelativelocation) {
		return ElementPart.BODY;
	}

	/**
	 * This EditPart provides figure only for {@link ElementPart#BODY}
	 */
	@Override
	public IFigure findFigure(ElementPart region) {
		if (region == null)
			return null;
		IFigure result = null;
		switch (region) {
		case BODY:
			result = commentFigures.getTextFlow();
			break;
		}
		return result;
	}

	/**
	 * This EditPart provides only one editable region: {@link ElementPart#BODY}, unless a pending region was set.
	 */
	@Override
	public ElementPart findModel(IFigure region) {
		// Consumed once: the next call falls back to BODY.
		if (pendingRegion != null) {
			ElementPart returnValue = pendingRegion;
			pendingRegion = null;
			return returnValue;
		}
		return ElementPart.BODY;
	}

	/**
	 * Opens the direct edit text area if the request has no location or its location is over the comment body; otherwise does nothing.
	 */
	@Override
	public void handleLocationRequest(LocationRequest directEditRequest) {
		Object directEditInitialCharacter = directEditRequest.getExtendedData().get("directEditInitialCharacter");
		// A request without a location opens the editor directly; otherwise the point must lie
		// over the body.
		if (directEditRequest.getLocation() == null || findModel(getFigure().findFigureAt(directEditRequest.getLocation())) == ElementPart.BODY) {
			// A typed initial character or string seeds the editor text.
			if (directEditInitialCharacter instanceof Character || directEditInitialCharacter instanceof String) {
				getDirectEditor().showWithText(directEditInitialCharacter.toString());
			} else {
				getDirectEditor().show();
			}
		}
	}

	/**
	 * Updates comment's context.
	 */
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		TextElement model = getCommentModel();
		// The text is copied from the model on every refresh.
		commentFigures.getTextFlow().setText(model.getText());
	}

	@Override
	public boolean isLabelEditable() {
		return true;
	}

	@Override
	public DirectEditManager getDirectEditManager() {
		return getDirectEditor();
	}

	/**
	 * Hides the close button only if no later enter or scheduleHide has replaced this timer in the
	 * meantime.
	 */
	private final class CollapseTimer implements Runnable {
		@Override
		public void run() {
			// If we need to be hidden
			if (hideTimer == this) {
				commentFigures.hideCloseButton();
				hideTimer = null;
			}
		}
	}

}
