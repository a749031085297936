package com.velmetia.obf.creation;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.commands.ReconnectCommand;
import com.velmetia.diagrams.editor.DiagramEditor;

/**
 * Base for commands that create a connection. Nothing runs until both source and target are set.
 */
public abstract class AbstractConnectionCommand<T, S> extends AbstractDiagramCommand<T, S> {
    
    private ChildModel source;
    
    private ChildModel target;
    
    private ReconnectCommand beforeCommand;
    
    private ReconnectCommand afterCommand;
    
    public AbstractConnectionCommand(String name, DiagramEditor editor, S kind) {
        
        super(name, editor, kind);
    }
    
    /**
     * The reconnect commands run only when the resolved part is a ConnectionModel, before-command
     * first. Callers set the result and create the child first so that getPart can find it.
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
    
    public void setSource(ChildModel source) {
        
        this.source = source;
    }

    public ChildModel getSource() {
        
        return source;
    }
    
    public void setTarget(ChildModel target) {
        
        this.target = target;
    }
    
    public ChildModel getTarget() {

        return target;
    }
    
    @Override
    public boolean canExecute() {
        
        // Both ends are required; a missing one makes execute do nothing.
        return super.canExecute() && source != null && target != null;
    }

    public void setBeforeCommand(ReconnectCommand beforeCommand) {
        
        this.beforeCommand = beforeCommand;
    }

    public void setAfterCommand(ReconnectCommand afterCommand) {
        
        this.afterCommand = afterCommand;
    }
}
