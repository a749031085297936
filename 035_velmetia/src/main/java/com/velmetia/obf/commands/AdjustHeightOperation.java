package com.velmetia.obf.commands;


import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * The {@link AdjustHeightOperation} resets the stored height of the decoration context of the classifier shown by
 * {@link Parameters#editPart} to -1, keeping its width, when the figure is smaller than its preferred size.
 */
public class AdjustHeightOperation extends UmlCommand<AdjustHeightOperation.Parameters> {

	public static final class Parameters extends UmlCommand.UmlCommandArguments {

		public final ClassifierEditPart editPart;

		public Parameters(ClassifierEditPart editPart) {
			this.editPart = editPart;
		}
	}

	public static final class Factory extends UmlCommand.UmlCommandFactory<AdjustHeightOperation, Parameters> {
		@Override
		public AdjustHeightOperation create(Parameters parameters) {
			return new AdjustHeightOperation(parameters);
		}
	}

	public AdjustHeightOperation(Parameters parameters) {
		super("Adjust Height", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// The edit part's figure is the overlay around its content figure, the BaseNodeFigure measured here.
		ClassifierEditPart editPart = getData().editPart;
		BaseNodeFigure baseNodeFigure = (BaseNodeFigure) editPart.getContentFigure();
		Dimension valid = baseNodeFigure.getSize();
		Dimension preferred = baseNodeFigure.getPreferredSize();
		// Acts only when the figure has been laid out (height above zero) and its content wants
		// more height than it has. With size 80 and preferred 120 the height is reset; with height
		// 0, or with preferred 80, the model is left untouched.
		if (!(valid.height > 0 && preferred.height > valid.height)) {
			return Status.OK_STATUS;
		}
		Classifier2 diagram = (Classifier2) editPart.getModel();
		if (diagram != null) {
			VisualStyle ctx = diagram.getStyle();
			if (ctx != null && ctx.getSizeRef() != null) {
				// A new spec replaces the old one and only the width is copied, so a width of 150
				// stays 150 while the height becomes -1.
				Sized newSize = UtilFactory.eINSTANCE.createSized();
				newSize.setWidth(ctx.getSizeRef().getWidth());
				newSize.setHeight(-1.0);
				ctx.setSizeRef(newSize);
			}
		}
		// Every path reports OK, including when there is no model, no context or no stored size.
		return Status.OK_STATUS;
	}
}
