package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.Keyword;
import com.velmetia.obf.figures.NameLabelFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

/**
 * Editpart showing the keyword of its model in a name label.
 */
public class KeywordEditPart extends AbstractModelElementEditPart {

	private NameLabelFigure getKeywordFigure() {
		// The content pane must be the NameLabelFigure built in createContentFigure, or this cast
		// fails.
		return (NameLabelFigure) getContentFigure();	
	}
	
	@Override
	public Label getNameLabel() {
		return getKeywordFigure().getNameLabel();
	}

	@Override
	protected IFigure createContentFigure() {
		return new NameLabelFigure(this);
	}

	@Override
	protected void refreshVisuals() {
		// The model must be a Keyword. The label text is set after the inherited refresh.
		super.refreshVisuals();
		
		// get label value
		getNameLabel().setText(((Keyword) getModel()).getKeyword());
	}
}
