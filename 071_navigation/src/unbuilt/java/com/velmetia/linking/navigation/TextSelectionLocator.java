/*
 * Turns a text selection into a SOURCE range link on the file open in the active editor. matches
 * accepts only ITextSelection, and adapt relies on that check because it casts without testing.
 * The range runs from offset to offset plus length, so offset 40 and length 5 give 40 to 45.
 */
package com.velmetia.linking.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.obf.processing.Adapter2;
import com.velmetia.obf.linking.ResourceUtil;

public class TextSelectionLocator implements Adapter2 {

	public boolean matches(Object element) {
		return element instanceof ITextSelection;
	}

	public LinkEnd adapt(Object o) {
		final ITextSelection selection = (ITextSelection) o;
		final LinkRange result = new LinkRange();
		result.setType(ElementType.SOURCE);
		final IFile file = getCurrentFile();
		if (file == null) {
			// An editor input that cannot adapt to an IFile gives null here and aborts with an
			// unchecked exception.
			throw new RuntimeException();
		}
		result.setPath(ResourceUtil.getFullPathString(file));
		final int offset = selection.getOffset();
		result.setStart(offset);
		result.setEnd(offset + selection.getLength());
		return result;
	}
	
	private IFile getCurrentFile() {
		IEditorInput editorInput = 
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
			.getActiveEditor().getEditorInput();
		return (IFile) editorInput.getAdapter(IFile.class);
	}
}
