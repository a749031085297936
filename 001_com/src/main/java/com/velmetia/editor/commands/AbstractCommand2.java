/*
 * Base for editor commands that produce a typed result. Execute gates on canExecute, tells
 * registered listeners the command is pending, runs the subclass's doExecute, and reports
 * completion only when doExecute set a non-null result. Later, getElement maps that result to its
 * diagram object through the command's context. It uses the model object given at construction,
 * which is resolved first when it was a proxy at that time.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.ConstraintHolder;
import com.velmetia.command.EditorCommand;
import com.velmetia.command.ExecutionResult;
import com.velmetia.command.ListenerRegistry;
import com.velmetia.command.ResultListener;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractCommand2<T, S> extends EditorCommand implements ListenerRegistry, ConstraintHolder,
		ExecutionResult<T> {
	private T result;
	private List<ResultListener> listeners;
	private Rectangle constraint;
	private EObject modelObject;
	private boolean proxy;
	/**
	 * Kind of object the command creates; null when the command is built through the two-argument
	 * constructor.
	 */
	private final S newObjectType;

	/**
	 * Diagram object that getElement found for the result; a null here means the lookup is
	 * repeated on the next call.
	 */
	private transient DiagramObject diagramElementCache;

	public AbstractCommand2(String name, DiagramEditor editor) {
		this(name, editor, null);
	}

	public AbstractCommand2(String name, DiagramEditor editor, S newObjectType) {
		// Defaults the model object to the editor's resolved diagram, so editor must not be null
		// here.
		this(name, editor, newObjectType, editor.getResolvedDiagram());
	}

	public AbstractCommand2(String name, DiagramEditor editor, S newObjectType, EObject modelObject) {
		super(name, editor);
		this.newObjectType = newObjectType;
		this.modelObject = modelObject;
		// Proxy state is captured once; resolveModelObject relies on this flag rather than asking
		// the object again.
		this.proxy = (modelObject != null) && modelObject.eIsProxy();
	}

	protected S getNewObjectType() {
		return newObjectType;
	}

	@Override
	public T getResult() {
		return result;
	}

	@Override
	public final void execute() {
		// Listener failures before or after doExecute are logged and swallowed so they cannot stop
		// the command, while exceptions from doExecute itself propagate to the caller.
		if (canExecute()) {
			try {
				notifyListenersBefore();
			} catch (Exception e) {
				UmlLabLogger.getInstance().log(EditorMessages.CreateElementCommand_0, e, new Object[0]);
			}
			doExecute();
			try {
				notifyListenersAfter();
			} catch (Exception e) {
				UmlLabLogger.getInstance().log(EditorMessages.CreateElementCommand_1, e, new Object[0]);
			}
		}
	}

	public boolean canExecute() {
		return true;
	}

	public abstract void doExecute();

	@Override
	public void addListener(ResultListener listener) {
		getListeners().add(listener);
	}

	@Override
	public void removeListener(ResultListener listener) {
		getListeners().remove(listener);
	}

	public void setResult(T result) {
		this.result = result;
	}

	@Override
	public void dispose() {
		// After dispose the list is null; a later addListener recreates an empty list through
		// getListeners.
		if (listeners != null) {
			listeners.clear();
			setListeners(null);
		}
		super.dispose();
	}

	private List<ResultListener> getListeners() {
		if (listeners == null) {
			listeners = new ArrayList<ResultListener>();
		}
		return listeners;
	}

	private void setListeners(List<ResultListener> listeners) {
		this.listeners = listeners;
	}

	private void notifyListenersBefore() {
		for (ResultListener listener : getListeners()) {
			listener.onPending(this);
		}
	}

	private void notifyListenersAfter() {
		// onPending has already gone out either way, but onCompleted is sent only when doExecute
		// produced a result.
		if (getResult() != null) {
			for (ResultListener listener : getListeners()) {
				listener.onCompleted(this);
			}
		}
	}

	@Override
	public DiagramObject getElement() {
		DiagramObject diagramElement = diagramElementCache;
		if (diagramElement == null) {
			// Once a diagram object has been found, later calls return it without looking at the
			// result again.
			if (getResult() != null) {
				if (getResult() instanceof DiagramObject) {
					diagramElement = (DiagramObject) getResult();
				}
				else {
					// A result that is not itself a diagram object is looked up in the context; if
					// nothing is found, the resolved model object is mapped and the lookup is
					// tried once more.
					Object obj = getContext().findExisting(getResult(), resolveModelObject());
					if (!(obj instanceof DiagramObject)) {
						getContext().mapObject(resolveModelObject());
						obj = getContext().findExisting(getResult(), resolveModelObject());
					}
					if (obj instanceof DiagramObject) {
						diagramElement = (DiagramObject) obj;
					}
				}
			}
			diagramElementCache = diagramElement;
		}
		return diagramElement;
	}

	@Override
	public Rectangle getConstraint() {
		if (constraint == null) {
			// With no constraint set, each call returns a fresh rectangle at 0,0 with width and
			// height -1, so callers never share an instance.
			return new Rectangle(0, 0, -1, -1);
		}
		return constraint;
	}

	@Override
	public void setConstraint(Rectangle constraint) {
		this.constraint = constraint;
	}

	protected EObject getModelObject() {
		return modelObject;
	}

	protected EObject resolveModelObject() {
		// While the proxy flag is set, each call replaces the model object with what
		// UmlLabPlugin.resolve returns.
		if (proxy) {
			modelObject = UmlLabPlugin.resolve(modelObject);
		}
		return getModelObject();
	}
}
