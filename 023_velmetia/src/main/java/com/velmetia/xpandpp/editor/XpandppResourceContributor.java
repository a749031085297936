/*
 * Supplies parsed templates for .xpt storages and keeps their AST offsets in line with the
 * rewritten, optionally formatted text. parse reads the storage, parses it with
 * XpandTemplateParser and walks a StatementRewriter over the tree. When preprocessing is allowed,
 * it reads the storage a second time, applies the rewriter's changes to that text, and shifts the
 * tree's offsets by those changes. If auto-format is on, it also shifts them by the formatter's
 * changes. isPreprocessingAllowed decides this from the editors open in the workbench, and
 * createReader gives every reader the storage's encoding.
 */
package com.velmetia.xpandpp.editor;

import com.velmetia.codegen.util.ResourceUtil;
import com.velmetia.codegen.util.ResourceUtil.ResourceInfo;
import com.velmetia.xpand.editor.TemplateEditor;
import com.velmetia.obf.format.TemplateFormatter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.xpand.XpandTemplateParser;
import com.velmetia.text.regions.RegionReplacer;
import com.velmetia.xpandpp.ui.XpandppPlugin;
import com.velmetia.xpandpp.rewrite.AbstractRewriter;
import com.velmetia.xpandpp.rewrite.OffsetShiftingVisitor;
import com.velmetia.xpandpp.rewrite.StatementRewriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.xtend.parser.ErrorHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.xpand.ui.editor.XpandEditor;
import org.eclipse.xpand2.XpandUtil;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.shared.ui.ResourceContributorBase;
import org.eclipse.xtend.shared.ui.core.IXtendXpandResource;

/**	Provides the input for an Xpand++ document provider / editor instance.
 * 
 */
public class XpandppResourceContributor extends ResourceContributorBase {
	
	/**
	 * Accepts only Template resources and wraps each in a TemplateResource tied to this
	 * contributor; anything else throws IllegalArgumentException.
	 */
	protected IXtendXpandResource createExtXptResource(Resource origResource, IProject project, IStorage storage) {
		if (!(origResource instanceof Template)) {
			throw new IllegalArgumentException("Resource is not a Xpand template.");
		}
		
		return new TemplateResource((Template) origResource, project, storage, this);
	}

	public String getFileExtension() {
		return "xpt";
	}

    protected void logError(String message, Throwable t) {
    	ErrorReporter.getDefault().log(ErrorCategory.ERROR, message, t);
    }
	
    protected void logInfo(String message) {
    	ErrorReporter.getDefault().log(ErrorCategory.INFO, message);
    }
    
