/*
 * An EMF adapter attached to a Diagram that remembers the editor showing it. setEditor may be
 * called only once. getEditor returns that editor only while the editor still adapts to the same
 * Diagram this adapter targets, and null otherwise. EditorAdapterFactory creates blank instances
 * when asked for the EditorAdapter type.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.Diagram;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.ui.IEditorPart;

public class EditorAdapter
	extends AdapterImpl
{
	private IEditorPart editor;
	public EditorAdapter()
	{
		super();
	}

	public void setEditor(IEditorPart editor)
	{
		// A second call throws, even when it passes the same editor.
		if (this.editor != null) {
			throw new IllegalStateException("Already initialized");
		}

		this.editor = editor;
	}

	public boolean isAdapterForType(Object type) {
		if (type == EditorAdapter.class) {
			return true;
		}
		return false;
	}

	public IEditorPart getEditor() {
		Diagram diagram = getDiagram();
		Diagram otherDiagram = (Diagram) AdapterUtil.getAdapter(editor, Diagram.class);

		// If the editor now adapts to a different diagram, or this adapter has no target, the
		// result is null.
		return diagram != null && diagram == otherDiagram ? editor : null;
	}

	public Diagram getDiagram() {
		return (Diagram) super.getTarget();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.emf.common.notify.impl.AdapterImpl#getTarget()
	 */
	@Override
	public Notifier getTarget() {
		return getDiagram();
	}

	public static class EditorAdapterFactory
		extends AdapterFactoryImpl
	{
		@Override
		public boolean isFactoryForType(Object type) {
			// Matches only the EditorAdapter class object, the same key that isAdapterForType
			// accepts.
			return type == EditorAdapter.class;
		}

		@Override
		protected Adapter createAdapter(Notifier target) {
			return new EditorAdapter();
		}
	}
}
