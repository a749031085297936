package com.velmetia.obf.text;

import java.util.List;

/**
 * A text together with the ranges of it that came from the model (the rest is layout, such as
 * the indentation of a comment). The code details store it as a code block with its ranges.
 */
public class RangedText {

	private final String content;

	private final List<TextRange> ranges;

	public RangedText(String content, List<TextRange> ranges) {
		this.content = content;
		this.ranges = ranges;
	}

	public String getContent() {
		return content;
	}

	public List<TextRange> getRanges() {
		return ranges;
	}

	@Override
	public String toString() {
		return content;
	}
}
