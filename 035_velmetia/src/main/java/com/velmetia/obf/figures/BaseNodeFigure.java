package com.velmetia.obf.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Node figure of the class diagram's classifiers: a box with an external name label whose
 * body is the content pane that the subclass builds from the attributes, operations and
 * properties compartments.
 */
public abstract class BaseNodeFigure extends StereotypedNodeFigure {

	// Created on first access, since the superclass constructor builds the content pane.
	private IFigure attributesCompartment;
	private IFigure operationsCompartment;
	private IFigure propertiesFigure;
	private IFigure titleFigure;

	public BaseNodeFigure(GraphicalEditPart owner) {
		super(owner);
		getNameLabel().setIcon(getIcon());
	}

	/**
	 * Creates the content pane holding the node's compartments.
	 * 
	 * @return The content pane.
	 */
	protected abstract ContentFigureProvider createContentPane();

	/**
	 * @return The icon shown beside the node's name, or null for none.
	 */
	protected abstract Image getIcon();

	@Override
	protected StyledFigure createContentBody() {
		return createContentPane();
	}

	/**
	 * Adds the style flags (SWT font style bits) of the node's name to the given flags.
	 * 
	 * @param flags The flags so far.
	 * @return The flags with the name's style bits.
	 */
	protected int addFlags(int flags) {
		return super.addItalicStyle(flags);
	}

	@Override
	protected int addItalicStyle(int style) {
		return addFlags(style);
	}

	/**
	 * @return The compartment showing the node's name.
	 */
	public IFigure getNameCompartment() {
		return getNameLabel();
	}

	public IFigure getAttributesCompartment() {
		if (attributesCompartment == null) {
			attributesCompartment = createCompartment();
		}
		return attributesCompartment;
	}

	public IFigure getOperationsCompartment() {
		if (operationsCompartment == null) {
			operationsCompartment = createCompartment();
		}
		return operationsCompartment;
	}

	public IFigure getPropertiesFigure() {
		if (propertiesFigure == null) {
			propertiesFigure = createCompartment();
		}
		return propertiesFigure;
	}

	/**
	 * @return The header's title row, which holds the header children (stereotype applications).
	 */
	public IFigure getTitleFigure() {
		if (titleFigure == null) {
			titleFigure = createCompartment();
		}
		return titleFigure;
	}

	public IFigure getHeaderPane() {
		return getTitleFigure();
	}

	/**
	 * @return The bottom pane of the node, its properties figure.
	 */
	public IFigure getFooterPane() {
		return getPropertiesFigure();
	}

	/**
	 * @return The content pane that holds the node's header.
	 */
	public ContentFigureProvider getHeader() {
		return (ContentFigureProvider) getContentBody();
	}

	private static IFigure createCompartment() {
		Figure compartment = new Figure();
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(true);
		compartment.setLayoutManager(layout);
		return compartment;
	}
}
