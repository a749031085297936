/*
 * Decides whether a resource changed on disk should be reloaded. Outside interactive mode the
 * answer is always yes; otherwise the user is asked with a blocking yes/no dialog on the UI thread
 * that names the file.
 */
package com.velmetia.obf.saveables;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.velmetia.editing.ResourceWatcher;
import com.velmetia.obf.workbench.UmlLabPlugin;

public class ModelReloadPrompt  implements ResourceWatcher.ReloadFilter {

	public boolean shouldReload(Resource resource) {
		if (UmlLabPlugin.isInteractive()) {
			// One-element array so the anonymous runnable can write the answer back. It starts as
			// true, so with no display the resource is reloaded without asking.
			final boolean[] reload = {true};
			final URI uri = resource.getURI();
			Display display = UmlLabPlugin.getDefaultDisplay();
			if (display != null) {
				display.syncExec(new Runnable() {
					public void run() {
						Shell shell = UmlLabPlugin.getModalShell();
						// The last URI segment is used as the file name, e.g. a URI ending in
						// models/shop.uml shows shop.uml.
						String fileName = uri.segment(uri.segmentCount() - 1);
						String query = "File '%s' associated with a UML model has " + //$NON-NLS-1$
								"changed on disk. Do you want to reload the UML " + //$NON-NLS-1$
								"model from this file?\n\nNote that any unsaved changes " + //$NON-NLS-1$
								"in the model will be discarded when reloading!"; //$NON-NLS-1$
						reload[0] = MessageDialog.openQuestion(shell, "Reload model", //$NON-NLS-1$
								String.format(query, fileName));
					}
				});
			}
			return reload[0];
		} else {
			return true;
		}
	}

}
