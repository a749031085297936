package com.velmetia.obf.source;

import com.velmetia.obf.diff.ContentProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * Provides the encapsulation of the content of the selected file.
 * 
 *
 */
public interface ContentSource extends IAdaptable {

	/**
	 * Returns the full path of the file this content was retrieved for.
	 */
	public IPath getFullPath();

	/**
	 * Returns the actual content of the file this content was retrieved for.
	 * 
	 * @throws ContentException If the Content could not be retrieved.
	 */
	public String getContent() throws ContentException;

	/**
	 * Checks that the content source exists.
	 */
	public boolean exists();

	/**
	 * Returns the current content type.
	 */
	public String getType();

	/**
	 * Sets the current content provider.
	 */
	public void setContentProvider(ContentProvider provider);

	/**
	 * Returns the content provider.
	 */
	public ContentProvider getContentProvider();
	
	/**
	 * A Wrapper for an Exception used to identify problems obtaining the content of a file.
	 */
	static class ContentException extends Exception {
		
		/**
		 * A fixed serialVersionUID keeps serialized instances compatible across builds.
		 */
		private static final long serialVersionUID = 8205129169773836408L;

		/**
		 * Creates a new instance based on the given Exception.
		 */
		public ContentException(Exception e) {
			// Only the cause is stored, so the message is taken from the cause's toString.
			super(e);
		}
	}
}
