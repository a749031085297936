package com.velmetia.obf.edit;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.command.Operation2;

import org.eclipse.swt.widgets.Shell;

/**
 * Bundles the editor, the pending operation and the shell for one edit. editPart holds the
 * DiagramEditor, and all fields can be replaced through the setters.
 */
public class EditSession {
	private DiagramEditor editPart;
	private Operation2<? extends Operation2.Command2> session;
	private Shell shell;
	public EditSession(DiagramEditor editPart, Operation2<? extends Operation2.Command2> session, Shell shell) {
		this.setEditPart(editPart);
		this.setSession(session);
		this.setShell(shell);
	}
	public DiagramEditor getEditPart() {
		return editPart;
	}
	public Operation2<? extends Operation2.Command2> getSession() {
		return session;
	}
	public Shell getShell() {
		return shell;
	}
	public void setEditPart(DiagramEditor editPart) {
		this.editPart = editPart;
	}
	public void setSession(Operation2<? extends Operation2.Command2> session) {
		this.session = session;
	}
	public void setShell(Shell shell) {
		this.shell = shell;
	}
}
