/*
 * Lets the user pick a file and link it, as a DOCUMENT end, to the resource of the current
 * selection. execute asks for the file with a FileDialog, finds the selection's resource with
 * getResourceFromSelection, turns that resource into a source end through the linking facade and
 * then asks the facade to create the link. When the resource or the source end cannot be found, an
 * error dialog names what is missing and no link is made.
 */
package com.velmetia.umllab.linking.navigateto;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.workbench.ShellRunnable;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class AssociateDocumentHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		final Shell activeShell = HandlerUtil.getActiveShell(event);
		// With no active shell, a temporary shell parents the dialog and is disposed right after
		// the dialog closes; a workbench shell is never disposed here.
		Shell shell = activeShell;
		if (activeShell == null) {
			shell = new Shell();
		}

		FileDialog dialog = new FileDialog(shell);
		dialog.setText("Select the file to associate with the selected resource");
		// open() returns null when the dialog is cancelled, and the check below then ends the
		// command without a link.
		final String fileName = dialog.open();
		if (activeShell == null) {
			shell.dispose();
		}
		
		if (fileName != null && fileName.length() > 0) {
			final LinkingFacade cache = LinkingPlugin.getInstance().getFacade();
			final Resource resource = this.getResourceFromSelection(HandlerUtil.getCurrentSelection(event));
			final LinkEnd sourceLink = cache.resolveEnd(resource);
			final LinkEnd documentLink = new LinkEnd();
			documentLink.setPath(fileName);
			documentLink.setType(ElementType.DOCUMENT);
			
			if(resource == null || sourceLink == null || documentLink == null) {
				// Each null part adds its own sentence to the message, so the user can see which
				// lookup failed.
				UmlLabPlugin.syncRunWithShell(new ShellRunnable() {
					
					@Override
					public void run() {
						StringBuilder sb = new StringBuilder("Cannot associate document to selection.");
						if(resource == null) {
							sb.append(" Resource is null.");
						}
						if(sourceLink == null) {
							sb.append(" SourceLink is null.");
						}
						if(documentLink == null) {
							sb.append(" Target document link is null.");
						}
						MessageDialog.openError(getShell(), "Error creating link", sb.toString());
				}});
			} else {
				cache.createLink(resource, sourceLink, documentLink);
			}

		}
		
		return null;
	}

	/**
	 * Return the first {@link Resource} found in the {@link ISelection}
	 * 
	 * <p>
	 * If no Appropriate resource is found, then null is returned.
	 * </p>
	 * 
	 * @param selection
	 * @return the first EObject's resource found in the ISelection or null.
	 */
	private Resource getResourceFromSelection(final ISelection selection) {
		Resource result = null;
		
		if(selection instanceof IStructuredSelection) {
			final IStructuredSelection ss = (IStructuredSelection) selection;
			Iterator<?> iterator = ss.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				// Elements that do not adapt to EObject are skipped. The first one that does
				// decides the result, even when its eResource() is null, because the loop stops
				// there.
				final EObject eObject = AdapterUtil.getAdapter(next, EObject.class);
				if(eObject != null) {
					result = eObject.eResource();
					break;
				}
			}
		}
		
		return result;
	}

}
