/*
 * Opens a TEMPLATE link end in the read-only Xpand editor and selects its range. perform takes the
 * link's path as a template name, wraps it in a TemplateStorage and then in a TemplateEditorInput;
 * the editor reads content through getContents and getCharset, and both resolve the template to a
 * URL via TemplateUtil on each call. Failures while opening are logged, not rethrown.
 */
package com.velmetia.linking.navigation;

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

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.processing.Handler;
import com.velmetia.obf.xpand.TemplateUtil;

public class TemplateNavigator extends Handler {

	private static final String READONLY_EDITOR_ID = "org.eclipse.xpand.editor.XpandEditorReadonly";
	
	@Override
	protected boolean accepts(LinkEnd descriptor) {
		if (descriptor != null && descriptor.getType() == getCategory()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ElementType getCategory() {
		return ElementType.TEMPLATE;
	}

	@Override
	protected void perform(LinkEnd descriptor) {
		// Callers must pass a LinkRange for TEMPLATE links; this cast sits outside the try, so a
		// different type propagates as a ClassCastException instead of being logged.
		final LinkRange location = (LinkRange) descriptor;
		try {
			final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			final TemplateEditorInput input = new TemplateEditorInput(new TemplateStorage(descriptor.getPath()));
			final IEditorPart editor = IDE.openEditor(page, input, READONLY_EDITOR_ID, true);
			if (editor instanceof ITextEditor) {
				final ITextEditor textEditor = (ITextEditor) editor;
				int fStart = location.getStart();
				int fEnd = location.getEnd();
				// selectAndReveal takes an offset and a length, so start 10 and end 25 select 15
				// characters from offset 10.
				textEditor.selectAndReveal(fStart, fEnd - fStart);
			}
		} catch (final Exception e) {
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Error opening source file \"%s\"",
					e, descriptor.getPath());
		}
	}

	
	/**
	 * Editor input backed by a TemplateStorage; two inputs are equal when their storages are
	 * equal, so the workbench can reuse an editor already open on the same template.
	 */
	private static final class TemplateEditorInput implements IStorageEditorInput {

		private TemplateStorage templateStorage;

		TemplateEditorInput(TemplateStorage templateStorage) {
			this.templateStorage = templateStorage;
		}

		/**
		 * Reports existence even when the template URL cannot be resolved; that case shows up
		 * later in getContents.
		 */
		public boolean exists() {
			return true;
		}

		public ImageDescriptor getImageDescriptor() {
			return ImageDescriptor.getMissingImageDescriptor();
		}

		public String getName() {
			return templateStorage.getName();
		}

		/**
		 * Returning no persistable element keeps this input from being saved for restore with the
		 * workbench state.
		 */
		public IPersistableElement getPersistable() {
			return null;
		}

		public IStorage getStorage() {
			return templateStorage;
		}

		public String getToolTipText() {
			return "Template resource: " + templateStorage.getName();
		}

		@SuppressWarnings("unchecked")
		public Object getAdapter(Class adapter) {
			return null;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof TemplateEditorInput) {
				TemplateEditorInput o = (TemplateEditorInput) other;
				return templateStorage.equals(o.getStorage());
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Read-only storage named by a template; contents and charset are looked up again on every
	 * call rather than kept.
	 */
	private static final class TemplateStorage implements IEncodedStorage {

		private final String template;

		private TemplateStorage(String template) {
			this.template = template;
		}

		public InputStream getContents() throws CoreException {
			URL url = TemplateUtil.getTemplateUrl(template);
			// A missing template is logged and reported as a CoreException. Read failures below
			// are handled the same way.
			if (url == null) {
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, 
						"Template \"%s\" could not be loaded.",
						new FileNotFoundException(), template);
				throw new CoreException(new Status(IStatus.ERROR, TemplateNavigator.class.getName(),
						String.format("Template \"%s\" could not be loaded.", template), null));
			}
			try {
				// The caller owns the returned stream and must close it.
				return url.openStream();
			} catch (final IOException e) {
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, 
						"Template file \"%s\" could not be loaded.", e,
						template);
				throw new CoreException(new Status(IStatus.ERROR, TemplateNavigator.class.getName(),
						String.format("Template file \"%s\" could not be loaded.", template), e));
			}
		}

		public String getCharset() throws CoreException {
			URL url = TemplateUtil.getTemplateUrl(template);
			if (url != null) {
				Charset charset = TemplateUtil.detectCharset(url);
				if (charset != null) {
					return charset.name();
				}
			}

			// UTF-8 is used when the template URL is missing or no charset is detected.
			return "UTF-8";
		}

		/**
		 * The path comes from TemplateUtil.getTemplateBase, and equals compares these paths, so
		 * two names with the same base count as the same storage.
		 */
		public IPath getFullPath() {
			return new Path(TemplateUtil.getTemplateBase(template));
		}

		@SuppressWarnings("unchecked")
		public Object getAdapter(Class adapter) {
			return null;
		}

		public String getName() {
			return template;
		}

		public boolean isReadOnly() {
			return true;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof TemplateStorage) {
				TemplateStorage o = (TemplateStorage) other;
				return getFullPath().equals(o.getFullPath());
			} else {
				return false;
			}
		}
	}

}
