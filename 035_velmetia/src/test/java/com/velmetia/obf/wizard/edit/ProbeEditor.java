package com.velmetia.obf.wizard.edit;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;

/**
 * The class diagram editor as EditClassDiagramProbe opens it: its licence check runs, asks for a
 * licence and is refused as in the program; the probe's test begins behind it, where an editor
 * that may fall back goes on opening. It also hands the probe the editor's edit domain and stack.
 */
public class ProbeEditor extends ClassDiagramEditor {

	@Override
	protected boolean isLicenseFallbackAllowed() {
		return true;
	}

	public DefaultEditDomain domain() {
		return getEditDomain();
	}

	public CommandStack stack() {
		return getCommandStack();
	}
}
