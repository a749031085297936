/*
 * Controls a comment note on the diagram: its text, a hover-revealed close button, and a label
 * that expands or collapses it. It also wires direct text editing, deletion and the link to the
 * comment's target. Mouse listeners on the wrapper and the button show the button when the pointer
 * enters and schedule an ExpandTimerTask when it leaves. pendingTimer holds the only task allowed
 * to hide the button, so re-entering cancels a queued hide. getRequiredHeight feeds
 * updateExpandButton, which sets the label's text and visibility, and text edits arrive as
 * SetTextCommand from the direct edit policy.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.editparts.ShadowedEditPart;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.CommentLinkModel;
import com.velmetia.diagrams.StyledElement;
import com.velmetia.diagrams.util.SizeConstraint;
import com.velmetia.obf.commands.SetTextCommand;
import com.velmetia.diagrams.commands.SetVisualVisibilityCommand;
import com.velmetia.diagrams.commands.ToggleCommentExpandCommand;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.obf.editparts.FigureCellEditorLocator;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.locators.FigureAlignmentLocator;
import com.velmetia.diagram.editpolicies.CommentDirectEditManager;
import com.velmetia.diagram.editpolicies.CommentExpandEditPolicy;
import com.velmetia.diagram.editpolicies.ConnectionReconnectEditPolicy;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.obf.figures.CommentNoteFigure;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.obf.delete.DeleteElementCommand;
import com.velmetia.obf.requests.ClickRequest;
import com.velmetia.logging.UmlLabLogger;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.uml2.uml.Element;

/**
 * Note that all comment editors are read-only - we use simple text editors for updates
 * 
 */
public class CommentEditPart extends ShadowedEditPart {

	/**
	 * Milliseconds to wait after the pointer leaves before the close button is hidden.
	 */
	private static final int expandDelay = 800;
	/**
	 * Property key under which the comment model stores its expand state object.
	 */
	public static final String expandStateKey = "commentExpandState";
	
	/**
	 * Created once per edit part. createContentFigure and createFigure both configure this same
	 * instance.
	 */
	private final CommentNoteFigure commentFigure = new CommentNoteFigure();
	/**
	 * One-shot part override, consumed by the next getPartForFigure call.
	 */
	private ElementPart pendingPart;
	/**
	 * Latest scheduled hide task. Setting it to null or replacing it makes any older task do
	 * nothing when it fires.
	 */
	private Runnable pendingTimer;
	
	public void setPendingPart(ElementPart pendingPart) {
		this.pendingPart = pendingPart;
	}
	
	@Override
	public void showTargetFeedback(Request request) {
		commentFigure.showHighlight();
		super.showTargetFeedback(request);
	}
	
	@Override
	public void eraseTargetFeedback(Request request) {
		commentFigure.hideScrollBar();
		super.eraseTargetFeedback(request);
	}
	
	@Override
	protected IFigure createFigure () {
	    // The cast requires the inherited createFigure to return an OverlayFigure wrapping this
	    // content.
	    final OverlayFigure wrapper = (OverlayFigure) super.createFigure();
	    // 17 = PositionConstants.NORTH | PositionConstants.EAST
	    wrapper.addOverlay(commentFigure.getCloseButton(), new FigureAlignmentLocator(commentFigure, 17));
        wrapper.addMouseMotionListener(new MouseMotionListener.Stub() {
            public void mouseEntered(MouseEvent me) {               
                // Clearing pendingTimer cancels any queued hide before the button is shown again.
                pendingTimer = null;
                updateExpandButton();
                commentFigure.getCloseButton().setVisible(true);
            }
            
            public void mouseExited(MouseEvent me) {
                // Moving from the wrapper onto one of the note's own figures does not count as
                // leaving. Only a real exit hides the label and schedules the hide.
                IFigure possibleTarget = wrapper.findFigureAt(me.getLocation());
                if (commentFigure.containsFigure(possibleTarget)) {
                    return;
                } else {
                    commentFigure.getCommentLabel().setVisible(false);
                    scheduleExpandTimer();                
                }
            }           
        });
        
        commentFigure.getCloseButton().addMouseMotionListener(new MouseMotionListener.Stub() {
            public void mouseEntered(MouseEvent me) {
                pendingTimer = null;
            }
            
            public void mouseExited(MouseEvent me) {
                IFigure possibleTarget = wrapper.findFigureAt(me.getLocation());
                // Leaving the button for empty space, where no figure is found, schedules a hide.
                if (possibleTarget == null) {
                    scheduleExpandTimer();
                }
            }           
        });
        
        // The button starts hidden until the pointer first enters.
        commentFigure.hideCloseButton();
		return wrapper;
	}
       
