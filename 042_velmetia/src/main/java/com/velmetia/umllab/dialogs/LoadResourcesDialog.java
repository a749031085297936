package com.velmetia.umllab.dialogs;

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

/**
 * Class to open a multi resource selection dialog and load the resulting
 * selection into the UML lab model explorer.
 */
public class LoadResourcesDialog extends ResourceDialog {

	/**
	 * Creates a new load resources dialog.
	 * 
	 * @param parent the parent shell of the dialog
	 */
	public LoadResourcesDialog(Shell parent) {
		// Open-style dialog that accepts several URIs at once.
		super(parent, "Load resources", SWT.OPEN | SWT.MULTI);
	}
	

	/**
	 * Executes the load operation.
	 * <p>
	 * Loads the resources specified by the URIs. If an invalid resource was
	 * selected, a confirmation dialog is shown to execute a selection.
	 */
	@Override
	protected boolean processResources() {
		// Validate all loaded resources
		List<URI> allUris = getURIs();
		// Invalid URIs are removed only from this copy. allUris stays complete for "Load anyway".
		List<URI> validUris = new ArrayList(allUris);
		List<URI> invalidUris = new ArrayList<URI>();
		// iterate over a copy to allow modification
		for (Iterator itUris = validUris.iterator(); itUris.hasNext();) {
			URI uri = (URI) itUris.next();
			boolean valid = false;
			try {
				valid = ResourceUtils.isDefaultUmlContent(uri);	
			} catch(IOException e) {
				// resource is not considered to be valid. user is informed below
			}
			if (!valid) {
				itUris.remove();
				invalidUris.add(uri);
			}
		}
		
		List<URI> confirmedUris = validUris;
		
		// Confirm load if uris were filtered
		if (!invalidUris.isEmpty()) {
			// The result is the button index: 0 Skip, 1 Load anyway, 2 Edit Selection. SWT.DEFAULT
			// comes from closing the box. Skip keeps validUris.
			int id = confirmSkipInvalid(invalidUris);
			switch (id) {
			case 1: // load all
				confirmedUris = allUris;
				break;
			// Edit Selection deliberately falls through to cancel. Both return false, so this
			// resource dialog stays open.
			case 2: // edit selection
			case SWT.DEFAULT: // cancel
				confirmedUris = null;
			}
		}
		
		// If Skip leaves no valid URI, nothing is loaded but true is still returned.
		if (confirmedUris != null) {
			// load all confirmed uris
			for (URI uri : confirmedUris) {
				// Resources load one after another on the calling thread, each with a fresh
				// monitor that shows no progress.
				NullProgressMonitor monitor = new NullProgressMonitor();
				UmlLabPlugin.getInstance().getManagerService().loadPackage(uri.toString(), monitor);				
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the pressed button index, or SWT.DEFAULT when closed without a button. "Skip" is the
	 * default.
	 */
	private int confirmSkipInvalid(List<URI> uris) {
		StringBuilder msg = new StringBuilder()
			.append("The following resources appear not to contain UML models:\n\n");
		for (URI uri : uris) {
			msg.append("   ").append(describeUri(uri)).append("\n");
		}
		msg.append("\nSkip these resources?");
		MessageDialog confirmSkip = new MessageDialog(getParentShell(), 
				"Invalid resources", null, msg.toString(), MessageDialog.CONFIRM,
				new String[] { "Skip", "Load anyway", "Edit Selection"}, 0);
		
		return confirmSkip.open();
	}
	
	/**
	 * Provide a short path description for the resource URI. Try to be shorter
	 * than the textual version of the URI.
	 * 
	 */
	private Object describeUri(URI uri) {
		// For example, "platform:/resource/p/m.uml" is shown decoded as "/p/m.uml". File URIs
		// become local file paths.
		if (uri.isPlatformResource()) {
			return uri.toPlatformString(true);
		}
		if (uri.isFile()) {
			return uri.toFileString();
		}
		return uri.toString();
	}
}
