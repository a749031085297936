/*
 * Records one frontend matching outcome: a codegen source paired with a text element, a match
 * flag, a separate flagged state, and an owning target language. The source and element setters
 * compare by identity and report whether the stored reference changed, and removeYou detaches a
 * result by setting both to null.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.codegen.CodegenSource;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.targetlanguage.TargetLanguage;

public class FrontendResult {

	private CodegenSource source;

	private TextSource element;

	private boolean match = false;

	private boolean flagged;

	public void setFlagged(final boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Returns true only when a different reference is stored, so setting the same object twice, or
	 * null twice, returns false.
	 */
	public boolean setSource(final CodegenSource source) {
		boolean changed = false;
		if (this.source != source) {
			CodegenSource old = this.source;
			this.source = source;
			changed = true;
		}
		return changed;
	}

	public CodegenSource getSource() {
		return source;
	}

	public void setMatch(final boolean match) {
		this.match = match;
	}

	public boolean isMatch() {
		return match;
	}

	public boolean setElement(final TextSource element) {
		boolean changed = false;
		if (this.element != element) {
			TextSource old = this.element;
			this.element = element;
			changed = true;
		}
		return changed;
	}

	public TextSource getElement() {
		return element;
	}

	private TargetLanguage owner;

	public void setOwner(TargetLanguage owner) {
		this.owner = owner;
	}

	public TargetLanguage getOwner() {
		return owner;
	}

	public void removeYou() {
		setSource((CodegenSource) null);
		setElement((TextSource) null);
	}

	@Override
	public String toString() {
		// Reads getElement().getName(), so an element must be set first; the suffix follows
		// isMatch, which subclasses may override.
		StringBuilder ret = new StringBuilder("FrontendResult ");
		ret.append(hashCode());
		ret.append(" for '");
		ret.append(getElement().getName());
		ret.append("' ");
		if (isMatch()) {
			ret.append("(match)");
		} else {
			ret.append("(no match)");
		}
		return ret.toString();
	}

}
