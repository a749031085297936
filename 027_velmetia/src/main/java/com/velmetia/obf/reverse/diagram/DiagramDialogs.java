package com.velmetia.obf.reverse.diagram;

import com.velmetia.obf.util.ModelUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Package;

/**
 * Various dialogs to interact with the user regarding adding elements
 * to a Class Diagram.
 *
 *
 */
public class DiagramDialogs {

	/**
	 * Asks the user whether to use the Configure Class Diagram dialog
	 * instead of adding a very large number of elements to the
	 * current diagram.
	 *
	 * @param shell The parent {@link Shell}.
	 * @param size The number of selected elements.
	 * @return <code>true</code> if the Configure Class Diagram dialog should be used.
	 */
	public static boolean confirmLargeDiagram(Shell shell, final int size) {
		// The runnable hands its answer back through this one-element array. syncExec blocks until
		// the dialog is closed, so the value is set when read.
		final boolean[] confirmed = new boolean[1];
		shell.getDisplay().syncExec(new Runnable() {
			public void run() {
				StringBuilder message = new StringBuilder();
				message.append("A total of {0} elements have been selected to add to the current diagram. "); //$NON-NLS-1$
				message.append("Diagrams containing so many elements are usually not well to read.\n\n"); //$NON-NLS-1$
				message.append("Would you like to use the Configure Class Diagram dialog instead to configure " //$NON-NLS-1$
						+ "which elements to add?"); //$NON-NLS-1$
				// Size is passed as a string so MessageFormat prints it without grouping, e.g.
				// "1200" rather than "1,200".
				String finalMessage = MessageFormat.format(message.toString(), Integer.toString(size));
				confirmed[0] = MessageDialog.openQuestion(
						shell, "Too many files to add into the diagram", finalMessage); //$NON-NLS-1$
			}
		});
		return confirmed[0];
	}

	/**
	 * Builds a new name for the new diagram file based on the selected model/root element
	 * for which the suggestion is built for.
	 *
	 * @param element The model element.
	 * @param selectedRootElement The root package the name is relative to.
	 * @param modelFile The {@link IFile} the model element is in.
	 *
	 * @return The new file name in a {@link StringBuilder}.
	 */
	public static StringBuilder buildDiagramFileName(Package element,
			Package selectedRootElement, IFile modelFile) {
		StringBuilder fileName = new StringBuilder();
		if(ModelUtil.findRoot(element) != null) {
			// Only a trailing ".uml" is replaced. For example, "shop.uml" gives the prefix
			// "shop_". Added only when the element has a root.
			fileName.append(modelFile.getName().replaceFirst("\\.uml$", "_")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		List<Package> nestingPackage = new ArrayList<Package>();
		// Collects the packages from the element up to, but not including, the selected root, then
		// reverses them to outermost first. For example, root r > a > b with element b in
		// "shop.uml" gives "shop_a.b.umlcd". If the element is the root, the name is just
		// "shop_.umlcd". If the root is not an ancestor, the walk goes up to the top-level
		// package.
		if(!element.equals(selectedRootElement)) {
			nestingPackage.add(element);
			Package nested = element.getNestingPackage();
			while(nested != null && !nested.equals(selectedRootElement)) {
				nestingPackage.add(nested);
				nested = nested.getNestingPackage();
			}
			Collections.reverse(nestingPackage);
		}

		boolean first = true;
		for(Package nested : nestingPackage) {
			if(!first) {
				fileName.append("."); //$NON-NLS-1$
			}
			first = false;
			fileName.append(nested.getName());
		}
		fileName.append(".umlcd"); //$NON-NLS-1$

		return fileName;
	}

}
