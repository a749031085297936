/*
 * Makes the editor show converted Xpand++ text while the file on disk keeps its own form. On load,
 * setDocumentContent lets the base class read the raw file, runs XpandConverter.convert over it,
 * optionally reformats the result using the plug-in's preferences, and replaces the document text.
 * Conversion errors become workspace markers and a logged warning. On save, doSaveDocument
 * converts the editor text back with convertNamed and hands a separate document to the base class.
 * In both directions, if the converter reports errors or returns null, the unconverted text is
 * used instead.
 */
package com.velmetia.xpandpp.editor;

import com.velmetia.codegen.util.ResourceUtil;
import com.velmetia.codegen.util.ResourceUtil.ResourceInfo;
import com.velmetia.obf.format.TemplateFormatter;
import com.velmetia.obf.format.TemplateText;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.xpand.ErrorCollector;
import com.velmetia.xpandpp.template.XpandConverter;
import com.velmetia.xpandpp.ui.XpandppPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.internal.xtend.xtend.parser.XtendError;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xpand.ui.editor.XpandDocumentProvider;
import org.eclipse.xtend.shared.ui.core.builder.XtendXpandMarkerManager;

/**	Handles the scenario of delivering a updated Xpand file to the editor part in
 * contrast to the representation on the file system.
 */
public class XpandppDocumentProvider extends XpandDocumentProvider {
	
	/**
	 * Saving reverses the load-time conversion: the editor text goes through
	 * XpandConverter.convertNamed before it is written.
	 */
	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
		String path;
		ResourceInfo resourceInfo;
		
		// A file input supplies its OS path and resource info from its project; any other input
		// gets an empty path and resource info derived from the editor's current text.
		if (element instanceof FileEditorInput) {
			FileEditorInput editorInput = (FileEditorInput) element;
			path = editorInput.getPath().toOSString();
			resourceInfo = ResourceUtil.forProject(editorInput.getFile().getProject());
		}
		else {
			path = "";
			resourceInfo = ResourceUtil.forContent(document.get());
		}
		
		ErrorCollector errorCollector = new ErrorCollector();
		String content = XpandConverter.convertNamed(document.get(), path, resourceInfo, errorCollector);

		if (errorCollector.hasErrors()) {
			logErrors(errorCollector, "Could not save Xpand++ resource properly.");
		}
		
		// If the converter reports errors or returns null, the editor text is saved as it stands,
		// so a failed conversion never blocks the save.
		if (errorCollector.hasErrors() || content == null) {
			super.doSaveDocument(monitor, element, document, overwrite);
		}
		else {
			// The converted text goes into a throwaway document, so the editor's own document
			// keeps its text after the save; every TemplateText.NBSP_STRING occurrence is removed
			// before writing.
			IDocument newDocument = createEmptyDocument();
			newDocument.set(content.replaceAll(TemplateText.NBSP_STRING, ""));
			super.doSaveDocument(monitor, element, newDocument, overwrite);
		}
	}

	@Override
	protected boolean setDocumentContent(IDocument document, IEditorInput editorInput, String encoding) throws CoreException {
		// The base class fills the document with the raw file text first; conversion runs only if
		// that succeeded, and the returned flag is passed through unchanged.
		boolean isSet = super.setDocumentContent(document, editorInput, encoding);

		// sanity check
		if (isSet) {
			String content = document.get();

			ResourceInfo resourceInfo = null;
			String path = "";
			IFile file = null;

			// Only an IFile storage yields a project, and its path is passed through
			// XpandConverter.resolveFqn; other storages use their plain OS path, and inputs
			// without a storage keep the empty path.
			if (editorInput instanceof IStorageEditorInput) {
				IStorage storage = ((IStorageEditorInput)editorInput).getStorage();
				if (storage instanceof IFile) {
					file = (IFile) storage;
					path = XpandConverter.resolveFqn(file.getFullPath().toOSString());
					resourceInfo = ResourceUtil.forProject(file.getProject());
				}
				else if (storage.getFullPath() != null) {
					path = storage.getFullPath().toOSString();
				}
			}
			
			if (resourceInfo == null) {
				resourceInfo = ResourceUtil.forContent(content);
			}
			
			ErrorCollector errors = new ErrorCollector();
			// Unlike the save path, convert takes resource info before the path, plus an extra
			// list argument, here a fresh empty one.
			String newContent = XpandConverter.convert(content, resourceInfo, path, errors, new ArrayList());
			
			if (errors.hasErrors()) {
				updateMarkers(file, errors);
			}
			
			// auto indentation
			if (newContent != null) {
				IPreferenceStore store = XpandppPlugin.getDefault().getPreferenceStore();
				int size = store.getInt("xpd++_autoIndentSize");
				// Formatting runs only when the flag is on and the indent size is positive; for
				// example, size 0 with the flag on leaves the converted text unformatted.
				if (store.getBoolean("xpd++_doAutoFormat") && size > 0) {
					newContent = TemplateFormatter.format(newContent, null, size, 0, null);
				}

				// When newContent is null, the document keeps the raw text the base class loaded,
				// which is the fallback the logged message refers to.
				document.set(newContent);
			}
		}
		
		return isSet;
	}
	
	/**
	 * Logs the errors in every case, but rewrites markers only for a workspace file. The markers
	 * are changed inside a WorkspaceModifyOperation on that file: old markers are deleted first,
	 * then one error marker is added per XtendError of this load, spanning its start and end
	 * offsets.
	 */
	private void updateMarkers(final IFile file, final ErrorCollector errors) {
		logErrors(errors, "Could not load Xpand++ resource properly - fallback to raw.");

		if (file != null) {
			WorkspaceModifyOperation operation = new WorkspaceModifyOperation(file) {
			    protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
			        XtendXpandMarkerManager.deleteMarkers(file);
			        
			    	Iterator errorIterator = errors.getXtendErrors().iterator();
				    while (errorIterator.hasNext()) {
				    	XtendError error = (XtendError)errorIterator.next();
						XtendXpandMarkerManager.addErrorMarker(file, error.getMessage(), IMarker.SEVERITY_ERROR, error.getStart(), error.getEnd());
				    }
			    }
			};
				
			try {
				operation.run(getProgressMonitor());
			}
			catch (Exception exception) {
				// Any failure while running the operation, including an interrupt, is only logged,
				// and loading goes on.
				ErrorReporter.getDefault().log(ErrorCategory.ERROR, "exception thrown in operation", exception);
			}
		}
	}
	
	/**
	 * Packs the collector's statuses into one WARNING MultiStatus under the plug-in ID with the
	 * given message; the list elements must be IStatus instances, or toArray throws
	 * ArrayStoreException.
	 */
	private void logErrors(ErrorCollector errors, String message) {
		List statusList = errors.getErrors();
		IStatus[] statusArray = new IStatus[statusList.size()];
		statusList.toArray(statusArray);
    	ErrorReporter.getDefault().log(new MultiStatus(XpandppPlugin.PLUGIN_ID, IStatus.WARNING, statusArray, message, null));
	}
}
