package com.velmetia.obf.adapters;


import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.DiagramEditorUtil;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

/**
 * Is able to adapt from ANY DiagramObject to its corresponding GraphicalEditPart. 
 * This is not only able to retrieve edit parts from the current active diagram, 
 * but from any open diagram.
 */
public class GraphicalEditPartAdapterFactory implements IAdapterFactory
{

	private static final Class<?>[] adapterList = new Class<?>[] {GraphicalEditPart.class };

	/**
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 * 
	 * @param adaptableObject adaptableObject
	 * @param adapterType adapterType
	 * @return the return value
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		if (adaptableObject instanceof DiagramObject)
		{
			DiagramObject elem = (DiagramObject) adaptableObject;
			if (adapterType == GraphicalEditPart.class)
			{
				// The active editor is searched first, so when several open diagrams show the same
				// element, its edit part wins.
				DiagramEditor editor = DiagramEditorUtil.getActiveDiagramEditor();
				GraphicalEditPart part = findEditPart(editor, elem);
				if (part != null)
				{
					return part;
				}
				for (DiagramEditor current : DiagramEditorUtil.getOpenDiagramEditors())
				{
					// The active editor was already searched.
					if (current != editor)
					{
						part = findEditPart(current, elem);
						if (part != null)
						{
							return part;
						}
					}
				}
			}
		}
		// Reached for any other type or object, and when no open editor shows the element.
		return null;
	}

	/**
	 * findEditPart.
	 * 
	 * @param editor DiagramEditor
	 * @param element DiagramObject
	 * @return part
	 */
	private GraphicalEditPart findEditPart(DiagramEditor editor, DiagramObject element)
	{
		// The registry maps model objects to their edit parts. The result is null when the editor
		// gives no viewer or the entry is not a GraphicalEditPart.
		GraphicalViewer viewer = AdapterUtil.getAdapter(editor,
				GraphicalViewer.class);
		if (viewer != null)
		{
			Object part = viewer.getEditPartRegistry().get(element);
			if (GraphicalEditPart.class.isInstance(part))
			{
				return GraphicalEditPart.class.cast(part);
			}
		}
		return null;
	}

	/**
	 * getAdapterList.
	 * 
	 * @return adapterList
	 */
	public Class<?>[] getAdapterList()
	{
		return adapterList;
	}
}
