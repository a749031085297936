/*
 * Opens the file at a descriptor's path in a workbench editor and, when the descriptor is a range
 * and the editor is a text editor, selects that range. Any descriptor is accepted, and getCategory
 * reports DOCUMENT.
 */
package com.velmetia.linking.navigation;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.processing.Handler;
import com.velmetia.obf.linking.ResourceUtil;
import com.velmetia.obf.workbench.UmlLabPlugin;

public class ExternalFileNavigator extends Handler {

	@Override
	protected boolean accepts(LinkEnd descriptor) {
		// Accepts every descriptor regardless of its type, unlike the handlers that compare the
		// type with getCategory.
		return true;
	}

	@Override
	protected void perform(LinkEnd descriptor) {
		try {
			final IWorkbenchPage page = UmlLabPlugin.getActivePage();
			IFileStore fileStore = ResourceUtil.getFileStore(descriptor.getPath());
			// IDE chooses the editor from the file store. A failure to open is caught below.
			final IEditorPart editor = IDE.openEditorOnFileStore(page, fileStore);
			// Both checks are needed: selectAndReveal exists only on text editors, and the offsets
			// only on LinkRange.
			if (editor instanceof ITextEditor && descriptor instanceof LinkRange) {
				final LinkRange location = (LinkRange) descriptor;
				final ITextEditor textEditor = (ITextEditor) editor;
				// The second argument is a length: start 10, end 25 selects 15 characters.
				// Non-text editors, and a document end without a range, open with no selection.
				textEditor.selectAndReveal(location.getStart(), location.getEnd() - location.getStart());
			}
		} catch (final Exception e) {
			// Errors are logged, not rethrown.
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Error opening source file \"%s\"",
					e, descriptor.getPath());
		}
	}

	@Override
	public ElementType getCategory() {
		return ElementType.DOCUMENT;
	}
}
