package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.obf.figures.SuffixFigure;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.editparts.layout.OrientedStackLayout;

import java.util.Formatter;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Figure of a feature inside a class or enumeration figure.
 */
public class ClassFigure extends AbstractTypedFigure {

	/** The label for the separator (slash) for derived features. */
	private Label slashLabel;

	/** The label for the visibility of the feature. */
	private Label visibilityLabel;

	/** The label for the name of the feature. */
	private Label nameLabel;

	/** The label for the colon (between name and type). */
	private Label colonLabel;

	/** The label for the type of the feature. */
	private Label typeLabel;

	/** The label for the multiplicity of the feature. */
	private Label multiplicityLabel;

	/** The figure for the property strings (like derived, ordered, etc.). */
	private SuffixFigure propertiesBox;

	/** The border that decorates the figure if underlined. */
	private SeparatorBorder underlineBorder;

	/** The border that has no decoration (plain). */
	private MarginBorder plainBorder;

	/** Whether the figure, and therefore the feature is underlines. */
	private boolean underlined;

	/**
	 * Creates a new figure for class feature.
	 * 
	 * @param part
	 *            The edit part that controls the this figure.
	 */
	public ClassFigure(GraphicalEditPart part) {
		super(part);

		// The children are added in display order: visibility, slash, name, colon, type,
		// multiplicity, properties. Because the layout observes visibility, hidden labels take no
		// space.
		ShrinkingToolbarLayout layout = new OrientedStackLayout(true);
		layout.setObserveVisibility(true);
		layout.setSpacing(2);
		layout.setStretchMinorAxis(false);

		setLayoutManager(layout);
		add(getVisibilityLabel());
		add(getSlashLabel());
		add(getNameLabel());
		add(getColonLabel());
		add(getTypeLabel());
		add(getMultiplicityLabel());
		add(getPropertiesBox());
		// The plain border has the same insets as the underline border (one pixel at the bottom).
		// Switching underline on or off therefore never changes the figure's size.
		setBorder(getPlainBorder());
	}

	/**
	 * Returns the properties box that contains all section of property strings.
	 * 
	 * @return The properties box.
	 */
	public SuffixFigure getPropertiesBox() {
		if (propertiesBox == null) {
			propertiesBox = new SuffixFigure(false);
		}
		return propertiesBox;
	}

	/**
	 * Returns the label that shows the slash that is shown in front of the name
	 * for derived features.
	 * 
	 * @return The slash label.
	 */
	public Label getSlashLabel() {
		if (slashLabel == null) {
			slashLabel = new Label("/");
		}
		return slashLabel;
	}

	/**
	 * Returns the label that shows the visibility.
	 * 
	 * @return The visibility label.
	 */
	public Label getVisibilityLabel() {
		if (visibilityLabel == null) {
			visibilityLabel = new Label();
		}
		return visibilityLabel;
	}

	/**
	 * Returns the label that shows the name.
	 * 
	 * @return The name label.
	 */
	public Label getNameLabel() {
		if (nameLabel == null) {
			nameLabel = new Label();
		}
		return nameLabel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Label getTypeLabel() {
		if (typeLabel == null) {
			typeLabel = new Label() {
				@Override
				public void setText(String s) {
					// The colon shows only when the type text is not blank. The text must not be
					// null, because trim is called on it.
					super.setText(s);
					getColonLabel().setVisible(s.trim().length() > 0);
				}
			};
		}
		return typeLabel;
	}

	/**
	 * Decorate the figure underlined ({@link #setUnderlined(boolean)} and
	 * retrieve information if it is ({@link #isUnderlined()}.
	 * 
	 * @param underlined
	 *            true if figure is to be drawn underlined, false if not.
	 */
	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
		if (this.underlined) {
			setBorder(getUnderlineBorder());
		} else {
			setBorder(getPlainBorder());
		}
	}

	/**
	 * Returns the border that draws and underlined figure.
	 * 
	 * @return An border for underlining.
	 */
	private SeparatorBorder getUnderlineBorder() {
		if (underlineBorder == null) {
			underlineBorder = new SeparatorBorder(new Insets(0, 0, 1, 0),
					ColorConstants.black);
		}
		return underlineBorder;
	}

	/**
	 * Returns the border that does not draw anything.
	 * 
	 * @return An border for without decorations.
	 */
	private MarginBorder getPlainBorder() {
		if (plainBorder == null) {
			plainBorder = new MarginBorder(0, 0, 1, 0);
		}
		return plainBorder;
	}

	/**
	 * Returns whether the figure is underlined.
	 * 
	 * @return true if figure is underlined, false if not.
	 */
	public boolean isUnderlined() {
		return this.underlined;
	}

	/**
	 * Returns the label drawing the colon.
	 * 
	 * @return The colon label.
	 */
	private Label getColonLabel() {
		if (colonLabel == null) {
			colonLabel = new Label(":");
		}
		return colonLabel;
	}

	/**
	 * Returns the multiplicity label.
	 * 
	 * @return The multiplicity label.
	 */
	public Label getMultiplicityLabel() {
		if (multiplicityLabel == null) {
			multiplicityLabel = new Label();
		}
		return multiplicityLabel;
	}

	/**
	 * Clears the multiplicity. The multiplicity label is empty and the
	 * multiplicity is not displayed at all.
	 */
	public void clearMultiplicity() {
		getMultiplicityLabel().setText("");
	}

	/**
	 * Sets the multiplicity as the given bounds. If one of the values is not
	 * set an asterisk will be displayed.
	 * 
	 * @param lower
	 *            The lower bound.
	 * @param upper
	 *            The upper bound.
	 */
	public void setMultiplicity(int lower, int upper) {
		Formatter f = new Formatter();
		// A negative lower bound shows as 0, and an upper bound of zero or less shows as "*". For
		// example, (1, -1) gives "[1..*]" and (-1, 5) gives "[0..5]".
		f.format("[%1$s..%2$s]", lower >= 0 ? lower : "0",
				upper > 0 ? upper : "*");
		getMultiplicityLabel().setText(f.toString());
		// The Formatter is closed only after its text has been copied into the label.
		f.close();
	}

}
