/*
 * Holds the two diagram objects a new connection joins and, once a subclass has created the
 * connection, runs up to two anchor commands on it. canExecute refuses to run until both ends are
 * set. applyEffects must come after the result is set and inserted into the diagram, because it
 * reaches the connection only through getPart.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;

public abstract class AbstractConnectionCommand<T, S> extends AbstractDiagramCommand<T, S> {
    
    private DiagramObject source;
    
    private DiagramObject target;
    
    private SetConnectionAnchorCommand beforeCommand;
    
    private SetConnectionAnchorCommand afterCommand;
    
    public AbstractConnectionCommand(String name, DiagramEditor editor, S kind) {
        
        super(name, editor, kind);
    }
    
    /**
     * Acts only when getPart resolves to a ConnectionModel. Each anchor command is bound to that
     * connection just before it runs, the before command first and then the after command; either
     * may be null and is then skipped.
     */
    protected void applyEffects() {

        if (getPart() instanceof ConnectionModel) {
            if (beforeCommand != null) {
                beforeCommand.setConnection((ConnectionModel) getPart());
                beforeCommand.execute();
            }
            if (afterCommand != null) {
                afterCommand.setConnection((ConnectionModel) getPart());
                afterCommand.execute();
            }
        }
    }
    
    public void setSource(DiagramObject source) {
        
        this.source = source;
    }

    public DiagramObject getSource() {
        
        return source;
    }
    
    public void setTarget(DiagramObject target) {
        
        this.target = target;
    }
    
    public DiagramObject getTarget() {

        return target;
    }
    
    @Override
    public boolean canExecute() {
        
        return super.canExecute() && source != null && target != null;
    }

    public void setBeforeCommand(SetConnectionAnchorCommand beforeCommand) {
        
        this.beforeCommand = beforeCommand;
    }

    public void setAfterCommand(SetConnectionAnchorCommand afterCommand) {
        
        this.afterCommand = afterCommand;
    }
}
