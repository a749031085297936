/*
 * Maps a JDT member to a FILE-kind FileSourceLocation that holds the member's workspace file path
 * and the character span of its source range.
 */
package com.velmetia.obf.sourcelocation;

import com.velmetia.obf.core.Log;
import com.velmetia.obf.location.RelationKind;
import com.velmetia.obf.location.GraphRelation;
import com.velmetia.obf.location.FileSourceLocation;
import com.velmetia.obf.locator.SourceLocator;
import com.velmetia.obf.util.PathUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;

public class MemberSourceLocator extends SourceLocator<IMember>{

	@Override
	protected Class<IMember> memberClass() {
		return IMember.class;
	}

	@Override
	public GraphRelation locate(IMember element) {
		
		// Members that do not exist yield null rather than a location.
		if (!element.exists())
			return null;
		
		FileSourceLocation sourceLocation = new FileSourceLocation();
	
		sourceLocation.setKind(RelationKind.FILE);
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(element.getPath());
		sourceLocation.setPath(PathUtil.toPath(file));
		
		try {
			ISourceRange range = element.getSourceRange();
			// The start is moved one past the range offset and the end is offset plus length, so
			// offset 10 with length 5 gives 11 to 15.
			sourceLocation.setStartOffset(range.getOffset() + 1);
			sourceLocation.setEndOffset(range.getOffset() + range.getLength());
		} catch (JavaModelException e) {
			// If the range cannot be read, the error is logged and the location is still returned
			// with its path set but no offsets.
			Log.getLogger().error("Unable to find ISourceRange", e);
		} 
		return sourceLocation;
	}

	@Override
	public GraphRelation locateAny(Object element) {
		// Anything that is not an IMember makes this cast throw ClassCastException.
		return this.locate((IMember)element);
	}
}
