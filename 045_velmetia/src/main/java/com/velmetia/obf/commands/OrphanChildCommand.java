/*
 * When executed, removes one element from a caller-supplied list of children. The command stores
 * the list reference itself, so the removal changes the caller's list.
 */
package com.velmetia.obf.commands;

import java.util.Collections;
import java.util.List;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.uml2.uml.Element;

/**
 * Command that removes an element from its list of children.
 * 
 */
public class OrphanChildCommand extends EditorCommand {

	protected Element orphan;

	public OrphanChildCommand(DiagramEditor domain, List<? extends Element> children, Element orphan) {
		super(Messages.OrphanChildCommand_0, domain);

		if (children == null) {
			throw new IllegalArgumentException(Messages.OrphanChildCommand_1);
		}
		this.children = children;

		if (orphan == null) {
			throw new IllegalArgumentException(Messages.OrphanChildCommand_2);
		}
		this.orphan = orphan;
	}

	/**
	 * Field initializers run before the constructor body, so this empty default is always replaced
	 * by the non-null list that the constructor checks.
	 */
	protected List<?> children = Collections.EMPTY_LIST;

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		if (children.contains(orphan)) {
			children.remove(orphan);
		}
	}

}
