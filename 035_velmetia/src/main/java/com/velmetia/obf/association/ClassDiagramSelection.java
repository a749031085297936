/*
 * Configures the generic diagram selection dialog for a class diagram. Its list labels, tooltips,
 * title and message come from Messages, and no filter contributor is supplied. The element source
 * is a PackageElementSelection built on the dialog's editor.
 */
package com.velmetia.obf.association;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.dialog.ElementSelectionDialog.ElementSource;
import com.velmetia.uml.dialog.DiagramSelectionDialog;
import com.velmetia.diagrams.filter.ControlledViewerFilter;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.NamedElement;

/**
 * This dialog allows adding and removing element references from diagrams.
 */
public class ClassDiagramSelection extends DiagramSelectionDialog<NamedElement> {

	/** constructor */
	public ClassDiagramSelection(Shell parentShell, DiagramEditor context) {
		// Without a click point, null is passed on as the location.
		this(parentShell, context, null);
	}

	/** constructor with point */
	public ClassDiagramSelection(Shell parentShell, DiagramEditor context, Point toolClick) {
		super(parentShell, context, toolClick);
	}

	@Override
	protected String getSelectedLabel() {
		return Messages.ConfigureClassDiagramDialog_6;
	}

	@Override
	protected String getAddTooltip() {
		return Messages.ConfigureClassDiagramDialog_10;
	}

	@Override
	protected String getAddAllTooltip() {
		return Messages.ConfigureClassDiagramDialog_11;
	}

	@Override
	protected String getRemoveTooltip() {
		return Messages.ConfigureClassDiagramDialog_12;
	}

	@Override
	protected String getRemoveAllTooltip() {
		return Messages.ConfigureClassDiagramDialog_17;
	}

	@Override
	protected String getAvailableLabel() {
		return Messages.ConfigureClassDiagramDialog_13;
	}

	@Override
	protected ElementSource<NamedElement> createSource() {
		// The available set is the elements shown in the diagram; the selected set is the
		// package's other owned elements.
		return new PackageElementSelection(editor);
	}

	/** No filter controls below the lists. */
	@Override
	protected ControlledViewerFilter createContributor() {
		return null;
	}

	@Override
	protected String getDialogMessage() {
		return Messages.ConfigureClassDiagramDialog_5;
	}

	@Override
	protected String getDialogTitle() {
		return Messages.ConfigureClassDiagramDialog_4;
	}


}
