/*
 * Presents either a string or the contents of a URL as one side of an Eclipse compare, and takes
 * its name, icon and type from a workspace file when one is given. The public constructors choose
 * the source: the string form encodes with UTF-16, and the URL form uses the caller's encoding.
 * getContents prefers the string, then the URL, then an empty stream.
 */
package com.velmetia.obf.compare;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public class FileContentElement implements IEncodedStreamContentAccessor, IResourceProvider, ITypedElement
{
	/**
	 * getCharset reports this same name, so the compare viewer decodes the string bytes with the
	 * encoding they were written in.
	 */
	private static final String DEFAULT_ENCODING = "UTF-16";
	private final IFile file;
	private final String charset;
	private final String name;
	private String contents = null;
	private URL url = null;

	public FileContentElement(final IFile file, final String contents)
	{
		this(file, file.getName(), DEFAULT_ENCODING, contents, null);
	}
	
	public FileContentElement(final IFile file, final String name, final String encoding, final URL url)
	{
		this(file, name, encoding, null, url);
	}
	
	private FileContentElement(final IFile file, final String name, final String encoding, final String contents, final URL url)
	{
		this.file = file;
		this.name = name;
		this.charset = encoding;
		this.contents = contents;
		this.url = url;
	}
	
	public Image getImage()
	{
		if(file == null)
		{
			return CompareUI.getImage("IMG_OBJ_FILE"); //$NON-NLS-1$
		}
		return CompareUI.getImage(file);
	}

	public String getName()
	{
		if(file != null)
		{
			return file.getName();
		}
		return name;
	}

	public String getType()
	{
		if(file != null)
		{
			final String ext = file.getFileExtension();
			if(ext != null && ext.length() > 0)
			{
				return ext;
			}
		}
		// For example, the name "Model.java" gives "java", and a name with no dot, such as
		// "Makefile", gives "txt".
		int dot = name.lastIndexOf('.');
		if(dot != -1)
		{
			return name.substring(dot + 1);
		}
		return "txt"; //$NON-NLS-1$
	}

	/*
	 * @see IStreamContentAccessor#getContents()
	 */
	public InputStream getContents()
	{
		if(contents != null)
			return new ByteArrayInputStream(contents.getBytes(Charset.forName(getCharset())));
		if(url != null)
		{
			try
			{
				return url.openStream();
			}
			catch(IOException e)
			{
				// A failed open is logged and then falls through to the empty stream instead of
				// propagating.
				StatusLog.getInstance().logWithException(Severity.ERROR, e.getMessage(), e);
			}
		}
		return new ByteArrayInputStream(new byte[0]);
	}

	public String getCharset()
	{
		return charset;
	}

	public IResource getResource()
	{
		return file;
	}
}
