/*
 * A callout figure that shows word-wrapped text inside a 10-pixel margin, with a FlowPage filling
 * the centre of a BorderLayout.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

public class TextPanel extends CalloutFigure
{
	private TextFlow textFlow;

	public TextPanel()
	{
		setBorder(new MarginBorder(10));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginHeight = 0;
		setLayoutManager(new BorderLayout());
		
		FlowPage panel = new FlowPage();
		panel.add(getTextFlow());
		// CENTER lets the page take all the space inside the margin.
		add(panel, BorderLayout.CENTER);
	}
	
	public void setWrappedText(String text)
	{
		// Replaces all of the text; the shared TextFlow wraps it to the width the FlowPage is
		// given.
		getTextFlow().setText(text);
	}
	
	/**
	 * Created lazily so the constructor and setWrappedText share one instance.
	 */
	private TextFlow getTextFlow()
	{
		if (textFlow == null)
		{
			textFlow = new TextFlow();
			textFlow.setLayoutManager(new ParagraphTextLayout(textFlow, ParagraphTextLayout.WORD_WRAP_HARD));
		}
		return textFlow;
	}
}
