/*
 * Builds an interface node's content as a compartment that stacks a fixed "«interface»" label
 * above the header, subheader and name compartment supplied by the node base class.
 * getContentFigure calls buildContent on every call, so each call makes a new compartment and
 * reassigns interfaceLabel. setFont then restyles only the label from the latest build.
 */
package com.velmetia.classdiagram.figure;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class InterfaceFigure extends com.velmetia.obf.figures.AbstractNodeFigure {

	private Label interfaceLabel;

	public InterfaceFigure(GraphicalEditPart imageEditPart) {
		super(imageEditPart);
	}

	protected com.velmetia.obf.figures.CompartmentFigure buildContent() {
		com.velmetia.obf.figures.CompartmentFigure result = new com.velmetia.obf.figures.CompartmentFigure();
		com.velmetia.diagram.locators.ShrinkingToolbarLayout layout = new com.velmetia.diagram.locators.ShrinkingToolbarLayout();
		layout.setMinorAlignment(0);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		// Minor-axis stretching is off, so children are not widened to the compartment's width.
		layout.setStretchMinorAxis(false);
		result.setLayoutManager(layout);

		interfaceLabel = new Label("«interface»"); //$NON-NLS-1$
		result.add(interfaceLabel);
		result.add(getHeaderFigure());
		result.add(getSubheaderFigure());
		result.add(getNameCompartment());

		return result;
	}

	protected boolean isSectionVisible() {
		return true;
	}

	public void setFont(Font f) {
		super.setFont(f);
		// The label is given a copy of the font rather than the font object itself.
		interfaceLabel.setFont(com.velmetia.diagram.ui.DiagramUtils.copyFont(f));
	}

	protected Image getIcon() {
		// The icon is looked up in the plugin's image registry under the key from getIconKey, so
		// overriding the key changes the icon.
		return com.velmetia.obf.core.DiagramPlugin.getDefault().getImageRegistry().get(getIconKey());
	}

	protected String getIconKey() {
		return com.velmetia.palette.ImageKeys.toImageKey("com.velmetia.diagrams.classdiagram.gef.Interface"); //$NON-NLS-1$
	}

	// adds flag 1 to the flags computed by the superclass
	protected int adjustFlags(int diff) {
		return super.adjustFlags(diff) | 1;
	}

	protected com.velmetia.obf.figures.ContentFigure getContentFigure() {
		return buildContent();
	}

}
