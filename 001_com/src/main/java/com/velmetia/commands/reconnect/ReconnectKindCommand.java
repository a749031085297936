/*
 * Base class for commands that reconnect one end of a connection. execute is final and dispatches
 * on the stored ConnectionEnd: SOURCE goes to executeKindOne and TARGET to executeKindTwo.
 * Subclasses supply only those two halves.
 */
package com.velmetia.commands.reconnect;

import com.velmetia.command.EditorCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;

/**
 * Abstract EditorCommand that has a <code>kind</code> property, indicating which side is being
 * reconnected
 */
public abstract class ReconnectKindCommand
        extends EditorCommand {

    /**
     * Chosen at construction and never changed; it decides which half execute runs.
     */
    protected final ConnectionEnd kind;

    public ReconnectKindCommand(String label, DiagramEditor editor, ConnectionEnd kind) {
        super(label, editor);
        this.kind = kind;
    }

    public final void execute() {
        // A null kind makes this switch throw NullPointerException. A value that matches neither
        // case runs nothing.
        switch (kind) {
        case SOURCE:
            executeKindOne();
            break;

        case TARGET:
            executeKindTwo();
            break;
        }
    }

    /**
     * Runs for the SOURCE end.
     */
    protected abstract void executeKindOne();

    /**
     * Runs for the TARGET end.
     */
    protected abstract void executeKindTwo();

    public ConnectionEnd getKind() {
        return kind;
    }

}
