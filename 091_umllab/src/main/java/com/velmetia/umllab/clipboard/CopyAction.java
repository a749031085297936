/*
 * Puts a copy of a fixed set of model elements on the AWT system clipboard. CopyFactory builds the
 * command from a CopyData, which snapshots the elements. doExecute asks the plugin's manager
 * service for a copy manager, scopes it to those elements and hands the transferable it builds to
 * the clipboard. The command declares read access.
 */
package com.velmetia.umllab.clipboard;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.clipboard.CopyManager;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class CopyAction extends UmlCommand<CopyAction.CopyData> {

	public static class CopyFactory extends UmlCommandFactory<CopyAction, CopyData> {

		@Override
		public CopyAction create(CopyData data) {
			return new CopyAction(data);
		}
	}

	protected CopyAction(CopyData data) {
		super("Copy model element(s)", data);

	}

	public static class CopyData extends UmlCommandArguments {

		private final Collection<EObject> elements;

		@SuppressWarnings("unchecked" )
		public CopyData(Collection<? extends EObject> elements) {
			// The elements are copied into a new list and wrapped read-only, so later changes to
			// the caller's collection do not change what gets copied. A null argument throws from
			// the ArrayList constructor.
			this.elements = Collections.unmodifiableCollection((Collection<EObject>) new ArrayList<EObject>(elements));
		}

		public Collection<EObject> getElements() {
			return this.elements;
		}

	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {

		CopyManager modelAccess = UmlLabPlugin.getInstance().getManagerService().createPasteOperation();
		modelAccess.setScope(this.getData().getElements(), null);

		// With a null owner, nothing is notified when other content later replaces this
		// transferable on the clipboard.
		Toolkit.getDefaultToolkit().getSystemClipboard().

				setContents(modelAccess.createTransferable("com.velmetia.umllab" ), null );

		return Status.OK_STATUS;

	}

	/**
	 * READ fits because doExecute only reads the scoped elements and writes to the clipboard, not
	 * to the model.
	 */
	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.READ;
	}

}