    private void scheduleExpandTimer() {
        ExpandTimerTask newTimer = new ExpandTimerTask();
        // The task is stored before it is scheduled, so any later schedule or mouse entry
        // supersedes it.
        pendingTimer = newTimer;
        // Runs the task on the SWT display after expandDelay milliseconds, which requires the
        // viewer's control to exist.
        getViewer().getControl().getDisplay().timerExec(expandDelay, newTimer);
    }

    /**
	 * Creates the comment figure and wires up its hover area and expand button.
	 */
	@Override
	protected IFigure createContentFigure () {
		
		commentFigure.getTextFlow().setText(getCommentModel().getText());
		// Release and double-click toggle; the press is only consumed, so one click executes the
		// command once.
		commentFigure.getCloseButton().addMouseListener(new MouseListener() {
			public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent me) {
				toggleExpanded(me);
			}

			public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
				me.consume();
			}

			public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
				toggleExpanded(me);
			}
		});
		
		commentFigure.getCommentLabel().addMouseListener(new MouseListener.Stub() {
			public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
				// A press on the label is sent as a ClickRequest at the press location. If no
				// policy returns a command, a RuntimeException is logged for its stack trace and
				// nothing executes.
				ClickRequest clickRequest = new ClickRequest();
				clickRequest.setLocation(me.getLocation());
				Command buttonClickCommand = getCommand(clickRequest);
				if (buttonClickCommand != null) {
					getViewer().getEditDomain().getCommandStack().execute(buttonClickCommand);
				} else {
					UmlLabLogger.getInstance().log("No Command was created for request \"%s\"", new RuntimeException(), new Object[] {ClickRequest.class.getSimpleName()});
				}
			}
		});
		
		// The label and scroll bar start hidden, and updateExpandButton shows the label later.
		commentFigure.getCommentLabel().setVisible(false);
		commentFigure.hideScrollBar();
		
		TextElement commentModel = (TextElement)getModel();
		// An expand state that is present and not collapsed re-attaches the expand adapter to the
		// model, its style and this figure.
		Diagram cxs = (Diagram)commentModel.getProperties().get(expandStateKey);
		if ((cxs != null) && !cxs.isCollapsed()) {
			ToggleCommentExpandCommand.addAdapter(commentModel, commentModel.getStyle(), commentFigure);
		}
		return commentFigure;
	}


	protected void toggleExpanded(org.eclipse.draw2d.MouseEvent me) {
		// Consumes the event, then always passes true to SetVisualVisibilityCommand, whatever the
		// note's current state.
		me.consume();
		SetVisualVisibilityCommand svvc = new SetVisualVisibilityCommand(DiagramUtils.getEditorOf(this), getCommentModel(), true);
		getViewer().getEditDomain().getCommandStack().execute(svvc);
	}

	/**
	 * Returns the height needed to show the whole comment if it exceeds the
	 * maximum height of the size constraint, otherwise -1.
	 */
	public int getRequiredHeight() {
		StyledElement cm = (StyledElement)getModel();
		VisualStyle st = cm.getStyle();
		if (st != null) {
			SizeConstraint cs = st.getArrowPattern();
			// Adds the text height and label height plus 2*8 pixels. Example: text 40 and label 14
			// give 70, which is returned if the constraint's maximum height is 60; with no
			// constraint, or a maximum of 70 or more, the result is -1.
			int commentHeight = commentFigure.getTextFlow().getBounds().height + commentFigure.getCommentLabel().getBounds().height + 2*8;
			if ((cs != null) && (commentHeight > cs.getMaxHeight())) {
				return commentHeight;
			}
		}
		return -1;
	}

	/**
	 * Evaluates the size of the comment text to ensure that the ... button is appropriately
	 * visible.
	 */
	public void updateExpandButton() {
		Diagram cxs = null;
		TextElement commentModel = getCommentModel();
		if (commentModel != null) {
			cxs = (Diagram)commentModel.getProperties().get(expandStateKey);
		}
		// Counts as expanded only when an expand state exists, is not collapsed and carries a size
		// constraint.
		boolean isExpandedFlag = (cxs != null) && !cxs.isCollapsed() && (cxs.getSizeConstraint() != null);
		
		// A result of -1 means the text fits, and the label then shows "less..." only while
		// expanded. Text that overflows always shows the label with whatever text it already has.
		if (getRequiredHeight() == -1) {
			if (isExpandedFlag) {
				commentFigure.getCommentLabel().setText("less...");
				commentFigure.getCommentLabel().setVisible(true);
			} else {
				commentFigure.getCommentLabel().setVisible(false);
			}
		} else {
			commentFigure.getCommentLabel().setVisible(true);
		}
	}
	
	public TextElement getCommentModel() {
		return (TextElement)getModel();
	}
	
	@Override
	public Label getLabel() {
		return null;
	}

	@Override
	public Figure getDirectEditFigure() {
		return commentFigure.getTextFlow();
	}

	@Override
	public Command createDeleteCommand(GroupRequest req) {
		// A shown comment deletes its UML element through DeleteElementCommand, and without an
		// element no command is returned. A comment that is not shown uses the inherited delete.
		if (DiagramUtils.isShown(this.getCommentModel())) {
			Element element = getUmlElement();
			return (element == null) ? null : new DeleteElementCommand(DiagramUtils.getEditorOf(this), element, "comment");
		} else {
			return super.createDeleteCommand(req);
		}
	}
	
	@Override
	public DirectEditManager getDirectEditManager() {
		return getTextEditManager();
	}
	
	public CommentDirectEditManager getTextEditManager() {
		// Created lazily and cached in the inherited directEditManager field. The cast assumes no
		// other manager type was stored there.
		if (directEditManager == null) {
			directEditManager = new CommentDirectEditManager(
				this,
				TextCellEditor.class,
				new FigureCellEditorLocator(commentFigure),
				ElementPart.BODY);
		}		
		return (CommentDirectEditManager) directEditManager;
	}	

	@Override
	protected List<EdgeElement> getModelSourceConnections() {
		// The comment link is the only source connection. It is reported only when the link and
		// its target node are present.
		CommentLinkModel mlm = getCommentModel().getCommentLink();
		if ((mlm != null) && DiagramUtils.isPresent(mlm) && DiagramUtils.isPresent(mlm.getTargetNode())) {
			return Collections.singletonList((EdgeElement)mlm);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {
			@Override
			protected Command createTextCommand(String newText, Request request) {
				SetTextCommand result = new SetTextCommand(DiagramUtils.getEditorOf(CommentEditPart.this), getCommentModel(), newText);
				return result;
			}			
		});
		// A null policy leaves the layout role empty.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, null);
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ConnectionReconnectEditPolicy());
		installEditPolicy("toggleCommentExpand", new CommentExpandEditPolicy());		
	}

	@Override
	public ElementPart getPartAt(Point location) {
		// The whole figure is one part
		return ElementPart.BODY;
	}
	
	@Override
	public IFigure getFigureForPart(ElementPart part) {
		// Only BODY maps to a figure, the text flow. Null and every other part give null.
		if (part == null) return null;
		TextFlow result = null;
		switch (part) {
			case BODY: {	
				result = commentFigure.getTextFlow();
				break;
			}
			default:
				break;
		}
		return result;
	}
	
	@Override
	public ElementPart getPartForFigure(IFigure figure) {
		ElementPart result = ElementPart.BODY;
		// Returns and clears pendingPart once, so a part set through setPendingPart applies to a
		// single lookup and later lookups fall back to BODY.
		if (pendingPart != null) {
			result = pendingPart;
			pendingPart = null;
		}
		return result;
	}	

	@Override
	public void showDirectEdit(LocationRequest request) {
		Object charObj = request.getExtendedData().get("directEditInitialCharacter");
		if (request.getLocation() != null) {
			// When a location is given, a pending non-BODY part aborts the edit, and this lookup
			// also consumes pendingPart.
			IFigure hit = getFigure().findFigureAt(request.getLocation());
			ElementPart part = getPartForFigure(hit);
			if (part != ElementPart.BODY) {
				// Only the comment body is edited directly
				return;
			}
		}
		// A typed Character or String seeds the editor's text. Anything else, including null,
		// opens the editor without initial text.
		if (!(charObj instanceof Character) && !(charObj instanceof String)) {
			getTextEditManager().show();
		} else {
			getTextEditManager().showWithInitialText(charObj.toString());
		}
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		
		TextElement commentItem = getCommentModel();
		// Re-reads the model text on every refresh so model changes reach the figure.
		commentFigure.getTextFlow().setText(commentItem.getText());
	}

	@Override
	public boolean isReadOnly() {
		// Always read-only. Text changes go through the direct edit policy's SetTextCommand
		// instead.
		return true;
	}
	
	private final class ExpandTimerTask implements Runnable {
        @Override
        public void run() {
            // Only the task still held in pendingTimer hides the button. A superseded or cancelled
            // task does nothing.
            if (pendingTimer == this) {
                commentFigure.hideCloseButton();
                pendingTimer = null;
            }
        }
    }
	
}
