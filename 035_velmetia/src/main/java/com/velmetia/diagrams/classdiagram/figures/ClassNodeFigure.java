package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.obf.figures.ContentFigureProvider;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Figure for class boxes.
 */
public class ClassNodeFigure extends BaseNodeFigure {

	public ClassNodeFigure(GraphicalEditPart owner) {
		super(owner);
	}

	/**
	 * Creates the content pane holding the operations, attributes and
	 * properties.
	 * 
	 * @return The content pane.
	 */
	protected ContentFigureProvider createContentPane() {
		CompartmentFigure fig = new CompartmentFigure();
		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		layout.setStretchMinorAxis(false);
		fig.setLayoutManager(layout);
		// Top to bottom: the operations figure, the name, then the properties.
		fig.add(getOperationsCompartment());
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
		// If no image is registered under the path, the registry returns null.
		return DiagramPlugin.getInstance().getImageRegistry()
				.get(getIconPath());
	}

	/**
	 * Returns a path to the icon of the type.
	 * 
	 * @return A path.
	 */
	protected String getIconPath() {
		return IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.Class");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int addFlags(int flags) {
		// Sets the lowest bit on top of the flags from the superclass. The flags set there are
		// kept.
		return super.addFlags(flags) | 1;
	}

}
