/*
 * A content proposal that carries a UML element along with the text to insert, the cursor
 * position, the description and the label. It also holds a separator flag and an accepted flag.
 * ElementProposalAdapter reads the element when the proposal is accepted, so it can remember the
 * element by name.
 */
package com.velmetia.obf.proposals;

import com.velmetia.uml.messages.UmlLabMessages;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.uml2.uml.Element;

/**
 * A data structure representing a suggestion that can appear in a content proposal popup (see
 * {@link org.eclipse.jface.fieldassist.ContentProposalAdapter}).
 */
public class ElementProposal implements IContentProposal {

	/**
	 * Instance variables, accessors and mutators
	 */

	private Element element;
	/**
	 * This is the text that is inserted into the control when the proposal is applied.
	 */
	private String content;
	/**
	 * This is the cursor offset within the content after insertion, as IContentProposal defines
	 * it.
	 */
	private int cursorPosition;
	private String description;
	private String label;
	/**
	 * The separator flag is false unless setSeparator changes it, and it has no effect on content
	 * or label.
	 */
	private boolean separator = false;
	/**
	 * The accepted flag is one-way, because markAccepted sets it and no method here clears it.
	 */
	private boolean accepted = false;

	public void markAccepted() {
		accepted = true;
	}
	
	public boolean isAccepted() {
		return accepted;
	}
	
	/**
	 * Constructors
	 */
	public ElementProposal(Element el, String content, int cursorPos, String description, String label) {
		super();
		this.element = el;
		this.content = content;
		this.cursorPosition = cursorPos;
		this.description = description;
		this.label = label;
	}

	public Element getElement() {
		return element;
	}

	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getContent()
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getCursorPosition()
	 */
	public int getCursorPosition() {
		return cursorPosition;
	}

	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see org.eclipse.jface.fieldassist.IContentProposal#getLabel()
	 */
	public String getLabel() {
		return label;
	}

	public boolean isSeparator() {
		return this.separator;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCursorPosition(int cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	/**
	 * String representation of this object
	 */
	@Override
	public String toString() {
		// Builds five lines, a header message followed by content, cursor position, description
		// and label, each after its message prefix. Null values are appended as the text "null",
		// and the element and both flags are left out.
		StringBuffer buf = new StringBuffer();
		buf.append(UmlLabMessages.ContentProposal_0);
		buf.append("\n");
		buf.append(UmlLabMessages.ContentProposal_2);
		buf.append(content);
		buf.append("\n");
		buf.append(UmlLabMessages.ContentProposal_4);
		buf.append(cursorPosition);
		buf.append("\n");
		buf.append(UmlLabMessages.ContentProposal_6);
		buf.append(description);
		buf.append("\n");
		buf.append(UmlLabMessages.ContentProposal_8);
		buf.append(label);
		return buf.toString();
	}
}
