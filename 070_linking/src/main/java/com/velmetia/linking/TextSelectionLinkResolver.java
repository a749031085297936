/*
 * Turns a text selection into a SOURCE range link on the active editor's file; the start is the
 * selection offset and the end is offset plus length.
 */
package com.velmetia.linking;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.PlatformUI;

import com.velmetia.obf.processing.Adapter2;

public class TextSelectionLinkResolver implements Adapter2 {

	public boolean matches(Object object) {
		return object instanceof ITextSelection;
	}

	public LinkEnd adapt(Object object) {
		ITextSelection selection = (ITextSelection) object;

		LinkRange link = new LinkRange();
		link.setType(ElementType.SOURCE);
		
		// The file comes from the active editor rather than from the selection, so the selection
		// is expected to belong to that editor.
		IFile file = getActiveFile();
		if (file == null) {
			// When the editor input cannot adapt to a file, adapt fails with an unchecked
			// exception.
			throw new RuntimeException();
		}
		
		link.setPath(com.velmetia.obf.linking.ResourceUtil.getFullPathString(file));
		
		int start = selection.getOffset();
		link.setStart(start);
		// Offset 200 with length 15 gives the range 200 to 215; an empty selection gives an end
		// equal to its start.
		link.setEnd(start + selection.getLength());
		return link;
	}

	private IFile getActiveFile() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor().getEditorInput().getAdapter(
						IFile.class);
	}

}
