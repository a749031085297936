package com.velmetia.linking.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;

import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.location.TextLocationDescriptor;
import com.velmetia.obf.util.ResourceUtils;

public class TextSelectionLocator implements LocationResolver {

	public boolean canHandle(Object element) {
		return element instanceof ITextSelection;
	}

	public LocationDescriptor resolve(Object o) {
		final ITextSelection selection = (ITextSelection) o;
		final TextLocationDescriptor result = new TextLocationDescriptor();
		result.setKind(LocationKind.TEXT);
		final IFile file = getCurrentFile();
		if (file == null) {
			// A selection resolves only against an active editor whose input adapts to an IFile.
			// Otherwise resolve fails unchecked.
			throw new RuntimeException();
		}
		result.setPath(ResourceUtils.getFilePath(file));
		final int offset = selection.getOffset();
		result.setStart(offset);
		// End is offset plus length: offset 30 and length 5 give end 35.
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
