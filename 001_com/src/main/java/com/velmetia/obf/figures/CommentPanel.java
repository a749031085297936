/*
 * A flow-laid-out panel that shows a small light-gray description label first, followed by one
 * CommentItem per added comment. Added items are tracked separately, so clearing removes only them
 * and keeps the description.
 */
package com.velmetia.obf.figures;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Font;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

public class CommentPanel extends Figure {
	private Label descriptionLabel;
	private Collection<IFigure> comments = new ArrayList<IFigure>();
	
	public CommentPanel() {
		FlowLayout layout = new FlowLayout();
		setLayoutManager(layout);
		setBorder(new MarginBorder(5, 10, 5, 0));
		// The description label is always the first child, so comments appear after it.
		add(getDescriptionLabel());
	}
	
	public void setDescription(String text) {
		getDescriptionLabel().setText(text);
	}
	
	public void addComment(String text) {
		CommentItem comment = new CommentItem();
		// Each call creates a new item, so the same text added twice yields two items.
		comment.setCommentText(text);
		add(comment);
		// The figure is recorded here so clearComments can later remove exactly the ones it added.
		comments.add(comment);
	}
	
	public void clearComments() {
		for (IFigure fig : comments)
			remove(fig);
		// The list is emptied only after every tracked figure has been removed from the panel.
		comments.clear();
	}

	private Label getDescriptionLabel() {
		if(descriptionLabel == null) {
			descriptionLabel = new Label();
			descriptionLabel.setLabelAlignment(PositionConstants.LEFT);
			descriptionLabel.setForegroundColor(ColorConstants.lightGray);
			// The constructor forces this lookup, so the "fontArial8" registry font is fetched
			// when the panel is built.
			Font commentFont = DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArial8");
			descriptionLabel.setFont(commentFont);
		}
		return descriptionLabel;
	}
}
