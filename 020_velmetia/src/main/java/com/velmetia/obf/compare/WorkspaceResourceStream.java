package com.velmetia.obf.compare;

import com.velmetia.obf.resource.WorkspaceResource;
import com.velmetia.obf.report.ContentElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Attaches a workspace resource's text contents under the last segment of its path.
 */
public class WorkspaceResourceStream extends ContentElement
{		
	private final WorkspaceResource resource;
	public WorkspaceResourceStream(final WorkspaceResource resource)
	{
		super(resource.getFullPath().lastSegment(), resource.getType());
		this.resource = resource;
	}
	
	protected InputStream getContentStream() throws IOException
	{
		try
		{
			return new ByteArrayInputStream(resource.getContent().getBytes());
		}
		catch(WorkspaceResource.ResourceException error)
		{
			// The method may only throw IOException, so resource failures are rethrown unchecked.
			throw new RuntimeException(error);
		}
	}

	public String getRelativePath()
	{
		// Full workspace path without the leading separator.
		return resource.getFullPath().makeRelative().toString();
	}
}
