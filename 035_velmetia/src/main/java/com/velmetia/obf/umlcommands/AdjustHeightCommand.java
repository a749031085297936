package com.velmetia.obf.umlcommands;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.commands.Command;

/**
 * Command that resets the height of a class when its name compartment is
 * smaller than its preferred height.
 */
public class AdjustHeightCommand extends Command
{

	private final ClassifierEditPart editPart;
	private final DiagramEditor context;

	/**
	 * Create the command
	 * @param context DiagramEditor
	 * @param editPart the edit part of the
	 *        name compartment
	 */
	public AdjustHeightCommand(DiagramEditor context,
			ClassifierEditPart editPart)
	{
		super("Adjust Height"); //$NON-NLS-1$
		this.context = context;
		this.editPart = editPart;
	}

	/**
	 * execute.
	 */
	public void execute()
	{
		// Processed before measuring, so the label's sizes are read after pending resolver work.
		context.getLayout().process();
		IFigure label = ((AbstractNodeFigure) editPart.getContentFigure())
				.getContentBody();
		Dimension size = label.getSize();
		Dimension necessarySize = label.getPreferredSize();

		// A height of 0 is skipped, as is a label already at least as tall as it prefers. For
		// example, a height of 12 against a preferred 16 resets the size.
		if (size.height > 0 && size.height < necessarySize.height)
		{
			// This local variable hides the editing domain field of the same name.
			VisualStyle context = ((Classifier2) editPart
					.getModel()).getStyle();
			Sized newSize = UtilFactory.eINSTANCE
					.createSized();
			Sized oldSize = context.getSizeRef();
			// A stored width is kept. The height is always set to -1, and the width is too when no
			// size was stored.
			if (oldSize != null)
			{
				newSize.setWidth(oldSize.getWidth());
			}
			else
			{
				newSize.setWidth(-1);
			}
			newSize.setHeight(-1);
			context.setSizeRef(newSize);
		}
	}

}
