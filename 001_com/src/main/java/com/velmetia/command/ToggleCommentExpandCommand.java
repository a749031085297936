package com.velmetia.command;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.CommentEditPart;
import com.velmetia.obf.figures.CommentNoteFigure;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Toggles a comment between its stored size and its full expanded height. The size to restore is
 * kept in a Diagram under "commentExpandState" in the comment's style map.
 */
public class ToggleCommentExpandCommand extends EditorCommand {

	/**
	 * Attached to the comment's style while the comment is expanded. A change to feature 11 drops
	 * the expand state and detaches the adapter, so it acts at most once.
	 */
	private static final class CommentExpandAdapter extends AdapterImpl {

		private final VisualStyle view;
		private DiagramObject diagramElement;
		private CommentNoteFigure commentPart;

		private CommentExpandAdapter(final DiagramObject diagramElement, final VisualStyle view, final CommentNoteFigure commentPart) {
			this.view = view;
			this.diagramElement = diagramElement;
			this.commentPart = commentPart;
		}

		@Override
		public void notifyChanged(final Notification notification) {
			final int id = notification.getFeatureID(VisualStyle.class);
			// feature 11 of the style
			if (id == 11) {
				
		        final Collection<?> values = diagramElement.getVisualAttributeProperties().values();
				
				/* if the view model has been changed reset the 'expand' state */
				final Diagram style = diagramElement.getVisualAttributeProperties().get("commentExpandState"); 
                // Without a stored state there is nothing to reset, but the adapter is still
                // removed below.
                if (style != null) {
                	values.remove(style);
					style.removeYou();
					
					commentPart.getCommentLabel().setText(EditorMessages.ToggleCommentExpandCommand_0);
					commentPart.getCommentLabel().setVisible(false);
				}
				
				// Detaching here makes later style changes go unnoticed until the comment is
				// expanded again.
				this.view.eAdapters().remove(this);
			}
		}

	}

    
    // --------------------------------------------------------------------------------------------

	private final CommentEditPart editPart;

    // --------------------------------------------------------------------------------------------

	public ToggleCommentExpandCommand(final DiagramEditor editor, final CommentEditPart editPart) {
		super(EditorMessages.ToggleCommentExpandCommand_1, editor);
		this.editPart = editPart;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void execute() {
		final TextElement model = (TextElement) this.editPart.getModel();
		final CommentNoteFigure commentPart = (CommentNoteFigure)this.editPart.getContentFigure();

		final Diagram state = this.findOrCreateExpandState(model);
		if (state.isCollapsed()) {
			this.expandComment(model, commentPart, state);
		} else {
			this.collapseComment(model, commentPart, state);
		}
		
	}

	// --------------------------------------------------------------------------------------------
	
	/**
	 * Finds or creates the comment expand state.
	 */
	private Diagram findOrCreateExpandState(final TextElement model) {
		// A missing state means the comment was never expanded, so it starts collapsed with no
		// stored size.
		Diagram state = model.getVisualAttributeProperties().get("commentExpandState");
		if (state == null) {
			state = DiagramsFactory.eINSTANCE.createDiagram();
			state.setCollapsed(true);
			state.setArrowPattern(null);
			model.getVisualAttributeProperties().put("commentExpandState", state);
		}
		
		return state;
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Expands the comment triggering a resize 
	 */
	private void expandComment(final TextElement model, final CommentNoteFigure commentPart, final Diagram state) {
		// without an expanded height only the toggle is hidden and the comment is left as it is
		final int realHeight = this.editPart.getExpandedHeight();
		if (realHeight != -1) {
			final VisualStyle oldStyle = model.getStyle();
			// The current size is saved before resizing, because collapsing restores this height.
			state.setArrowPattern(oldStyle.getArrowPattern());
			this.resizeComment(model, commentPart, realHeight);
			commentPart.getCommentLabel().setText(EditorMessages.ToggleCommentExpandCommand_2);
			
			// The adapter is installed after the resize, so the resize's own change to the style
			// does not reach it.
			state.setCollapsed(false);
			// we add an adapter on the style so that a change of it resets the expand state
			ToggleCommentExpandCommand.installAdapter(model, oldStyle, commentPart);
		} else {
			commentPart.getCommentLabel().setVisible(false);	
		}
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Collapses the comment triggering a resize
	 */
	private void collapseComment(final TextElement model, final CommentNoteFigure commentPart, final Diagram state) {
		// we remove the adapters on the style of the comment so that the resize done on collapse
		// does not reset the expand state
		ToggleCommentExpandCommand.removeAdapters(model.getStyle());
		// the size stored when the comment was expanded
		Sized size = state.getArrowPattern();
		// The stored size should have been set on expand; without it the comment keeps its current
		// height.
		if (size == null) {
			// fall back to the current size
			UmlLabLogger.getInstance().log(EditorMessages.ToggleCommentExpandCommand_3,
					new IllegalStateException(), new Object[0]);
			size = model.getStyle().getArrowPattern();
		}
		this.resizeComment(model, commentPart, size.getHeight());    		
		// Clearing the stored size keeps a later expand from restoring a stale height.
		state.setArrowPattern(null);
		state.setCollapsed(true);
		commentPart.getCommentLabel().setText(EditorMessages.ToggleCommentExpandCommand_0);
		commentPart.getCommentLabel().setVisible(false);	
		commentPart.invalidate();
		commentPart.revalidate();
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Resizes the comment using the provided new height
	 */
	private void resizeComment(final TextElement model, final CommentNoteFigure commentPart, final double height) {
		// Only the height changes; the width is taken from the figure. Example: a 200x40 comment
		// expanded to height 120 becomes 200x120.
		final int width = commentPart.getBounds().width;
		final SetBoundsCommand setBounds = new SetBoundsCommand(model, DiagramUtils.getEditorOf(editPart));
		setBounds.setLocation(commentPart.getBounds().getLocation().getCopy());
		final Sized size = UtilFactory.eINSTANCE.createSized();
		size.setWidth(width);
		size.setHeight(height);
		setBounds.setSize(size);
		// The resize is recorded on the viewer's command stack as its own command, separate from
		// this toggle.
		this.editPart.getViewer().getEditDomain().getCommandStack().execute(setBounds);
		this.editPart.setPendingRegion(ElementPart.NONE);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Installs an adapter on the passed style in order to react to style changes
	 */
	public static void installAdapter(final TextElement model, final VisualStyle style, final CommentNoteFigure commentPart) {
		final List<Adapter> adapters = style.eAdapters();
		boolean found = false;
		// A style holds at most one expand adapter; a second install is ignored.
		for (final Adapter adapter : adapters) {
			if (adapter instanceof CommentExpandAdapter) {
				found = true;
			}
		}
		if (!found) {
			adapters.add(new CommentExpandAdapter(model, style, commentPart));
		}
	}

	// --------------------------------------------------------------------------------------------

	/** 
	 * Removes the adapters installed on the passed style 
	 */
	private static void removeAdapters(final VisualStyle style) {
		final List<Adapter> adapters = style.eAdapters();
		// Matches are collected first and removed afterwards, so the adapter list is not changed
		// while it is being iterated.
		final List<CommentExpandAdapter> removeLater = new ArrayList<CommentExpandAdapter>();
		for (final Adapter adapter : adapters) {
			if (adapter instanceof CommentExpandAdapter) {
				removeLater.add((CommentExpandAdapter) adapter);
			}
		}
		for (final CommentExpandAdapter a : removeLater) {
			adapters.remove(a);
		}
	}

	// --------------------------------------------------------------------------------------------

}
