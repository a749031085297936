/*
 * Builds a source-type link endpoint for a JDT member, combining the workspace path of the
 * member's file with the character span of its declaration. The link provider calls
 * createLinkFromObject, which casts and forwards to locate.
 */
package com.velmetia.obf.jdt;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkProvider;
import com.velmetia.linking.LinkRange;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.linking.ResourceUtil;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;

public class MemberSourceLocator extends LinkProvider<IMember> {
  
	@Override
	protected Class<IMember> getElementClass() 
	{
	    return IMember.class;
    }
	
	public LinkEnd locate(IMember member) 
	{
		// A member that is no longer in the Java model yields no link at all, not an empty one.
		if(!member.exists()) return null;
		
		LinkRange location = new LinkRange();
		location.setType(ElementType.SOURCE);
		// The member's path is resolved to a workspace file handle before being turned into the
		// stored path string.
		location.setPath(ResourceUtil.getFullPathString(ResourcesPlugin.getWorkspace().getRoot().getFile(member.getPath())));
		
		try
        {
			ISourceRange range = member.getSourceRange();
			
			// Add 1 because of offset
			location.setStart(range.getOffset()+1);
			
			// With start shifted by one and end left as offset plus length, the span is 1-based
			// and inclusive; offset 10, length 5 gives start 11, end 15.
			location.setEnd(range.getOffset()+range.getLength());
        }
        catch (JavaModelException e)
        {
	        // On failure the location is still returned with its path set but start and end left
	        // unset.
	        StatusLog.getInstance().logWithException(Severity.ERROR, "Unable to find ISourceRange", e);
        }
		
		return location;
    }
	
	@Override
	public LinkEnd createLinkFromObject(Object object) 
	{
	    // A non-IMember object throws ClassCastException here.
	    return locate((IMember)object);
    }
}
