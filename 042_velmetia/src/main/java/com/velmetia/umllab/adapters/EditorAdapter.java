package com.velmetia.umllab.adapters;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.ui.IEditorPart;

/**
 * Adapter for diagrams. This adapter supplements the diagram with information 
 * about the current editor for a given diagram.
 * 
 */
public class EditorAdapter extends AdapterImpl {

        private IEditorPart editorPart;

        
        /**
         * The editor can be set only once. Passing null leaves the adapter unset, so a later call
         * is still accepted.
         */
        public void setEditorPart(IEditorPart part) {
            if (editorPart != null) {
                throw new IllegalStateException("Already initialized");
            }
            
            editorPart = part;
        }
        
	@Override
	public boolean isAdapterForType(Object type) {
		return type == EditorAdapter.class;
	}

	/**
	 * Returns the editor in which the adapted diagram is opened.
	 * If the stored editor does not show this diagram, <code>null</code>
	 * is returned.
	 * 
	 * @return the editor, or <code>null</code> if the diagram is not associated with the editor
	 */
	public IEditorPart findEditorPart() {
		// The editor is returned only while its adapted diagram is this same instance (identity,
		// not equals). A missing target gives null.
		DiagramGraph diagram = getDiagram();
		DiagramGraph adapter = AdapterUtil.getAdapter(editorPart, DiagramGraph.class);
		return diagram != null && diagram == adapter ? editorPart : null;
	}
	
	public DiagramGraph getDiagram() {
		return (DiagramGraph) super.getTarget();
	}
	
	/**
	 * The target must be a DiagramGraph, because getDiagram casts it.
	 */
	@Override
	public Notifier getTarget() {
		return getDiagram();
	}
	
	/**
	 * Answers only for the EditorAdapter.class key and gives each target a fresh adapter that has
	 * no editor yet.
	 */
	public static class EditorAdapterFactory extends AdapterFactoryImpl {
	
		public boolean isFactoryForType(Object type) {
			return type == EditorAdapter.class;
		}
		
		@Override
		protected Adapter createAdapter(Notifier target) {
			return new EditorAdapter();
		}
	}
}
