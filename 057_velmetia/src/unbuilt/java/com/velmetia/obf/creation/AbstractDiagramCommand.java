/*
 * Base for diagram editing commands that produce a result of type T under a context of type S.
 * execute wraps the subclass's doExecute with listener callbacks. The result a subclass stores
 * through setResult drives both the after-callbacks and getPart, which maps the result to its
 * diagram object. The element, by default the editor's resolved diagram, is resolved from a proxy
 * on demand.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.commands.BoundedCommand;
import com.velmetia.obf.commands.CommandListener;
import com.velmetia.command.EditorCommand;
import com.velmetia.obf.commands.PartCommand;
import com.velmetia.obf.commands.ResultCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.license.LicenseFacade;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractDiagramCommand<T, S> extends EditorCommand 
        implements PartCommand, BoundedCommand, ResultCommand<T> {

    private final S context;
    
    private T result;
    
    private List<CommandListener> listeners;
    
    private Rectangle bounds;
    
    private EObject element;
    
    /**
     * Decided once in the constructor and never cleared, so while true every getResolvedElement
     * call resolves the element again.
     */
    private boolean proxy;
    
    /**
     * Holds the diagram object found by getPart; a null value is not remembered, so a failed
     * lookup is tried again on the next call.
     */
    private transient DiagramObject cachedPart;
    
    public AbstractDiagramCommand(String name, DiagramEditor editor) {
        
        this(name, editor, null);
    }
    
    /**
     * Uses the editor's resolved diagram as the element; the two-argument form also passes a null
     * context.
     */
    public AbstractDiagramCommand(String name, DiagramEditor editor, S context) {
        
        this(name, editor, context, editor.getResolvedDiagram());
    }
    
    public AbstractDiagramCommand(String name, DiagramEditor editor, S context, EObject element) {
        
        super(name, editor);
        
        this.context = context;
        this.element = element;
        
        proxy = element != null && element.eIsProxy();
    }
    
    protected S getContext() {
        
        return context;
    }
    
    @Override
    public T getResult() {
        
        return result;
    }
    
    @Override
    public final void execute() {
        
        if (canExecute()) {
            try {
                notifyBefore();
            } catch (Exception e) {
                UmlLabLogger.getInstance().log(EditorMessages.CreateElementCommand_0, e, new Object[0]);
            }
            doExecute();
            try {
                notifyAfter();
            } catch (Exception e) {
                UmlLabLogger.getInstance().log(EditorMessages.CreateElementCommand_1, e, new Object[0]);
            }
        }
    }

    protected boolean canExecute() {
        
        return true;
    }

    public abstract void doExecute();
    
    @Override
    public void addListener(CommandListener listener) {
        
        getListeners().add(listener);
    }
    
    @Override
    public void removeListener(CommandListener listener) {
        
        getListeners().remove(listener);
    }
    
    public void setResult(T result) {
        
        this.result = result;
    }
    
    /**
     * Drops all listeners and the list itself, so a later addListener starts from a fresh empty
     * list through getListeners.
     */
    @Override
    public void dispose() {

        if (listeners != null) {
            listeners.clear();
            setListeners(null);
        }
        
        super.dispose();
    }
    
    private List<CommandListener> getListeners() {
        
        if (listeners == null) {
            listeners = new ArrayList<CommandListener>();
        }
        
        return listeners;
    }
    
    private void setListeners(List<CommandListener> listeners) {
        
        this.listeners = listeners;
    }
    
    private void notifyBefore() {
        
        for (CommandListener listener : getListeners()) {
            listener.onBeforeExecute(this);
        }
    }
    
    /**
     * After-callbacks fire only when the command produced a result; a subclass that never calls
     * setResult gets no onAfterExecute calls.
     */
    private void notifyAfter() {
        
        Object result = getResult();
        
        if (result != null) {
            for (CommandListener listener : getListeners()) {
                listener.onAfterExecute(this);
            }
        }
    }

    /**
     * A result that is already a DiagramObject is used directly. Otherwise the mapper looks up the
     * part for the result within the resolved element, and if that yields no DiagramObject the
     * element is refreshed and the lookup repeated once. A null result gives null.
     */
    @Override
    public DiagramObject getPart() {
        
        DiagramObject part = cachedPart;
        if (part == null) {
            if (getResult() != null) {
                if (getResult() instanceof DiagramObject) {
                    part = (DiagramObject) getResult();
                } else {
                    Object object = 
                        getMapper().resolvePart(getResult(), getResolvedElement());
                    if (!(object instanceof DiagramObject)) {
                        getMapper().refreshElement(getResolvedElement());
                        object = getMapper().resolvePart(getResult(),
                            getResolvedElement());
                    }
                    if (object instanceof DiagramObject) {
                        part = (DiagramObject) object;
                    }
                }
            }
            
            cachedPart = part;
        }
        
        return part;
    }
    
    @Override
    public Rectangle getBounds() {
        
        // While no bounds are set, each call returns a new rectangle with width and height of -1.
        if (bounds == null) {
            return new Rectangle(0, 0, -1, -1);
        }
        
        return bounds;
    }

    @Override
    public void setBounds(Rectangle bounds) {
        
        this.bounds = bounds;
    }

    protected EObject getElement() {
        
        return element;
    }
    
    /**
     * Replaces the stored element with the resolved one whenever the proxy flag is set, then
     * returns the stored element.
     */
    protected EObject getResolvedElement() {
        
        if (proxy) {
            element = LicenseFacade.resolveProxy(element);
        }
        
        return getElement();
    }
}
