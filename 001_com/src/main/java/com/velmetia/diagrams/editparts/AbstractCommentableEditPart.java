/*
 * Wraps each edit part's content figure in an overlay and keeps a comment indicator on it. The
 * indicator counts the model's TextElements that are not shown on the diagram and lists their
 * texts as a tooltip. Subclasses build the content figure, and child figures are added to and
 * removed from that content figure rather than the overlay. The indicator is refreshed with every
 * refreshVisuals and is turned off while the editor's comments filter is active. A "toggleComment"
 * request becomes a command from the installed policy and runs on the viewer's command stack.
 */
package com.velmetia.diagrams.editparts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.editpolicies.CommentableItemEditPolicy;
import com.velmetia.obf.figures.FigureTextControl;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.obf.filters.FilterManager;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Base class for EditParts whose items can carry comments.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractCommentableEditPart extends AbstractGraphicalEditPart implements Commentable {

	/**
	 * The content figure is wrapped in an OverlayFigure, so getFigure() returns the overlay while
	 * children and layout constraints live on the content figure reached through
	 * getContentFigure().
	 */
	@Override
	protected IFigure createFigure() {
		IFigure figure = createContentFigure();
		OverlayFigure commentFigure = new OverlayFigure(figure);
		// The initial active state only follows the comments filter; refreshCommentIndicator later
		// also takes the comment count into account.
		if (figure instanceof FigureTextControl) {
			((FigureTextControl) figure).setActive(isCommentsEnabled());
		}
		return commentFigure;
	}

	@Override
	protected void reorderChild(EditPart editPart, int index) {
		// A child figure may itself be an overlay; that overlay is the figure held by the content
		// pane, so its layout constraint is keyed on the overlay itself.
		IFigure figure = ((GraphicalEditPart) editPart).getFigure();

		// The constraint is read before the figure is removed so the same constraint can be put
		// back once it is re-added; with no layout manager a null constraint is reapplied.
		LayoutManager layoutManager = getContentFigure().getLayoutManager();
		Object constraint = null;
		if (layoutManager != null)
			constraint = layoutManager.getConstraint(figure);
		removeChildVisual(editPart);
		// The live children list is edited so the edit part order matches the new figure order at
		// the same index.
		List children = getChildren();
		children.remove(editPart);
		children.add(index, editPart);
		addChildVisual(editPart, index);
		setLayoutConstraint(editPart, figure, constraint);
	}

	protected abstract IFigure createContentFigure();

	public OverlayProvider getCommentFigure() {
		return (OverlayProvider) getFigure();
	}

	public IFigure getContentFigure() {
		return getCommentFigure().getContentFigure();
	}

	protected void addChildVisual(EditPart editPart, int index) {
		IFigure child = ((AbstractGraphicalEditPart) editPart).getFigure();
		// Child figures always go into the content pane, which by default is the content figure,
		// so the overlay only ever holds its own decorations.
		IFigure contentPane = getContentPaneFor(editPart);
		contentPane.add(child, index);
	}

	protected void removeChildVisual(EditPart editPart) {
		IFigure child = ((AbstractGraphicalEditPart) editPart).getFigure();
		IFigure contentPane = getContentPaneFor(editPart);
		contentPane.remove(child);
	}

	@Override
	protected void createEditPolicies() {
		// This role key is the one performRequest checks before turning a toggle request into a
		// command.
		installEditPolicy("commentableItemEditPolicy", new CommentableItemEditPolicy());
	}

	protected IFigure getContentPaneFor(EditPart editPart) {
		return getContentFigure();
	}

	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// Only a FigureTextControl content figure can show an indicator; other figures are left
		// untouched.
		if (getCommentFigure().getContentFigure() instanceof FigureTextControl) {
			refreshCommentIndicator();
		}
	}

	private void refreshCommentIndicator() {
		FigureTextControl commentFigure = (FigureTextControl) getCommentFigure().getContentFigure();
		if (isCommentsEnabled()) {
			int commentSize = getCommentCount();
			// With one hidden comment the indicator text is empty; with three it is "3". With
			// none, or with the filter active, the indicator is switched off.
			if (commentSize > 0) {
				String commentText = ""; //$NON-NLS-1$
				if (commentSize > 1) {
					commentText = String.valueOf(commentSize);
				}
				commentFigure.setIndicatorText(commentText);
				commentFigure.setActive(true);
				StringBuffer tooltipText = new StringBuffer();

				for (Iterator it = getCommentTexts().iterator(); it.hasNext();) {
					TextElement commentModel = (TextElement) it.next();
					tooltipText.append(commentModel.getText());
					// The separator goes only between texts, so comments "a" and "b" give "a", the
					// separator, then "b", with nothing after the last one.
					if (it.hasNext()) {
						tooltipText.append("\n\n// --------------------\n\n"); //$NON-NLS-1$
					}
				}
				commentFigure.setToolTipText(tooltipText.toString());
			} else {
				commentFigure.setActive(false);
			}
		} else {
			commentFigure.setActive(false);
		}
	}

	@Override
	public void performRequest(Request request) {
		if (request.getType() == "toggleComment" && getEditPolicy("commentableItemEditPolicy") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			// The command comes from the policies through getCommand and is executed so that it
			// can be undone.
			getViewer().getEditDomain().getCommandStack().execute(getCommand(request));
		} else {
			super.performRequest(request);
		}
	}

	/**
	 * Returns comments as {@link TextElement}s.
	 * 
	 * @return comments as {@link TextElement}s
	 */
	@Override
	public Collection<TextElement> getComments() {
		// Models other than TextContainer carry no comments, which makes the count 0.
		if (getModel() instanceof TextContainer) {
			return ((TextContainer) getModel()).getAttributes();
		}
		// Any model other than a TextContainer reports no comments.
		return Collections.emptyList();
	}

	private Collection<TextElement> getCommentTexts() {
		Collection visibleComments = new ArrayList();
		for (Iterator it = getComments().iterator(); it.hasNext();) {
			TextElement commentModel = (TextElement) it.next();
			// Uses the same filter as getCommentCount, so the tooltip lists exactly as many texts
			// as the indicator counts.
			if (!DiagramUtils.isShown(commentModel)) {
				visibleComments.add(commentModel);
			}
		}
		return visibleComments;
	}

	@Override
	public int getCommentCount() {
		int commentCount = 0;
		for (Iterator it = getComments().iterator(); it.hasNext();) {
			TextElement commentModel = (TextElement) it.next();
			if (!DiagramUtils.isShown(commentModel)) {
				commentCount++;
			}
		}
		return commentCount;
	}

	private boolean isCommentsEnabled() {
		// The editor must supply a FilterManager adapter; comments count as enabled unless the
		// filter with this id is active.
		FilterManager filterManager = (FilterManager) DiagramUtils.getEditorOf(this).getAdapter(FilterManager.class);
		return !filterManager.isFilterActive("com.velmetia.diagrams.editor.filter.comments");
	}
}
