package com.velmetia.linking.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

import com.velmetia.obf.editor.DiagramEditorPart;
import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.util.ResourceUtils;
import com.velmetia.obf.workbench.WorkbenchHelper;

public class DiagramOpener extends AbstractNavigator {

	@Override
	protected boolean accepts(LocationDescriptor descriptor) {
		if (descriptor != null && descriptor.getKind() == LocationKind.DIAGRAM) {
			return true;
		}
		return false;
	}

	@Override
	public LocationKind getKind() {
		return LocationKind.DIAGRAM;
	}

	/**
	 * Opens the file in the class diagram editor by its fixed ID, then selects the element by
	 * qualified name and scrolls to it. Selection is skipped if the editor is not a
	 * DiagramEditorPart.
	 */
	@Override
	protected void open(LocationDescriptor descriptor) {
		IFile file = ResourceUtils.getFileForPath(descriptor.getPath());
		try {
			final IEditorPart editor = WorkbenchHelper.getActivePage().openEditor(
					new FileEditorInput(file), "com.velmetia.diagrams.classdiagram.gef.editors.Editor");
			if (editor instanceof DiagramEditorPart) {
				DiagramEditorPart diagramEditor = (DiagramEditorPart) editor;
				diagramEditor.selectByName(descriptor.getQualifiedName());
				diagramEditor.revealDiagram();
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the cause kept.
			throw new RuntimeException("", e);
		}
	}

}
