package com.velmetia.diagrams.classdiagram.figures;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

/**
 * Figure that lists its children separated by a separator.
 */
public class SeparatedListFigure extends Figure {

	/** A comma used as separator. */
	private static final String COMMA_SEPARATOR = ",";

	/**
	 * The {@link Label} figure used for separation, to distinguish them from
	 * children added from the outside.
	 */
	private final class SeparatorLabel extends Label {

		/**
		 * Creates a labels that shows a {@code String}.
		 * 
		 * @param separator
		 *            The text to show.
		 */
		private SeparatorLabel(String separator) {
			super(separator);
		}
	}

	/** The separator to put in-between children. */
	private String separator;

	/**
	 * Creates a new separated list figure with a comma as separator.
	 * 
	 * @see #SeparatedListFigure(String)
	 * @see #COMMA_SEPARATOR
	 */
	public SeparatedListFigure() {
		FlowLayout layout = new FlowLayout(true);
		layout.setMajorSpacing(3);
		layout.setMajorAlignment(FlowLayout.ALIGN_CENTER);
		layout.setMinorAlignment(FlowLayout.ALIGN_CENTER);
		setLayoutManager(layout);
	}

	/**
	 * Creates a new separated list figure with a specified separator.
	 * 
	 * @param separator
	 *            A separator {@code String} that shall be shown in-between
	 *            added figures.
	 */
	public SeparatedListFigure(String separator) {
		this();
		this.separator = separator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(IFigure figure, Object constraint, int index) {
		// When the figure is the first child, no separator is needed. Otherwise a separator is
		// inserted in front of the new figure, using the same constraint.
		if (getChildren().size() >= 1) {
			int adaptedIndex = index;
			int count = 0;
			// shift the index past the separators in front of the position
			for (Object child : getChildren()) {
				if (child instanceof SeparatorLabel) {
					adaptedIndex++;
				} else {
					count++;
				}
				// The index given by the caller counts only real children. Worked example: with
				// [A, sep, B] and index 1, the loop stops at A, the separator goes to 1 and the
				// figure to 2, giving [A, sep, X, sep, B].
				if (index == count) {
					break;
				}
			}
			super.add(new SeparatorLabel(getSeparator()), constraint,
					index == -1 ? -1 : adaptedIndex);
			super.add(figure, constraint, index == -1 ? -1 : adaptedIndex + 1);
		} else {
			super.add(figure, constraint, index);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(IFigure figure) {
		// If the figure is not a child, indexOf gives -1, so preIndex is -2 and no neighbour is
		// looked at.
		int preIndex = getChildren().indexOf(figure) - 1;
		Object pre = null;
		if (preIndex >= 0 && preIndex < getChildren().size()) {
			pre = getChildren().get(preIndex);
		}
		super.remove(figure);
		if (pre instanceof SeparatorLabel) {
			super.remove((IFigure) pre);
		}
		// When the first child was removed, the separator that followed it is now at the front.
		// These checks drop any separator left at either end.
		List children = getChildren();
		if (!children.isEmpty()) {
			Object first = children.get(0);
			Object last = children.get(children.size() - 1);
			if (first instanceof SeparatorLabel) {
				super.remove((IFigure) first);
			}
			if (last instanceof SeparatorLabel && last != first) {
				super.remove((IFigure) last);
			}
		}
	}

	/**
	 * Returns the separator that is used in-between children.
	 * 
	 * @return A separator.
	 */
	private String getSeparator() {
		return separator != null ? separator : COMMA_SEPARATOR;
	}
}
