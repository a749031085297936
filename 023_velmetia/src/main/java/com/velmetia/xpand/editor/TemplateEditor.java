/*
 * Template editor that installs its own document provider and viewer configuration and maps
 * positions through template cache entries. Selection requests on storage-backed inputs are
 * translated through the cached entry, right away if one is cached and again on the display thread
 * once the template is loaded. Saving records the caret and visible range, mapped through a fresh
 * parse of the unsaved text. After a save that leaves the editor clean, the document is reverted
 * to its saved content and that state is mapped again and reapplied.
 */
package com.velmetia.xpand.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xpand.ui.editor.XpandEditor;

import com.velmetia.codegen.util.ResourceUtil;
import com.velmetia.codegen.util.ResourceUtil.ResourceInfo;
import com.velmetia.template.cache.TemplateCache;
import com.velmetia.template.cache.TemplateCache.CacheEntry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.xpandpp.editor.XpandppDocumentProvider;

public class TemplateEditor extends XpandEditor {
	public TemplateEditor() {
		setDocumentProvider(new XpandppDocumentProvider());
		setSourceViewerConfiguration(new EditorSourceViewerConfiguration(this, getPreferenceStore()));
	}
	
	@Override
	protected void selectAndReveal(final int selectionOffset, final int selectionLength, final int revealOffset, final int revealLength) {
		if (getEditorInput() instanceof IStorageEditorInput) {
			final IStorage storage;
			try {
				storage = ((IStorageEditorInput) getEditorInput()).getStorage();
			} catch (final CoreException e) {
				// The checked exception is rethrown unchecked because the overridden method cannot
				// declare it.
				throw new RuntimeException(e);
			}
			final CacheEntry entry = TemplateCache.getInstance().getCachedTemplate(storage);
			// An entry that is already cached lets the mapped range show without waiting for the
			// load below.
			if (entry != null)
				revealMappedRange(selectionOffset, selectionLength, revealOffset, revealLength, entry);
			// The load runs later on the display thread. If it returns null, the unmapped offsets
			// are used; if it succeeds, the range is revealed a second time with its result.
			DisplayUtil.getStandardDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					final CacheEntry e = TemplateCache.getInstance().loadTemplate(storage);
					if (e != null)
						revealMappedRange(selectionOffset, selectionLength, revealOffset, revealLength, e);
					else
						TemplateEditor.super.selectAndReveal(selectionOffset, selectionLength, revealOffset, revealLength);
				}
			});
		} else {
			super.selectAndReveal(selectionOffset, selectionLength, revealOffset, revealLength);
		}
	}

	private void revealMappedRange(final int selectionOffset, final int selectionLength, final int revealOffset, final int revealLength, final CacheEntry entry) {
		final int selOffset = TemplateCache.getOffsetAfterRewrite(selectionOffset, entry);
		final int selLength;
		if (selectionLength == 0) selLength = 0;
		else {
			final int firstChar = TemplateCache.getOffsetAfterRewrite(selectionOffset + selectionLength, entry);
			// The length is the distance from the mapped start to the mapped end: if the entry
			// maps 10 to 12 and 15 to 19, a selection of 10,5 becomes 12,7.
			selLength = firstChar - selOffset;
		}
		
		final int revOffset;
		if (revealOffset != selectionOffset) revOffset = TemplateCache.getOffsetAfterRewrite(revealOffset, entry);
		else revOffset = selOffset;
		
		final int revLength;
		if (revealLength == 0) revLength = 0;
		else if (revealOffset == selectionOffset && revealLength == selectionLength) revLength = selLength;
		else {
			final int firstChar = TemplateCache.getOffsetAfterRewrite(revealOffset + revealLength, entry);
			revLength = firstChar - revOffset;
		}
		
		super.selectAndReveal(selOffset, selLength, revOffset, revLength);
	}

    @Override
    public void doSave(final IProgressMonitor progressMonitor) {
        int[] viewState = null;
        try {
            // A failure is logged and leaves viewState null, so the view state is simply not
            // restored.
            viewState = computeViewState();
        } catch (final CoreException ex) {
            ErrorReporter.getInstance().log(ex.getStatus());
        }
        super.doSave(progressMonitor);
        // A cancelled or failed save leaves the editor dirty, and its edits are not reverted.
        if (!isDirty())
            restoreViewState(viewState);
    }

    private int[] computeViewState() throws CoreException {
        final ISourceViewer sv = getSourceViewer();
        int caretOffset = sv.getTextWidget().getCaretOffset();
        int visibleStart = sv.getTopIndexStartOffset();
        int visibleLength = sv.getBottomIndexEndOffset() - visibleStart;

        final String text = getDocumentProvider().getDocument(getEditorInput()).get();
        String ePath = "";
        ResourceInfo resInfo = null;
        final IEditorInput eInput = getEditorInput();
        if (eInput instanceof IStorageEditorInput) {
            final IStorage estorage = ((IStorageEditorInput) eInput).getStorage();
            if (estorage instanceof IFile) {
                final IFile workspaceFile = (IFile) estorage;
                ePath = workspaceFile.getFullPath().toPortableString();
                resInfo = ResourceUtil.forProject(workspaceFile.getProject());
            } else {
                ePath = estorage.getFullPath().toOSString();
            }
        }
        // Without a workspace project, the resource information is derived from the text itself.
        if (resInfo == null)
            resInfo = ResourceUtil.forContent(text);

        final CacheEntry entry = TemplateCache.getInstance().parseTemplate(ePath, text, resInfo, 0L, true);
        if (entry != null) {
            caretOffset = TemplateCache.getOffsetAfterParse(caretOffset, entry);
            visibleStart = TemplateCache.getOffsetAfterParse(visibleStart, entry);
            final int endIdx = TemplateCache.getOffsetAfterParse(sv.getBottomIndexEndOffset(), entry);
            // The length is rebuilt from the mapped end so it stays consistent with the mapped
            // start.
            visibleLength = endIdx - visibleStart;
        }

        return new int[]{caretOffset, visibleStart, visibleLength};
    }

    private void restoreViewState(final int[] viewState) {
        if (viewState == null) return;
        
        final ISourceViewer sv = getSourceViewer();
        final StyledText st = sv.getTextWidget();
        // Reverting reloads the saved document, so the recorded offsets must be mapped onto that
        // new text before use.
        doRevertToSaved();
        // Only file inputs with a cached template are mapped; other inputs reuse the recorded
        // values.
        if (getEditorInput() instanceof FileEditorInput) {
            final IFile file = ((FileEditorInput) getEditorInput()).getFile();
            final CacheEntry entry = TemplateCache.getInstance().getTemplate(file);
            if (entry != null) {
                viewState[0] = TemplateCache.getOffsetAfterRewrite(viewState[0], entry);
                viewState[1] = TemplateCache.getOffsetAfterRewrite(viewState[1], entry);
                viewState[2] = TemplateCache.getOffsetAfterRewrite(viewState[2], entry);
            }
        }
        try {
            // An IllegalArgumentException from either call is ignored, leaving the caret or view
            // where the revert left it.
            st.setCaretOffset(viewState[0]);
            sv.revealRange(viewState[1], viewState[2]);
        } catch (final IllegalArgumentException ex) {
        }
    }
}
