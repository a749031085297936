/*
 * Supplies one side of a compare view: name, type, icon and byte content for a file, with the
 * bytes taken from a given string or from a URL rather than from the workspace file. The string is
 * encoded with the element's own charset when read. When a resource is present it decides the
 * name, icon and type, and the stored name or built-in defaults are only fallbacks.
 */
package com.velmetia.codegen.ui.compare;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;

import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.logging.LogLevel;

public class FileContentElement implements IEncodedStreamContentAccessor, IResourceProvider, ITypedElement {

	private static final String UTF_16 = "UTF-16";
	
	private final IFile resource;
	private final String charset;
	private final String name;

	private String content = null; // alternative input as String
	private URL contentUrl = null; // alternative input as URL
	
	/**
	 * UTF-16 is used both to encode the string and as the charset reported to the compare
	 * framework, so the two always agree.
	 */
	public FileContentElement(IFile file, String content) {
		this(file, file.getName(), UTF_16, content, null);
	}
	
	/**
	 * URL-backed variant; the caller's charset must match the bytes the URL delivers.
	 */
	public FileContentElement(IFile file, String string, String charset, URL url) {
		this(file, string, charset, null, url);
	}
	

	private FileContentElement(IFile file, String string, String charset, String content, URL url) {
		this.resource = file;
		this.name = string;
		this.charset = charset;
		this.content = content;
		this.contentUrl = url;
	}
	

	
	@Override
	public Image getImage() {
		if (resource != null) {
			return CompareUI.getImage(resource);
		} else {
			return CompareUI.getImage(ISharedImages.IMG_OBJ_FILE);
		}
	}

	@Override
	public String getName() {
		if (resource != null) {
			return resource.getName();
		} else {
			return name;
		}
	}
	
	@Override
	public String getType() {
		if (resource != null) {
			// An empty or absent extension falls through to the name-based lookup below.
			String ext= resource.getFileExtension();
			if (ext != null && ext.length() > 0) {
				return ext;
			}
		}
		// Takes the text after the last dot of the name, e.g. "Model.xml" gives "xml"; a name with
		// no dot yields "txt".
		int dot= name.lastIndexOf('.');
		if (dot != -1) {
			return name.substring(dot + 1);
		}
		return "txt"; //$NON-NLS-1$
	}

	
	
	@Override
	public InputStream getContents() {
		// A string content takes precedence over a URL when both are set.
		if (content != null) {
			return new ByteArrayInputStream(Utilities.getBytes(content, getCharset()));
		}
		
		if (contentUrl != null) {
			try {
				return contentUrl.openStream();
			} catch (IOException e) {
				//not existing files will not be displayed at all.
				ErrorLogger.getInstance().log(LogLevel.StatusSeverity.ERROR, e.getMessage(), e);
			}
		}
		// An empty stream is returned when neither source is set or the URL failed to open, so
		// callers never receive null.
		return new ByteArrayInputStream(new byte[]{});
	}

	@Override
	public String getCharset() {
		return charset;
	}

	@Override
	public IResource getResource() {
		return resource;
	}

}
