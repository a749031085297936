/*
 * Opens a SOURCE range link in the editor the IDE chooses for its file and, if that editor is a
 * text editor, selects the stored range. Errors while opening are logged with the link's path
 * rather than thrown.
 */
package com.velmetia.linking.navigation;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.processing.Handler;
import com.velmetia.obf.workbench.UmlLabPlugin;

public class WorkspaceFileNavigator extends Handler {

	/**
	 * A null location throws NullPointerException here, since its type is read before any check.
	 */
	@Override
	public boolean accepts(final LinkEnd location) {
		// Both the TEXT kind and the LinkRange type are required, because open casts
		// to that type to read the range.
		if ((location.getType() == ElementType.SOURCE)
				&& (location instanceof LinkRange)) return true;
		return false;
	}

	@Override
	public ElementType getCategory() {
		return ElementType.SOURCE;
	}

	@Override
	protected void perform(final LinkEnd location) {
		try {
			final IEditorPart editor = IDE.openEditor(UmlLabPlugin.getActivePage(),
					location.getFile());
			// Editors that are not text editors still open the file, but with no selection.
			if (editor instanceof ITextEditor) {
				final LinkRange file = (LinkRange) location;
				final int fStart = file.getStart();
				final int fEnd = file.getEnd();
				((ITextEditor) editor).selectAndReveal(fStart, fEnd - fStart);
			}
		} catch (final Exception e) {
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Error opening source file \"%s\"",
					e, location.getPath());
		}
	}
}
