package com.velmetia.obf.figures;

import com.velmetia.classdiagram.figure.SeparatedListFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * The property strings at the end of an attribute or operation row, in braces and separated by
 * commas: "{ordered, unique}". The figures of the row's compartment children are added here.
 */
public class SuffixFigure extends Figure {

	private final boolean showWhenEmpty;
	private final IFigure items = new SeparatedListFigure();

	/**
	 * @param showWhenEmpty true if the braces show while the figure holds no property string
	 */
	public SuffixFigure(boolean showWhenEmpty) {
		this.showWhenEmpty = showWhenEmpty;
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(1);
		setLayoutManager(layout);
		// super.add: this class's add forwards to the item list.
		super.add(new Label("{"), null, -1);
		super.add(items, null, -1);
		super.add(new Label("}"), null, -1);
		setVisible(showWhenEmpty);
	}

	@Override
	public void add(IFigure figure, Object constraint, int index) {
		items.add(figure, constraint, index);
		setVisible(true);
	}

	@Override
	public void remove(IFigure figure) {
		if (figure.getParent() == items) {
			items.remove(figure);
			setVisible(showWhenEmpty || !items.getChildren().isEmpty());
		} else {
			super.remove(figure);
		}
	}
}
