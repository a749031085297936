package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.swt.SWT;
import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.obf.figures.ContentFigureProvider;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Figure for node types that result from a data type.
 */
public class DataTypeFigure extends BaseNodeFigure {

	/** The text shown in the header. */
	private String headerText;

	/** The label showing the header text. */
	private Label headerLabel;

	public DataTypeFigure(GraphicalEditPart owner, String headerText) {
		super(owner);
		// setHeaderText dereferences headerLabel, so createHeaderPane must already have run by
		// this point.
		setHeaderText(headerText);
	}

	/**
	 * Creates the header compartment with the header label, the name and
	 * the properties.
	 * 
	 * @return The created compartment figure.
	 */
	protected CompartmentFigure createHeaderPane() {
		CompartmentFigure fig = new CompartmentFigure();
		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		layout.setStretchMinorAxis(false);
		fig.setLayoutManager(layout);
		// The header text is wrapped in guillemets, so "primitive" is shown as "«primitive»".
		headerLabel = new Label("«" + getHeaderText() + "»");
		fig.add(headerLabel);
		// Data types show the name and the properties only. There is no operations figure.
		fig.add(getNameCompartment());
		fig.add(getPropertiesFigure());
		return fig;
	}

	/**
	 * Returns the icon of the type from the image registry.
	 * 
	 * @return The icon.
	 */
	protected Image getIcon() {
		return DiagramPlugin.getInstance().getImageRegistry()
				.get(getIconPath());
	}

	/**
	 * Returns a path to the icon of the type.
	 * 
	 * @return A path.
	 */
	protected String getIconPath() {
		return IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.DataType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// The header is shown in the italic form of whatever font is set on the figure.
		// headerLabel must exist before this is called.
		headerLabel.setFont(DiagramUtils.withFontStyle(f, SWT.ITALIC));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int addFlags(int flags) {
		return super.addFlags(flags) | 1;
	}

	/**
	 * Returns the text of the header of the figure.
	 * 
	 * @return The label text.
	 */
	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Sets the text of the header of the figure.
	 * 
	 * @param headerText
	 *            The label text.
	 */
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
		// This requires headerLabel to exist. It is created only in createHeaderPane.
		headerLabel.setText("«" + this.headerText + "»");
	}

	/**
	 * Creates the content pane, which is the header pane.
	 * 
	 * @return The content pane.
	 */
	protected ContentFigureProvider createContentPane() {
		return createHeaderPane();
	}

}
