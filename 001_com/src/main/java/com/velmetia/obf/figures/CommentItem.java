/*
 * Shows one comment's text inside a 10-pixel margin. A wrapping TextFlow sits in a FlowPage that
 * fills the centre of a BorderLayout, so lines wrap to whatever width the figure gets.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

public class CommentItem extends CommentFigure {
	private TextFlow textFlow;
	
	public CommentItem() {
		setBorder(new MarginBorder(10));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginHeight = 0;
		setLayoutManager(new BorderLayout());
		FlowPage innerFlowPage = new FlowPage();
		// getTextFlow creates the flow on first call, so this is the instance that setCommentText
		// later fills.
		innerFlowPage.add(getTextFlow());
		add(innerFlowPage, BorderLayout.CENTER);
	}
	
	public void setCommentText(String text) {
		getTextFlow().setText(text);
	}
	
	private TextFlow getTextFlow() {
		if(textFlow == null) {
			textFlow = new TextFlow();
			// Hard word-wrap mode makes the paragraph break lines to fit the page width.
			textFlow.setLayoutManager(new ParagraphTextLayout(textFlow,
					ParagraphTextLayout.WORD_WRAP_HARD));
		}
		return textFlow;
	}
}
