package com.velmetia.codegen.ui.editors;

import com.velmetia.actions.ChangeAction;
import com.velmetia.codegen.roundtrip.GenerationStrategy;
import com.velmetia.codegen.roundtrip.NonInteractiveGenerationStrategy;
import com.velmetia.codegen.roundtrip.StrategyProvider;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.compare.RoundTripCompare;
import com.velmetia.obf.compare2.OverwriteConfirmDialog;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.mode.GenerationMode;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Provides access to the contents of dirty text editors currently open in the Eclipse UI.
 * Contents are not saved to disk until {@link EditorCodeSession#save(IFile) save} is called.
 */
public class EditorCodeSupport implements StrategyProvider {

	public EditorCodeSupport() {
		
	}
	
    /**
     * Without a UI no editor can be reached, so a NonInteractiveGenerationStrategy is returned instead of a
     * session.
     */
    public GenerationStrategy getStrategy() {
        if (!UmlLabPlugin.isInteractive()) {
            // cannot access any editors during UI-less execution
            return new NonInteractiveGenerationStrategy();
        }
        return new EditorCodeSession();
    }

    /**
     * This session will cache references to round-trip capable editors.
     */
    public class EditorCodeSession implements GenerationStrategy {

        /** Map that contains all text editors that have unsaved content. */
        private final Map<IFile, ITextEditor> editors = new LinkedHashMap<IFile, ITextEditor>();

        /**
         * Adds the editors that are dirty at this moment. Repeated calls merge into the map, a
         * later editor for the same file replaces the earlier one, and editors that have since
         * become clean stay in the map.
         */
        public void init() {
            editors.putAll(getDirtyTextEditors());
        }

        /**
         * Forgets the collected editors when the round trip has ended.
         */
        public void release() {
            editors.clear();
        }

        public boolean requiresGeneration(IFile file) {
            return editors.containsKey(file);
        }

        /**
         * The file must have been collected by init(). The save runs on the UI thread through
         * syncExec, so the caller blocks until it has finished.
         */
        public void save(final IFile file) {
            final IEditorPart editor = editors.get(file);
            Display display = PlatformUI.getWorkbench().getDisplay();
            Runnable saveEditor = new Runnable() {
                public void run() {
                    // false saves without asking the user for confirmation.
                    editor.getEditorSite().getPage().saveEditor(editor, false);
                }
            };
            // While this thread holds a model transaction, the runnable is made privileged before
            // it is handed to the UI thread.
            if (TransactionUtils.isInTransactionDefault()) {
                saveEditor = TransactionUtils.createPrivilegedDefault(saveEditor);
            }
            display.syncExec(saveEditor);
        }

        /**
         * Get the contents of an editor via the document provider.
         * 
         * @param file
         *            the file that we want the contents of.
         * @return the contents of the editor.
         * @throws IllegalStateException
         *             if no dirty editor has been collected for the file.
         */
        public String getTargetPath(IFile file) {
            // Only editors gathered by init() are served; an unknown file throws instead of
            // being read from disk.
            ITextEditor editor = editors.get(file);
            if (editor == null) {
                throw new IllegalStateException();
            }
            IDocumentProvider documentProvider = editor.getDocumentProvider();
            if (documentProvider == null) {
                UmlLabLogger.getInstance().log("Error reading text editor contents: IDocumentProvider is null.", //$NON-NLS-1$
                        new IllegalStateException());
            }
            IEditorInput editorInput = editor.getEditorInput();
            if (editorInput == null) {
                UmlLabLogger.getInstance().log("Error reading text editor contents: IEditorInput is null.", //$NON-NLS-1$
                        new IllegalStateException());
            }
            IDocument document = documentProvider.getDocument(editorInput);
            if (document == null) {
                UmlLabLogger.getInstance().log("Error reading text editor contents: IDocument is null.", //$NON-NLS-1$
                        new IllegalStateException());
            }
            // This is the unsaved editor text, which can differ from the file content on disk.
            return document.get();
        }

        public ChangeAction handleDifferences(final DifferenceManager differences, GenerationMode model) {
            return new RoundTripCompare(differences, model).showAndGetResult();
        }

        /**
         * Ask the user whether the existing source code should be overwritten.
         */
        public ChangeAction skipOutOfSync(final DifferenceManager differences, GenerationMode model) {
            // open the dialog in the UI thread
            final int[] result = new int[1];
            // The dialog must be opened on the UI thread. syncExec blocks until it closes, so
            // result[0] is set before it is read; the one-element array lets the Runnable hand the
            // value back.
            UmlLabPlugin.getDefaultDisplay().syncExec(new Runnable() {
                public void run() {
                    Shell shell = UmlLabPlugin.getActiveShell();
                    OverwriteConfirmDialog dialog = new OverwriteConfirmDialog(differences, shell);
                    result[0] = dialog.open();
                }
            });
            // Any result other than OK, including cancel or closing the dialog, counts as
            // rejection.
            if (result[0] == IDialogConstants.OK_ID) {
                return model.createPrimaryStrategy();
            } else {
                return model.createSecondaryStrategy();
            }
        }

        /**
         * Pop up a dialog informing the user that there were no code changes.
         */
        public void showNoDifferences() {
            // Blocks the caller until the user dismisses the message.
            UmlLabPlugin.getDefaultDisplay().syncExec(new Runnable() {
                public void run() {
                    MessageDialog.openInformation(UmlLabPlugin.getActiveShell(), //
                            "Code comparison: no differences found", //$NON-NLS-1$
                            "There are no differences between the existing source code " //$NON-NLS-1$
                            + "and the code generated from the model."); //$NON-NLS-1$
                }
            });
        }
    }

    /**
     * Collect editors that have unsaved changes.
     * 
     * @return a map from files to their dirty text editors.
     */
    private Map<IFile, ITextEditor> getDirtyTextEditors() {
        // Outside a running workbench there are no editors, and an empty immutable map is
        // returned.
        if (!PlatformUI.isWorkbenchRunning()) {
            return Collections.emptyMap();
        }

        /** Map that contains all text editors that have unsaved content. */
        final Map<IFile, ITextEditor> dirtyTextEditors = new LinkedHashMap<IFile, ITextEditor>();

        Display display = PlatformUI.getWorkbench().getDisplay();
        // The walk over windows and pages runs on the UI thread through syncExec. The caller
        // blocks until the map is filled, so it can be returned right afterwards.
        Runnable saveAllEditors = new Runnable() {
            public void run() {
                // for all windows on all pages
                for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                    for (IWorkbenchPage page : window.getPages()) {
                        // ... get dirty editors
                        for (IEditorPart editor : page.getDirtyEditors()) {
                            IEditorInput editorInput = editor.getEditorInput();
                            // Only text editors on workspace files are kept. If several dirty
                            // editors show one file, the last one in iteration order wins.
                            if (editorInput instanceof FileEditorInput && editor instanceof ITextEditor) {
                                FileEditorInput fileEditorInput = (FileEditorInput) editorInput;
                                dirtyTextEditors.put(fileEditorInput.getFile(), (ITextEditor) editor);
                            }
                        }
                    }
                }
            }
        };
        if (TransactionUtils.isInTransactionDefault()) {
            // wrap the runnable while this thread holds a model transaction
            saveAllEditors = TransactionUtils.createPrivilegedDefault(saveAllEditors);
        }
        display.syncExec(saveAllEditors);

        return dirtyTextEditors;
    }

}
