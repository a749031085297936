/*
 * Renames a UML NamedElement, given either directly or as a diagram object that the editor context
 * resolves to a model element. Each constructor sets exactly one of the two targets and leaves the
 * other null. execute tries the direct element first. On the diagram object path, a resolved
 * element that is absent or not a NamedElement is skipped without a message. When both targets are
 * null, the command logs a NullPointerException instead of throwing it.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * The command to set <code>element</code>s name
 */
public class SetNameCommand extends EditorCommand {

    // --------------------------------------------------------------------------------------------

    /** The diagram element to change the name of */
	private final DiagramObject diagramElement;
    /**
     * Null when the command was built from a diagram object.
     */
    private final NamedElement namedElement;
    private String newName;
	
    // --------------------------------------------------------------------------------------------

    public SetNameCommand(final DiagramEditor editor, final DiagramObject node, final String name) {
        super(EditorMessages.SetNameCommand_0, editor);
        this.diagramElement = node;
        this.namedElement = null;
        this.newName = name;
    }

    public SetNameCommand(final DiagramEditor editor, final NamedElement element, final String name) {
        super(EditorMessages.SetNameCommand_0, editor);
        this.diagramElement = null;
        this.namedElement = element;
        this.newName = name;
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void execute() {
        if (this.namedElement != null) {
            namedElement.setName(this.newName);
        } else if (this.diagramElement != null) {
            // The context maps the diagram object to its model element, which is only known as an
            // Object here.
            final EObject element = (EObject) this.getContext().getElementFor(diagramElement);
            // No rename and no log entry for an unresolved or unnamed element.
            if ((element == null) || !(element instanceof NamedElement)) {
                return;
            }
            ((NamedElement) element).setName(this.newName);
        } else {
            // A new exception is passed only to record a trace in the log; nothing is thrown, so
            // the command finishes normally.
            UmlLabLogger.getInstance().log(EditorMessages.SetNameCommand_2,
            		new NullPointerException(), new Object[0]);
        }
    }
}
