/*
 * Lets the user pick one or more resources and loads each as a package through the plugin's
 * manager service. processResources first checks every chosen URI for UML content. URIs that fail
 * the check, or whose check throws an IOException, are listed in a prompt. There the user can skip
 * them, load everything anyway, or go back and edit the selection.
 */
package com.velmetia.obf.dialogs;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.problem.ResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.ui.dialogs.ResourceDialog;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class LoadResourcesDialog
	extends ResourceDialog
{
	public LoadResourcesDialog(Shell shell)
	{
		super(shell, "Load resources", SWT.MULTI | SWT.OPEN);
	}

	@Override
	protected boolean processResources()
	{
		List<URI> uris = getURIs();
		// Filters a copy, so the unfiltered list stays available for the 'Load anyway' branch.
		List<URI> toLoad = new ArrayList<URI>(uris);
		List<URI> toSkip = new ArrayList<URI>();

		for (Iterator<URI> iter = toLoad.iterator(); iter.hasNext();) {
			URI uri = iter.next();
			// Starts as invalid, so a URI whose check throws is treated as not holding UML.
			boolean isInvalid = true;

			try {
				isInvalid = !ResourceUtils.isDefaultUmlContent(uri);
			}
			catch (IOException e) {
			}
			if (isInvalid) {
				iter.remove();
				toSkip.add(uri);
			}
		}
		
		List<URI> reallyToLoad = toLoad;

		if (!toSkip.isEmpty()) {
			int response = showSkipPrompt(toSkip);

			switch(response)
			{
			// "Edit Selection" or dialog closed
			case -1:
			case 2:
				reallyToLoad = null;
				break;
			// "Load anyway"
			case 1:
				reallyToLoad = uris;
				break;
			// Index 0, Skip, leaves the filtered list. For example, choosing a.uml and b.txt with
			// b failing: Skip loads only a, and Load anyway loads both.
			default:
				break;
			}
		}
		// When every URI was skipped, the list is empty, nothing is loaded, and the result is
		// still true.
		if (reallyToLoad != null) {
			for (URI uri : reallyToLoad) {
				NullProgressMonitor monitor = new NullProgressMonitor();

				UmlLabPlugin.getInstance().getManagerService().loadPackage(uri.toString(), monitor);
			}
			return true;
		}
		// Reached only for Edit Selection or a closed prompt, and nothing is loaded.
		return false;
	}
	private int showSkipPrompt(List<URI> toSkip)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("The following resources appear not to contain UML models:\n\n");
		for (URI uri : toSkip) {
			builder.append("   ").append(toDisplayName(uri)).append("\n");
		}
		builder.append("\nSkip these resources?");
		MessageDialog dialog = new MessageDialog(getParentShell(), "Invalid resources",
				null, builder.toString(), MessageDialog.CONFIRM,
				new String[] { "Skip", "Load anyway", "Edit Selection" }, 0);
		return dialog.open();
	}
	/**
	 * Uses the workspace path for platform URIs and the file system path for file URIs, and
	 * otherwise the full URI string.
	 */
	private Object toDisplayName(URI uri)
	{
		if (uri.isPlatformResource()) {
			return uri.toPlatformString(true);
		}
		if (uri.isFile()) {
			return uri.toFileString();
		}
		return uri.toString();
	}
}
