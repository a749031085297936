package com.velmetia.linking.navigation;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.location.TextLocationDescriptor;
import com.velmetia.obf.logging.PluginLogger;
import com.velmetia.obf.workbench.WorkbenchHelper;

public class WorkspaceFileNavigator extends AbstractNavigator {

	@Override
	public boolean accepts(final LocationDescriptor location) {
		// Both the TEXT kind and the TextLocationDescriptor type are required, because open casts
		// to that type to read the range.
		if ((location.getKind() == LocationKind.TEXT)
				&& (location instanceof TextLocationDescriptor)) return true;
		return false;
	}

	@Override
	public LocationKind getKind() {
		return LocationKind.TEXT;
	}

	@Override
	protected void open(final LocationDescriptor location) {
		try {
			final IEditorPart editor = IDE.openEditor(WorkbenchHelper.getActivePage(),
					location.getFile());
			// Non-text editors open with no selection. The range is passed as start and length, so
			// 5 to 12 gives length 7.
			if (editor instanceof ITextEditor) {
				final TextLocationDescriptor file = (TextLocationDescriptor) location;
				final int fStart = file.getStart();
				final int fEnd = file.getEnd();
				((ITextEditor) editor).selectAndReveal(fStart, fEnd - fStart);
			}
		} catch (final Exception e) {
			PluginLogger.getLogger().log("Error opening source file \"%s\"",
					e, location.getPath());
		}
	}
}
