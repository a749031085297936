package com.velmetia.obf.association;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.dialog.ElementSelectionDialog.ElementSource;
import com.velmetia.obf.selection.SelectionDialog;
import com.velmetia.obf.viewers.ClassifierLabelProvider;
import com.velmetia.obf.viewers.ObjectLabelProvider;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.NamedElement;

/**
 * This dialog allows adding and removing element references from diagrams.
 */
public class ClassDiagramSelection extends SelectionDialog<NamedElement> {

	/** constructor */
	public ClassDiagramSelection(Shell parentShell, DiagramEditor context) {
		// Opens without a click point, so the superclass receives null.
		this(parentShell, context, null);
	}

	/** constructor with point */
	public ClassDiagramSelection(Shell parentShell, DiagramEditor context, Point toolClick) {
		super(parentShell, context, toolClick);
	}

	@Override
	protected String getReferencedLabel() {
		return Messages.ConfigureClassDiagramDialog_6;
	}

	@Override
	protected String getAddOneLabel() {
		return Messages.ConfigureClassDiagramDialog_10;
	}

	@Override
	protected String getAddAllLabel() {
		return Messages.ConfigureClassDiagramDialog_11;
	}

	@Override
	protected String getRemoveOneLabel() {
		return Messages.ConfigureClassDiagramDialog_12;
	}

	@Override
	protected String getRemoveAllLabel() {
		return Messages.ConfigureClassDiagramDialog_17;
	}

	@Override
	protected String getAvailableLabel() {
		return Messages.ConfigureClassDiagramDialog_13;
	}

	/**
	 * Diagram elements become the available set. The other named elements under the root package
	 * become the selected set.
	 */
	@Override
	protected ElementSource<NamedElement> createSourceModel() {
		return new PackageElementSelection(context);
	}

	/**
	 * Classifiers and other named elements are labelled through ClassifierLabelProvider.
	 */
	@Override
	protected ObjectLabelProvider createLabelProvider() {
		return new ClassifierLabelProvider();
	}

	@Override
	protected String getConfigureDescription() {
		return Messages.ConfigureClassDiagramDialog_5;
	}

	@Override
	protected String getConfigureTitle() {
		return Messages.ConfigureClassDiagramDialog_4;
	}


}
