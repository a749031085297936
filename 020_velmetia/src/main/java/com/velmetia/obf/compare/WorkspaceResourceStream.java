/*
 * Attaches a content source to a bug report under the last segment of its path and reads the
 * source's current text each time it is opened.
 */
package com.velmetia.obf.compare;

import com.velmetia.feedback.Attachment;
import com.velmetia.obf.source.ContentSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

public class WorkspaceResourceStream extends Attachment
{		
	private final ContentSource resource;
	public WorkspaceResourceStream(final ContentSource resource)
	{
		super(resource.getFullPath().lastSegment(), resource.getType());
		this.resource = resource;
	}
	
	protected InputStream openContents() throws CoreException
	{
		try
		{
			// The text is encoded with the platform default charset.
			return new ByteArrayInputStream(resource.getContent().getBytes());
		}
		catch(ContentSource.ContentException error)
		{
			// The method may only throw CoreException, so resource failures are rethrown unchecked.
			throw new RuntimeException(error);
		}
	}

	public String getLocation()
	{
		// A workspace-relative path without the leading separator: /proj/src/A.java becomes
		// proj/src/A.java.
		return resource.getFullPath().makeRelative().toString();
	}
}
