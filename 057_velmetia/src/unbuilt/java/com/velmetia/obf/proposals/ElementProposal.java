/*
 * Holds one content-assist proposal: the UML element it stands for, plus the content, cursor
 * position, description and label that JFace uses. It also carries two independent flags, accepted
 * and consumed, which callers set and read; consumed can only be switched on. toString lists
 * content, cursor position, description and label, each after a text from Messages and on its own
 * line, but leaves out the element.
 */
package com.velmetia.obf.proposals;

import com.velmetia.obf.nls.Messages;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.uml2.uml.Element;

public class ElementProposal implements IContentProposal {

	private Element element;
	private String content;
	private int cursorPosition;
	private String description;
	private String label;
	private boolean accepted = false;

	private boolean consumed = false;

	public void markConsumed() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public ElementProposal(Element type, String content, int cursorPosition, String description,
		String label) {
		this.element = type;
		this.content = content;
		this.cursorPosition = cursorPosition;
		this.description = description;
		this.label = label;
	}

	public Element getElement() {
		return element;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The caret position within the content that JFace applies after inserting it.
	 */
	public int getCursorPosition() {
		return cursorPosition;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public boolean isAccepted() {
		return accepted;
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

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(Messages.ContentProposal_0);
		b.append("\n");
		b.append(Messages.ContentProposal_2);
		b.append(this.content);
		b.append("\n");
		b.append(Messages.ContentProposal_4);
		b.append(this.cursorPosition);
		b.append("\n");
		b.append(Messages.ContentProposal_6);
		b.append(this.description);
		b.append("\n");
		b.append(Messages.ContentProposal_8);
		b.append(this.label);

		return b.toString();
	}

}
