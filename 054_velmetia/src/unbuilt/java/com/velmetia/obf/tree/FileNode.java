package com.velmetia.obf.tree;

import com.velmetia.linking.LinkEnd;

import org.eclipse.core.resources.IFile;

/**
 * Node class representing a logical model-element within a resource.
 */
public class FileNode extends ContentNode<LinkEnd> {

	public FileNode(LinkEnd pathLink) {
		setContent(pathLink);
	}
	
	@Override
	public IFile getIFile() {
		return getContent().getFile();
	}
	
	@Override
	public String toString() {
		// Labels the node by the endpoint's fragment, which parseEndpoint leaves unset when the
		// endpoint string has none.
		return getContent().getFragment();
	}
}
