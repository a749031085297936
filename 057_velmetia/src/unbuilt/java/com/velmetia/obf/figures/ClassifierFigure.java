package com.velmetia.obf.figures;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * A classifier figure.
 */
public abstract class ClassifierFigure extends AbstractNodeFigure {

	/**
	 * Both lists are created lazily on first get.
	 */
	private StereotypeListFigure propertyList;
	private StereotypeListFigure operationList;

	/**
	 * The constructor.
	 * @param editPart the edit part providing model data to the figure.
	 */
	public ClassifierFigure(GraphicalEditPart editPart) {
		super(editPart);
		// The background comes from the plugin color registry entry "colorWhite".
		setBackgroundColor(DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorWhite"));
	}

	/**
	 * Get the icon associated with the figure.
	 * @return the icon.
	 */
	protected abstract Image createIcon();

	/**
	 * Get the operation list figure.
	 * @return the operation list figure.
	 */
	public StereotypeListFigure getOperationList() {
		if (operationList == null) {
			// Both lists are created fixed, so refreshUnlessFixed never rebuilds them. They
			// rebuild only on add, remove or a preference change.
			operationList = new StereotypeListFigure(true);
		}
		return operationList;
	}

	/**
	 * Get the property list figure.
	 * @return the property list figure.
	 */
	public StereotypeListFigure getPropertyList() {
		if (propertyList == null) {
			propertyList = new StereotypeListFigure(true);
		}
		return propertyList;
	}
}
