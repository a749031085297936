/*
 * Opens TEMPLATE links read-only in the Xpand editor and selects the linked range. perform wraps
 * the link path in a TemplateStorage, which loads the template by URL through TemplateUtil, and
 * wraps that in a TemplateEditorInput. It opens the input with the read-only editor id and then
 * selects the range from start to end. Failures to open or load are logged rather than thrown.
 */
package com.velmetia.linking;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.processing.Handler;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.xpand.TemplateUtil;

public class TemplateLinkHandler extends Handler {

	/**
	 * Every template is opened with this one editor id, so templates are never opened in a
	 * writable editor.
	 */
	private final static String READONLY_EDITOR_ID = "org.eclipse.xpand.editor.XpandEditorReadonly";

	@Override
	protected boolean accepts(LinkEnd link) {
		// Only non-null TEMPLATE links are accepted.
		if (link == null || link.getType() != getCategory()) {
			return false;
		}
		return true;
	}

	public ElementType getCategory() {
		return ElementType.TEMPLATE;
	}

	@Override
	protected void perform(LinkEnd link) {
		// The cast is outside the try, so a link that is not a LinkRange fails before any editor
		// opens.
		LinkRange textLink = (LinkRange) link;		
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();

			// A new input is built on each call; input equality compares storage full paths, which
			// lets the workbench reuse an editor already open on the same template.
			IStorageEditorInput in = new TemplateEditorInput(
					new TemplateStorage(link.getPath()));
			IEditorPart part = IDE.openEditor(page, in, READONLY_EDITOR_ID,
					true);
			// Editors that are not text editors are opened without a selection.
			if (part instanceof ITextEditor) {
				// The selection length is end minus start, so 30 and 42 select 12 characters.
				int start = textLink.getStart();
				int end = textLink.getEnd();

				((ITextEditor) part).selectAndReveal(start, end - start);
			}

		} catch (Exception e) {
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Error opening source file \"%s\"", e,
					new Object[]{link.getPath()});
		}
	}

	/**
	 * Read-only storage for one template, identified by the path it was built with; contents and
	 * charset are looked up through TemplateUtil on every call rather than cached.
	 */
	private static final class TemplateStorage implements IEncodedStorage {

		private final String templatePath;

		private TemplateStorage(final String templatePath) {
			this.templatePath = templatePath;
		}

		public InputStream getContents() throws CoreException {
			final URL srcURL = TemplateUtil.getTemplateUrl(this.templatePath);
			// A missing template, or a failed read, is logged and reported as a CoreException.
			if (srcURL == null) {
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Template \"%s\" could not be loaded.",
						new FileNotFoundException(), new Object[]{this.templatePath});
				throw new CoreException(new Status(IStatus.ERROR, LinkingPlugin.PLUGIN_ID,
						String.format("Template \"%s\" could not be loaded.", this.templatePath)));
			}
			try {
				// The caller receives the open stream and is responsible for closing it.
				return srcURL.openStream();
			} catch (final IOException e) {
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Template file \"%s\" could not be loaded.", e,
						new Object[]{this.templatePath});
				throw new CoreException(new Status(IStatus.ERROR, LinkingPlugin.PLUGIN_ID,
						String.format("Template file \"%s\" could not be loaded.", this.templatePath), e));
			}
		}

		/**
		 * Detects the charset from the template URL and falls back to UTF-8 when the template is
		 * not found or detection returns null.
		 */
		public String getCharset() throws CoreException {
			String result = null;
			final URL srcURL = TemplateUtil.getTemplateUrl(this.templatePath);
			if (srcURL != null) {
				Charset srcCharset = TemplateUtil.detectCharset(srcURL);
				if (srcCharset != null) {
					result = srcCharset.name();
				}
			}
			if (result == null) {
				result = "UTF-8";
			}
			return result;
		}

		public IPath getFullPath() {
			// The full path comes from the template base, and equals compares only this value, so
			// two storages with the same base are equal even if their names differ.
			return new Path(TemplateUtil.getTemplateBase(this.templatePath));
		}

		/**
		 * No adapters are offered.
		 */
		public Object getAdapter(Class adapter) {
			return null;
		}

		public String getName() {
			return this.templatePath;
		}

		public boolean isReadOnly() {
			// Reports read-only to match the read-only editor it is opened in.
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TemplateStorage) {
				TemplateStorage that = (TemplateStorage) obj;
				return this.getFullPath().equals(that.getFullPath());
			}
			return false;
		}

	}

	/**
	 * Editor input that hands the workbench a TemplateStorage. It always reports that it exists
	 * and has no persistable form, and it shows the template path as both its name and its
	 * tooltip.
	 */
	private static final class TemplateEditorInput implements
			IStorageEditorInput {

		private TemplateStorage storage;

		TemplateEditorInput(TemplateStorage storage) {
			this.storage = storage;
		}

		public boolean exists() {
			// Reports true without checking the template; a missing template only shows up when
			// getContents throws.
			return true;
		}

		public ImageDescriptor getImageDescriptor() {
			return ImageDescriptor.getMissingImageDescriptor();
		}

		public String getName() {
			return storage.getName();
		}

		public IPersistableElement getPersistable() {
			// Returning null means the editor is not saved for restoring in a later session.
			return null;
		}

		public IStorage getStorage() {
			return this.storage;
		}

		public String getToolTipText() {
			final StringBuilder result = new StringBuilder();
			// For a path a/b.xpt, the tooltip reads "Template resource: a/b.xpt".
			result.append("Template resource: ");
			result.append(storage.getName());
			return result.toString();
		}

		@Override
		public Object getAdapter(Class adapter) {
			return null;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TemplateEditorInput) {
				TemplateEditorInput that = (TemplateEditorInput) obj;
				// Two inputs are equal when their storages are, which means when their full paths
				// match.
				return this.storage.equals(that.getStorage());
			}
			return false;
		}
	}
}
