/*
 * Bundles what one edit needs in order to run: the diagram editor, the UML command to execute, and
 * the shell to show any UI on. It only stores these three values, and each can be replaced through
 * its setter.
 */
package com.velmetia.obf.edit;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.swt.widgets.Shell;

public class EditSession {
	private DiagramEditor editPart;
	private UmlCommand<? extends UmlCommand.UmlCommandArguments> session;
	private Shell shell;
	/**
	 * The constructor assigns through the setters, so a subclass that overrides a setter also sees
	 * the initial values.
	 */
	public EditSession(DiagramEditor editPart, UmlCommand<? extends UmlCommand.UmlCommandArguments> session, Shell shell) {
		this.setEditPart(editPart);
		this.setSession(session);
		this.setShell(shell);
	}
	public DiagramEditor getEditPart() {
		return editPart;
	}
	public UmlCommand<? extends UmlCommand.UmlCommandArguments> getSession() {
		return session;
	}
	public Shell getShell() {
		return shell;
	}
	public void setEditPart(DiagramEditor editPart) {
		this.editPart = editPart;
	}
	public void setSession(UmlCommand<? extends UmlCommand.UmlCommandArguments> session) {
		this.session = session;
	}
	public void setShell(Shell shell) {
		this.shell = shell;
	}
}
