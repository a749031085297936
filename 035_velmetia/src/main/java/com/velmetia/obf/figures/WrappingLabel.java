package com.velmetia.obf.figures;

import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

/**
 * A label whose message wraps at word boundaries to the width the label is given.
 */
public class WrappingLabel extends FlowPage {

	private final TextFlow text = new TextFlow();

	public WrappingLabel() {
		text.setLayoutManager(new ParagraphTextLayout(text, ParagraphTextLayout.WORD_WRAP_SOFT));
		add(text);
	}

	public void setMessage(String message) {
		text.setText(message);
	}
}
