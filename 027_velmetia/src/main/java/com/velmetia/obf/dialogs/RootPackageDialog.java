package com.velmetia.obf.dialogs;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.obf.util.ModelUtil;
import com.velmetia.umllab.operation.OperationExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.uml2.uml.Package;

/**
 * Asks which package of the model a class diagram shows as its root; {@link #execute()} sets the
 * chosen one.
 */
public class RootPackageDialog extends ElementListSelectionDialog {

	private final DiagramEditor editor;

	public RootPackageDialog(Shell shell, DiagramEditor editor) {
		super(shell, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((Package) element).getQualifiedName();
			}
		});
		this.editor = editor;
		setTitle("Root Package");
		setMessage("Select the package the class diagram shows:");
		setMultipleSelection(false);
		setElements(packagesOf(editor).toArray());
	}

	private static List<Package> packagesOf(DiagramEditor editor) {
		List<Package> packages = new ArrayList<Package>();
		Package root = editor.getPackage() == null ? null : ModelUtil.getRootPackage(editor.getPackage());
		if (root != null) {
			packages.add(root);
			for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
				EObject next = it.next();
				if (next instanceof Package) {
					packages.add((Package) next);
				}
			}
		}
		return packages;
	}

	/**
	 * Sets the chosen package as the root of the editor's diagram; without a choice nothing
	 * changes.
	 */
	public void execute() throws OperationExecutor.OperationException {
		Object chosen = getFirstResult();
		if (chosen instanceof Package) {
			final Package root = (Package) chosen;
			UiRunner.run(new Runnable() {
				public void run() {
					editor.getDiagram().setModelElement(root);
				}
			}, "Setting Root Package.");
		}
	}
}
