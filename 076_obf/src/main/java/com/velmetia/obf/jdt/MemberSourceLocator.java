package com.velmetia.obf.jdt;

import com.velmetia.obf.location.ResourceType;
import com.velmetia.obf.location.SourceLocation;
import com.velmetia.obf.location.SourceRange;
import com.velmetia.obf.locator.AbstractLocator;
import com.velmetia.obf.resources.ResourceUtil;
import com.velmetia.obf.common.Logger;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Maps a Java member to its source range in the workspace file that contains it.
 */
public class MemberSourceLocator extends AbstractLocator<IMember> {
  
	@Override
	protected Class<IMember> getElementClass() 
	{
	    return IMember.class;
    }
	
	@Override
	public SourceRange locate(IMember member) 
	{
		// Members that no longer exist have no source to locate.
		if(!member.exists()) return null;
		
		SourceLocation location = new SourceLocation();
		location.setType(ResourceType.MEMBER);
		location.setPath(ResourceUtil.toPath(ResourcesPlugin.getWorkspace().getRoot().getFile(member.getPath())));
		
		try
        {
			ISourceRange range = member.getSourceRange();
			
			// Add 1 because of offset
			location.setStartOffset(range.getOffset()+1);
			
			// Start is shifted to one-based and end is inclusive: offset 10, length 5 gives 11 to
			// 15.
			location.setEndOffset(range.getOffset()+range.getLength());
        }
        catch (JavaModelException e)
        {
	        Logger.getInstance().error("Unable to find ISourceRange", e);
        }
		
		// When the range cannot be read, the location still carries type and path but no offsets.
		return location;
    }
	
	@Override
	public SourceRange locateObject(Object object) 
	{
	    return locate((IMember)object);
    }
}
