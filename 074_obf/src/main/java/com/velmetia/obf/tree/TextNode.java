package com.velmetia.obf.tree;

import com.velmetia.linking.ElementType;
import com.velmetia.obf.util.LinkFiles;
import org.eclipse.core.resources.IFile;

/**
 * Node carrying a path as text.
 */
public class TextNode extends ValueNode<String> {

	public TextNode(final String text) {
		setValue(text);
	}

	@Override
	public IFile getFile2() {
		// Source and diagram paths are workspace relative, others are file system locations.
		if (getParent() instanceof CategoryNode) {
			ElementType type = ((CategoryNode) getParent()).getValue();
			// A CategoryNode holding a null type makes this switch throw a NullPointerException.
			switch (type) {

				case SOURCE:
				case DIAGRAM:
					return LinkFiles.getWorkspaceFile(getValue());
				default:
					break;
			}
		}
		// Reached without a CategoryNode parent and for every category but SOURCE and DIAGRAM.
		return LinkFiles.getFileForLocation2(getValue());
	}

	@Override
	public String toString() {
		return getValue();
	}
}