	/**
	 * Returns null when the storage can't be opened; otherwise returns the parsed template, or
	 * null if the parser produced none.
	 */
	public Resource parse(IProject project, IStorage storage, String baseName) {
	    Template result = null;
	    Reader inReader = createReader(storage);
	    
	    if(inReader == null) {
	        return result;
	    }
	    
	    BufferedReader reader = new BufferedReader(inReader);
	    ErrorHandler errorHandler = getErrorHandler(storage);
	    
	    try {
			result = XpandTemplateParser.file(reader,
                                              XpandUtil.getJavaResourceName(baseName), errorHandler);
		
			if (result != null) {
				// The template takes baseName itself as its fully qualified name, while the parser
				// was given the Java resource name derived from it.
				result.setFullyQualifiedName(baseName);

				ResourceInfo resourceInfo = ResourceUtil.getResourceInfo(storage);
				AbstractRewriter formatterRewrite = new StatementRewriter(resourceInfo);

				try {
					formatterRewrite.walk(result);
				} catch (UnsupportedOperationException e) {
					// A template the rewriter can't handle is returned with its offsets untouched;
					// the finally block still closes the reader.
					return result;
				}

				if (isPreprocessingAllowed()) {
					// The text is read again through a new reader, because the parser has already
					// consumed the first one.
					String content = readContents(storage);
					if (content != null) {
						content = RegionReplacer.getInstance().replaceRegions(content, formatterRewrite.getChanges(), true);
						// Offsets are shifted by the same change list that produced content, so
						// node positions refer to the rewritten text.
						new OffsetShiftingVisitor(formatterRewrite.getChanges()).walk(result);

						// auto indentation
						IPreferenceStore store = XpandppPlugin.getDefault().getPreferenceStore();
						int size = store.getInt("xpd++_autoIndentSize");
						if (store.getBoolean("xpd++_doAutoFormat") && size > 0) {
							List listChanges = new ArrayList();
							// Only the change list is used: the formatted string is discarded, and
							// offsets are shifted again by the formatter's changes to the
							// rewritten text. The preference keys and conditions are the same as
							// in the document provider's load path.
							TemplateFormatter.format(content, listChanges, size, 0, null);
							new OffsetShiftingVisitor(listChanges).walk(result);
						}					
					}
				}
			}
		} catch (IOException ioExc) {		    
		    // A read failure is logged, and the template is still returned, possibly with only
		    // some of the offset shifts applied.
		    ErrorReporter.getDefault().log(ErrorCategory.ERROR, "Cannot read resource contents.", ioExc);
		}
		finally {
			try {
				reader.close();
			}
			catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Returns true when no workbench is running; otherwise returns false only when some open
	 * editor is an XpandEditor and none is a TemplateEditor. getPart(false) does not restore
	 * editors, so editors not yet instantiated count for neither kind. The scan stops as soon as
	 * both kinds have been found.
	 */
	private boolean isPreprocessingAllowed() {
		boolean foundXpand = false;
		boolean foundXpandpp = false;

		if (!PlatformUI.isWorkbenchRunning()) {
			return true;
		}

		IWorkbenchWindow windows[] = PlatformUI.getWorkbench().getWorkbenchWindows();

		windowLoop:
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage pages[] = windows[i].getPages();

			for (int k = 0; k < pages.length; k++) {
				IEditorReference[] editors = pages[k].getEditorReferences();
				for (int j = 0; j < editors.length; j++) {
					IEditorReference editor = editors[j];
					if (!foundXpandpp && editor.getPart(false) instanceof TemplateEditor) {
						foundXpandpp = true;
					}
					else if (!foundXpand && editor.getPart(false) instanceof XpandEditor) {
						foundXpand = true;
					}
					
					if (foundXpand && foundXpandpp) {
						break windowLoop;
					}
				}
			}
		}
		
		// Equivalent to foundXpandpp || !foundXpand.
		return !(!foundXpandpp && foundXpand);
	}

	/**
	 * Uses the file's charset for an IFile and the workspace encoding otherwise. An unsupported
	 * encoding is logged as a warning and the platform default is used. Returns null when the
	 * contents can't be accessed.
	 */
	protected Reader createReader(IStorage storage) {
		try {
			InputStream isFile = storage.getContents();
			
			String inputEncoding = (storage instanceof IFile) ? ((IFile)storage).getCharset() : ResourcesPlugin.getEncoding();
			if (inputEncoding != null) {
				try {
					return new InputStreamReader(isFile, inputEncoding);
				}
				catch (UnsupportedEncodingException uc) {
					ErrorReporter.getDefault().log(ErrorCategory.WARNING, "Invalid encoding: " + inputEncoding + " - falling back to default", uc);
				}
			}
			
			return new InputStreamReader(isFile);
		} catch (CoreException e) {
			ErrorReporter.getDefault().log(ErrorCategory.ERROR, "Cannot access resource.", e);
		}
		return null;
	}
	
	/**
	 * Reads the whole storage in 1024-char chunks until read returns -1 and closes the reader in
	 * all cases; returns null when no reader could be created.
	 */
	private String readContents(IStorage storage) throws IOException {
		Reader reader = createReader(storage);
		
		if (reader != null) {
			try {
				StringBuffer result = new StringBuffer();
				
				char[] chars = new char[1024];
				int read;
				while ((read = reader.read(chars)) > 0) {
					result.append(chars, 0, read);
				}
				
				return result.toString();
			} finally {
				reader.close();
			}
		}
		
		return null;
	}
}
