package com.velmetia.obf.tree;

import com.velmetia.linking.ElementType;
import com.velmetia.obf.linking.ResourceUtil;

import org.eclipse.core.resources.IFile;

/**
 * Node class representing a logical path within the project.
 */
public class PathNode extends ContentNode<String> {

	public PathNode(String logicalPath) {
		setContent(logicalPath);
	}
	
	@Override
	public IFile getIFile() {
		// check node above to recognize case for source-links
		if (getParent() instanceof CategoryNode) {
			ElementType category = ((CategoryNode)getParent()).getContent();

			switch (category) {
				case SOURCE:
				case DIAGRAM:
					return ResourceUtil.getWorkspaceFile(getContent());
				default:
					break;
			}
		}

		return ResourceUtil.getFileForPath(getContent());
	}

	@Override
	public String toString() {
		return getContent();
	}	
}
