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
 * Figure for interface boxes.
 */
public class InterfaceFigure extends BaseNodeFigure {

	/** The label containing the stereotype header. */
	private Label headerLabel;

	public InterfaceFigure(GraphicalEditPart owner) {
		super(owner);
	}

	/**
	 * Creates the header compartment with the header label, the name,
	 * the operations and the properties.
	 * 
	 * @return The compartment created.
	 */
	protected CompartmentFigure createHeaderPane() {
		CompartmentFigure fig = new CompartmentFigure();
		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		layout.setStretchMinorAxis(false);
		fig.setLayoutManager(layout);
		// The header text is fixed when the pane is created, and this class never changes it.
		headerLabel = new Label("«interface»");
		fig.add(headerLabel);
		fig.add(getNameCompartment());
		// Then the operations figure and the properties.
		fig.add(getOperationsCompartment());
		fig.add(getPropertiesFigure());
		return fig;
	}

	/**
	 * Gets the icon from the registry.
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
		return IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.Interface");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In addition the header label is set to italic.
	 * </p>
	 */
	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// headerLabel must already exist, because createHeaderPane assigns it.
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
	 * Creates the content pane, which is the header pane.
	 * 
	 * @return The content pane.
	 */
	protected ContentFigureProvider createContentPane() {
		return createHeaderPane();
	}
}
