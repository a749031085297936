package com.velmetia.obf.frontend;

/**
 * Options of a parser run that the matchers read when they are built. The whitespace mode tells
 * how characters up to the space are treated: 1 counts them as matched steps, -1 lets matchers
 * skip them, 0 leaves them to the matcher.
 */
public class FrontendOptions {

	private int whitespaceMode;

	public int getWhitespaceMode() {
		return whitespaceMode;
	}

	public void setWhitespaceMode(int whitespaceMode) {
		this.whitespaceMode = whitespaceMode;
	}
}
