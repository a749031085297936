package com.velmetia.obf.display;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

/**
 * Swaps a match entry's HTML in place each time its link is activated.
 */
public class HtmlLinkListener implements HyperlinkListener {

	private final TabView		parentView;
	private final JEditorPane	editorPane;

	public HtmlLinkListener(TabView parentView, JEditorPane editorPane) {
		this.parentView = parentView;
		this.editorPane = editorPane;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks count; entering and leaving a link do nothing.
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}

		int index = -1;
		String description = e.getDescription();
		// Drops one leading character plus "A_", e.g. "#A_12" becomes 12. Descriptions of three
		// characters or fewer are parsed as they are.
		int prefix = 1 + "A_".length();
		if (description.length() > prefix) {
			description = description.substring(prefix);
		}
		try {
			index = Integer.parseInt(description);
		} catch (NumberFormatException e1) {
			return;
		}
		// Unknown indexes do nothing.
		ViewEntry entry = this.parentView.getViewsByHash().get(index);

		if (entry == null) {

			// not found
			return;
		}
		HTMLDocument document = (HTMLDocument) editorPane.getDocument();
		try {
			if (entry.isExpanded()) {

				Element element = document.getElement("TEMPL_" + index);
				document.setOuterHTML(element, entry.getContent());
			} else {
				Element element = document.getElement("PARSE_" + index);
				document.setOuterHTML(element, entry.getExpansion());
			}
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Flipped after the swap so the next click takes the other branch.
		entry.setExpanded(!entry.isExpanded());

	}

}
