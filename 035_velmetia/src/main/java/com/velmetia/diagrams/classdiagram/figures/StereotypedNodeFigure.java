/*
 * A node figure whose content pane is a header that stacks, centered and 2 pixels apart, a
 * «stereotype» label, the title figure and the name compartment. Its icon is looked up in the
 * plugin's image registry by the stereotype icon path. The stereotype label gets its own copy of
 * any font set on the figure.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.obf.figures.ContentFigureProvider;
import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagram.ui.DiagramUtils;

public class StereotypedNodeFigure extends BaseNodeFigure {

	private Label stereotypeLabel;

	public StereotypedNodeFigure(GraphicalEditPart owner) {
		super(owner);
	}

	protected CompartmentFigure createHeaderFigure() {
		CompartmentFigure headerFigure = new CompartmentFigure();
		ShrinkingToolbarLayout headerLayout = new ShrinkingToolbarLayout();
		headerLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		headerLayout.setSpacing(2);
		// Hidden children take no space in the stack.
		headerLayout.setObserveVisibility(true);
		// Children keep their preferred width instead of filling the header, so the centering is
		// visible.
		headerLayout.setStretchMinorAxis(false);
		headerFigure.setLayoutManager(headerLayout);

		stereotypeLabel = new Label("«stereotype»");
		headerFigure.add(stereotypeLabel);
		headerFigure.add(getTitleFigure());

		headerFigure.add(getNameCompartment());
		return headerFigure;
	}

	/**
	 * Requires createHeaderFigure to have run first, since that is where stereotypeLabel is
	 * assigned.
	 */
	public void setFont(Font f) {
		super.setFont(f);
		stereotypeLabel.setFont(DiagramUtils.copyFont(f));
	}

	/**
	 * @return the <code>Image</code> for the icon.
	 */
	protected Image getIcon() {
		return DiagramPlugin.getInstance().getImageRegistry().get(getIconPath());
	}

	protected String getIconPath() {
		return IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.Stereotype");
	}

	/**
	 * Keeps the base class flags and sets the lowest bit; for example, 4 becomes 5 and 5 stays 5.
	 */
	protected int addFlags(int size) {
		size = super.addFlags(size);
		return size | 1;
	}

	/**
	 * Each call builds a new header and replaces stereotypeLabel.
	 */
	protected ContentFigureProvider createContentPane() {
		return createHeaderFigure();
	}

}
