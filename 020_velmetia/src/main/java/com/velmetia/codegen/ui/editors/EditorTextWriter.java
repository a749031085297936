package com.velmetia.codegen.ui.editors;

import com.velmetia.obf.formatting.CodeFormatMessages;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.patches.ApplyChangesCommand;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Handle writes to open editors.
 *
 */
public class EditorTextWriter implements ApplyChangesCommand.ListenerProvider {

	public EditorTextWriter() {
		
	}
	
    /**
     * Each call returns a new session with its own empty reference map.
     */
    public ApplyChangesCommand.ChangeListener getCallback() {
        return new EditorTextWriterSession();
    }

    /**
     * Session that writes generated text into open text editors.
     */
    public static class EditorTextWriterSession implements ApplyChangesCommand.ChangeListener {

        /**
         * Map from generated file to editor references.
         */
        private final Map<IFile, IEditorReference> referencesByFile = new LinkedHashMap<IFile, IEditorReference>();

        /**
         * Merges the references found now. Call this before onFileWritten, because onFileWritten only reaches
         * files collected here.
         */
        public void initialize(ErrorReporter errorLog) {
            referencesByFile.putAll(collectEditorReferences(errorLog));
        }

        public void onFileWritten(String text, IFile file) {
            IEditorReference ref = referencesByFile.get(file);
            // Files without a collected editor reference are skipped silently.
            if (ref != null) {
                writeContentAsync(ref, text);
            }
        }
    }

    /**
     * Asynchronously write the text into the referenced editor.
     * 
     * @param ref
     *            the text editor reference.
     * @param text
     *            the file content.
     */
    public static void writeContentAsync(final IEditorReference ref, final String text) {
        // asyncExec returns at once and the write happens later on the UI thread. The editor may
        // have closed by then, and writeContent handles that by returning early.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                writeContent(ref, text);
            }
        });
    }

    /**
     * Write the supplied text into the supplied editor reference.
     * 
     * This will also call IWorkbenchPage.saveEditor().
     * 
     * @param ref
     *            the ref that may contain a text editor.
     * @param content
     *            the content to write into the editor.
     */
    private static void writeContent(IEditorReference ref, String content) {
    	IWorkbenchPage page = ref.getPage();
        if (page == null) {
            // everything is closed
            return;
        }

        // false does not restore the editor, so an editor that was never instantiated yields null
        // and is left untouched.
        IEditorPart editor = ref.getEditor(false);
        if (!(editor instanceof ITextEditor)) {
            // not a text editor
            return;
        }
        final ITextEditor textEditor = (ITextEditor) editor;

        IDocumentProvider provider = textEditor.getDocumentProvider();
        if (provider == null) {
            // this editor should support documents...
            return;
        }
        IEditorInput input = textEditor.getEditorInput();
        if (input == null) {
            // everything is closed
            return;
        }
        IDocument document = provider.getDocument(input);
        if (document == null) {
            // everything is closed
            return;
        }
        // Setting the text only when it differs avoids an edit on an unchanged document.
        if (!content.equals(document.get())) {
            document.set(content);
        }

        // The editor is saved even when its content was already equal; false saves without a
        // confirmation prompt.
        page.saveEditor(editor, false);
    }

    /**
     * Collect the references of all open editors on files.
     * 
     * @param errorLog
     *            the log for editor inputs that cannot be read.
     * @return a map from files to their editor references.
     */
    public static Map<IFile, IEditorReference> collectEditorReferences(ErrorReporter errorLog) {
        if (!PlatformUI.isWorkbenchRunning()) {
            // there is no UI that can contain our editors
            return Collections.emptyMap();
        }
        Map<IFile, IEditorReference> editorRefs = new LinkedHashMap<IFile, IEditorReference>();
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IEditorReference ref : page.getEditorReferences()) {
                    IEditorInput input = null;
                    // An editor whose input fails is logged and skipped, and collection continues
                    // with the remaining editors.
                    try {
                        input = ref.getEditorInput();
                    } catch (PartInitException e) {
                        errorLog.reportError(CodeFormatMessages.editorError, e);
                    }
                    if (input instanceof IFileEditorInput) {
                        IFile file = ((IFileEditorInput) input).getFile();
                        if (file != null) {
                            // A file open in several editors maps to the last reference found.
                            editorRefs.put(file, ref);
                        }
                    }
                }
            }
        }
        return editorRefs;
    }
}
