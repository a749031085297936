package com.velmetia.linking.navigation;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.location.TextLocationDescriptor;
import com.velmetia.obf.util.ResourceUtils;
import com.velmetia.obf.logging.PluginLogger;
import com.velmetia.obf.workbench.WorkbenchHelper;

public class ExternalFileNavigator extends AbstractNavigator {

	@Override
	protected boolean accepts(LocationDescriptor descriptor) {
		return false;
	}

	@Override
	protected void open(LocationDescriptor descriptor) {
		// Requires a TextLocationDescriptor. Any other type throws ClassCastException before the
		// try block, so that failure is not logged.
		final TextLocationDescriptor location = (TextLocationDescriptor) descriptor;
		final int fStart = location.getStart();
		final int fEnd = location.getEnd();
		try {
			final IWorkbenchPage page = WorkbenchHelper.getActivePage();
			IFileStore fileStore = ResourceUtils.getFileStore(descriptor.getPath());
			final IEditorPart editor = IDE.openEditorOnFileStore(page, fileStore);
			if (editor instanceof ITextEditor) {
				final ITextEditor textEditor = (ITextEditor) editor;
				// The second argument is a length: start 10, end 25 selects 15 characters.
				// Non-text editors open with no selection.
				textEditor.selectAndReveal(fStart, fEnd - fStart);
			}
		} catch (final Exception e) {
			// Errors are logged, not rethrown.
			PluginLogger.getLogger().log("Error opening source file \"%s\"",
					e, location.getPath());
		}
	}

	@Override
	public LocationKind getKind() {
		return LocationKind.EXTERNAL_FILE;
	}
}
