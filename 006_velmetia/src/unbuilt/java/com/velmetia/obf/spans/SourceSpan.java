package com.velmetia.obf.spans;

import com.velmetia.obf.ast.Node;

public class SourceSpan {

	private final int offset;
	private final int length;
	private final Node node;
	
	public SourceSpan(int offset, int length, Node node) {
		this.offset = offset;
		this.length = length;
		this.node = node;
	}

	/**
	 * Accepts offsets from the start up to one past the last character: offset 10 with
	 * length 5 accepts 10 through 15.
	 */
	public boolean contains(int offset) {
		return offset >= this.offset && offset < this.offset + length + 1;
	}
	
	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public Node getNode() {
		return node;
	}
	
	// Another span counts as equal when its start offset lies inside this span.
	@Override
	public boolean equals(Object obj) {
		
		if (obj instanceof SourceSpan) {
			return contains(((SourceSpan) obj).getOffset());
		}
		
		return super.equals(obj);
	}
	
}
