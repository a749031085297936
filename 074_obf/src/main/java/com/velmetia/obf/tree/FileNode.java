/*
 * Tree node holding a link end, whose file and fragment give the node's file and label.
 */
package com.velmetia.obf.tree;

import com.velmetia.linking.LinkEnd;
import org.eclipse.core.resources.IFile;

/**
 * Node carrying a {@link LinkEnd}.
 */
public class FileNode extends ValueNode<LinkEnd> {

	public FileNode(final LinkEnd end) {
		setValue(end);
	}

	@Override
	public IFile getFile2() {
		return getValue().getFile();
	}

	@Override
	public String toString() {
		LinkEnd value2 = getValue();
		// The label shows the fragment alone, not the path.
		return value2.getFragment();
	}
}
