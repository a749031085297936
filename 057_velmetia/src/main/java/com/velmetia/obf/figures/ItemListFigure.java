/*
 * Shows a small grey title followed by text items in a flow layout. Each addItem wraps its string
 * in a TextPanel and records it, so clearItems removes only those panels and leaves the title.
 */
package com.velmetia.obf.figures;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * A figure for displaying a list of items preceded by a title.
 *
 * 
 */
public class ItemListFigure extends Figure {

	private Label title;
	private Collection<IFigure> items;

	public ItemListFigure() {
		items = new ArrayList<IFigure>();
		setLayoutManager(new FlowLayout());
		setBorder(new MarginBorder(5, 10, 5, 0));
		add(getTitleLabel());
	}

	public void setTitle(String s) {
		getTitleLabel().setText(s);
	}

	public void addItem(String text) {
		TextPanel figure = new TextPanel();
		figure.setWrappedText(text);
		add(figure);
		items.add(figure);
	}

	public void clearItems() {
		for (IFigure f : items) {
			remove(f);
		}
		items.clear();
	}

	/**
	 * The label is built on the first call. The constructor's call adds it as the first child, so
	 * it comes before every item in the flow.
	 */
	private Label getTitleLabel() {
		if (title == null) {
			title = new Label();
			title.setLabelAlignment(PositionConstants.LEFT);
			title.setForegroundColor(ColorConstants.lightGray);
			title.setFont(DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArial8")); //$NON-NLS-1$
		}
		return title;
	}
}
