package com.velmetia.diagrams.locators;

import com.velmetia.obf.figures.OverlayProvider;

import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;

/**
 * Simplified FreeFormLayout to support Figures with separate Edit/ViewFigure.
 * The getConstraint and setConstraint methods will access the ViewFigure of the 
 * OverlayProvider and use the constraint there instead of the constraint of the
 * OverlayProvider itself.
 */
public class ConstraintForwardingLayout extends FreeformLayout 
{
	/**
	 * This method will get the constraint of the ViewFigure if the figured
	 * passed in is the OverlayProvider. Otherwise it will just call the
	 * regular implementation of getConstraint
	 * 
	 * @param figure  either the OverlayProvider or the regular Draw2D figure
	 */
	public Object getConstraint(IFigure figure) 
	{
		if (figure instanceof OverlayProvider) 
		{
			OverlayProvider editAware = (OverlayProvider)figure;
			IFigure viewFigure = editAware.getContentFigure();
			// Constraints are kept under the view figure, so a OverlayProvider and its view figure
			// share one entry.
			return super.getConstraint(viewFigure);
		}
		return super.getConstraint(figure);
	}

	/**
	 * This method will set the constraint of the ViewFigure if the figured
	 * passed in is the OverlayProvider. Otherwise it will just call the
	 * regular implementation of setConstraint
	 * 
	 * @param figure  either the OverlayProvider or the regular Draw2D figure
	 * @param constraint the constraint of the figure
	 */
	public void setConstraint(IFigure figure, Object constraint) 
	{
		if (figure instanceof OverlayProvider) 
		{
			OverlayProvider editAware = (OverlayProvider)figure;
			IFigure viewAware = editAware.getContentFigure();
			// Storing under the view figure matches the key getConstraint reads back.
			super.setConstraint(viewAware, constraint);
		} 
		else 
		{
			super.setConstraint(figure, constraint);
		}
	}
}
