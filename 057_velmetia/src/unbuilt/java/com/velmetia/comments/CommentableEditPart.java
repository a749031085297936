/*
 * Wraps each subclass's content figure in an overlay and keeps child figures and their layout
 * constraints on that content figure. Adding, removing and reordering children therefore go
 * through getContentPaneFor instead of the wrapper. On refresh, a content figure that is a
 * FigureTextControl shows a marker with the visible comment count and a tooltip of their texts,
 * unless the editor's comments filter is active. A toggleComment request runs as a command when
 * the comment policy is installed.
 */
package com.velmetia.comments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.filters.FilterManager;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.obf.figures.FigureTextControl;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.diagram.editpolicies.CommentableItemEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Base edit part whose figure is a OverlayFigure around a subclass-built content figure; child
 * figures and layout constraints live on the content figure, not on the wrapper.
 */
public abstract class CommentableEditPart extends AbstractGraphicalEditPart	implements Commentable {

	protected IFigure createFigure() {
		IFigure content = createContentFigure();
		OverlayFigure wrapper = new OverlayFigure(content);
		// The marker starts active only when the comments filter is off.
		if (content instanceof FigureTextControl) {
			((FigureTextControl)content).setActive(isCommentsVisible());
		}
		return wrapper;
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#reorderChild(org.eclipse.gef.EditPart, int)
	 * 
	 * Overridden to deal with wrapped content.
	 */
	@Override
	protected void reorderChild(EditPart child, int index) {
		// Unwraps an overlay so the constraint is looked up for the figure that the content layout
		// holds.
		IFigure childFigure = ((GraphicalEditPart)child).getFigure();
		if (childFigure instanceof OverlayProvider) {
			childFigure = ((OverlayProvider)childFigure).getContentFigure();
		}
		LayoutManager manager = getContentFigure().getLayoutManager();
		Object constraint = null;
		// The constraint is read before removal because removing a figure can discard it. It is
		// reapplied after the child is re-added at the new index.
		if (manager != null) constraint = manager.getConstraint(childFigure);
		removeChildVisual(child);
		// Moves the child within the live children list to the given index.
		List children = getChildren();
		children.remove(child);
		children.add(index, child);
		addChildVisual(child, index);
		setLayoutConstraint(child, childFigure, constraint);
	}

	protected abstract IFigure createContentFigure();
	
	public OverlayProvider getCommentFigure() {
		return (OverlayProvider)getFigure();
	}
	
	/**
	 * Returns the content figure held by the wrapping figure.
	 */
	public IFigure getContentFigure() {
		return getCommentFigure().getContentFigure();
	}
	
	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#addChildVisual(org.eclipse.gef.EditPart, int)
	 * 
	 * Overridden to deal with wrapped content.
	 */
	protected void addChildVisual(EditPart child, int index) {
		IFigure childFigure = ((AbstractGraphicalEditPart) child).getFigure();
		// Adds the figure to the end of the pane from getContentPaneFor; index is not used here.
		IFigure container = getContentPaneFor(child);
		container.add(childFigure);
	}
	
	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#removeChildVisual(org.eclipse.gef.EditPart)
	 * 
	 * Overridden to deal with wrapped content.
	 */
	protected void removeChildVisual(EditPart child) {
		IFigure childFigure = ((AbstractGraphicalEditPart) child).getFigure();
		IFigure container = getContentPaneFor(child);
		container.remove(childFigure);
	}
	
	protected void createEditPolicies() {
		// This key must match the one performRequest checks for.
		installEditPolicy("commentableItemEditPolicy", new CommentableItemEditPolicy());
	}

	/**
	 * Gives subclasses control over where child figures are placed.
	 */
	protected IFigure getContentPaneFor(EditPart editPart) {
		return getContentFigure();
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		
		/*
		 * Only content figures that can show a comment marker are updated.
		 */
		if (getCommentFigure().getContentFigure() instanceof FigureTextControl) {
			refreshCommentText();
		}
	}

	private void refreshCommentText() {
		FigureTextControl fd = (FigureTextControl)getCommentFigure().getContentFigure();
		if (isCommentsVisible()) {
			// One comment gives an empty count text, and more than one shows the number, for
			// example 3 gives "3". Zero deactivates the marker.
			int commentCount = getVisibleCommentCount();
			if (commentCount > 0) {
				String commentText = "";
				if (commentCount > 1) {
					commentText = String.valueOf(commentCount);
				}
				fd.setCountText(commentText);
				fd.setActive(true);
				// Load the tooltip
				StringBuffer sb = new StringBuffer();
				// Joins the visible comment texts with a separator line, so two comments give text
				// A, separator, text B.
				for (Iterator i = getVisibleComments().iterator(); i.hasNext();) {
					TextElement mi = (TextElement)i.next();
					sb.append(mi.getText());
					if (i.hasNext()) sb.append("\n\n// --------------------\n\n");
				}
				fd.setTooltipText(sb.toString());
			} else {
				fd.setActive(false);
			}	
		} else {
			fd.setActive(false);
		}
	}

	@Override
	public void performRequest(Request req) {
		// Executes only when the commentableItemEditPolicy is installed. Other requests use the
		// inherited handling.
		if (req.getType() == "toggleComment" && getEditPolicy("commentableItemEditPolicy") != null) {
			getViewer().getEditDomain().getCommandStack().execute(getCommand(req));
		} else {
			super.performRequest(req);
		}
	}
	
	@Override
	public Collection<TextElement> getComments() {
		if (getModel() instanceof TextContainer) {
			// A model that is not a TextContainer has no comments and yields an empty list.
			return ((TextContainer)getModel()).getAttributes();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * A comment counts as visible when DiagramUtils.isPresent is false; getVisibleCommentCount uses
	 * the same rule and must stay in step.
	 */
	private Collection<TextElement> getVisibleComments() {
		Collection<TextElement> visibleComments = new ArrayList<TextElement>();
		for (TextElement mi : getComments()) {
			if (!DiagramUtils.isShown(mi)) visibleComments.add(mi);
		}
		return visibleComments;
	}
	
	@Override
	public int getVisibleCommentCount() {
		// Counts the comments for which DiagramUtils.isShown is false, the same ones
		// getVisibleComments collects.
		int commentCount = 0;
		for (TextElement mi : getComments()) {
			if (!DiagramUtils.isShown(mi)) commentCount += 1;
		}
		return commentCount;
	}
	
	private boolean isCommentsVisible() {
		// True unless the editor's FilterManager has the comments filter active. The editor must
		// return a FilterManager adapter.
		return !((FilterManager)DiagramUtils.getEditorOf(this).getAdapter(FilterManager.class)).isFilterActive("com.velmetia.diagrams.editor.filter.comments");
	}
}
