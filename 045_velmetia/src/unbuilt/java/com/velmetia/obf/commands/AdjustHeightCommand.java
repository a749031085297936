package com.velmetia.obf.commands;

import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.util.DiagramSize;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.figures.LabelDecorator;
import com.velmetia.uml.diagrams.classifier.ClassifierElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.commands.Command;

/**
 * Resets the stored height of a classifier whose content figure is smaller
 * than its preferred height, keeping the stored width.
 * 
 */
public class AdjustHeightCommand extends Command {

	private final DiagramEditor context;

	private final ClassifierEditPart editPart;

	/**
	 * @param editPart Classifier2 edit part whose height is to be changed
	 */
	public AdjustHeightCommand(DiagramEditor context, ClassifierEditPart editPart) {
		super("Adjust Height"); //$NON-NLS-1$
		this.context = context;
		this.editPart = editPart;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// The mapper is flushed before figure sizes are read, so the sizes are read only after any
		// pending mapping updates.
		context.getMapper().flush();
		LabelDecorator decorator = (LabelDecorator) editPart.getFigure();
		IFigure contentFigure = decorator.getContentFigure();
		Dimension size = contentFigure.getSize();
		Dimension preferedSize = contentFigure.getPreferredSize();
		// Acts only when the content figure has a laid-out height smaller than its preferred one.
		// Example: height 40 and preferred 60 resets the stored height, while height 0 or 80
		// leaves it alone.
		if (size.height > 0 && size.height < preferedSize.height) {
			ConnectionModel model = ((ClassifierElement) editPart.getModel()).getConnectionModel();
			DiagramSize ds = UtilFactory.eINSTANCE.createSize();
			DiagramSize oldDs = model.getSize();
			if (oldDs != null) {
				ds.setWidth(oldDs.getWidth());
			} else {
				// With no stored size, the width is also written as -1.
				ds.setWidth(-1d);
			}
			ds.setHeight(-1d);
			// A new size object replaces the old one instead of the old one being modified.
			model.setSize(ds);

		}
	}

}
