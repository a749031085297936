package com.velmetia.obf.references;

import com.velmetia.linking.LinkEnd;

/**
 * One found link end.
 */
public class ReferenceLeafNode {

	private final LinkEnd item;

	public ReferenceLeafNode(LinkEnd item) {
		this.item = item;
	}

	public LinkEnd getItem() {
		return item;
	}

	@Override
	public String toString() {
		return String.valueOf(item);
	}
}
