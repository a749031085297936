/*
 * Builds a UML package node from a one-column grid: a small fixed-size tab figure above a body
 * compartment that fills the rest. The body holds a main figure with the bold name compartment
 * and, when switched on, a decoration figure in a second column. A PackageBorder draws the outline
 * from the tab and body bounds, and getLines returns the same outline as absolute segments.
 * Gradient settings go to the body, and the start colour also fills the tab. Line colour, width
 * and style are read from and written to the border when it is a LineBorder.
 */
package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagram.ui.DiagramConstants;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.diagrams.figures.DecorationFigure;
import com.velmetia.diagrams.figures.NameCompartment;
import com.velmetia.diagrams.figures.NameCompartmentFigure;
import com.velmetia.diagrams.geometry.Line;
import com.velmetia.diagrams.geometry.LineGroup;
import com.velmetia.diagrams.geometry.LineSegment;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class PackageFigure
	extends CompartmentFigure
	implements LineGroup {
	
	private DecorationFigure decorationFigure;
	private final GraphicalEditPart owner;
	private CompartmentFigure bodyCompartment;
	private Figure tabFigure;
	private Figure mainFigure;
	
	private Label nameLabel;
	private NameCompartment nameCompartment;

    @Override
	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		// getNameLabel creates the label on demand, because the constructor sets colours before
		// the name compartment is built.
		getNameLabel().setForegroundColor(fg);
	}
	
	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// The name label gets a bold variant of the new font.
		this.nameLabel.setFont(DiagramUtils.withFontStyle(f, new int[] { SWT.BOLD } ));
	}
	
	public Label getNameLabel() {
		if (this.nameLabel == null) {
			this.nameLabel = new Label();
			this.nameLabel.setMinimumSize(new Dimension(100, 50));
		}
		return this.nameLabel;
	}
	
	public CompartmentFigure getBodyCompartment() {
		return bodyCompartment;
	}

	public NameCompartment getNameCompartment() {
		if (nameCompartment == null) {
			nameCompartment = new NameCompartmentFigure(getNameLabel());
		}
		return nameCompartment;
	}

	public void setLineStyle(int lineStyle) {
		// Restyles both the outer border and the main figure's border, each only when it is a
		// LineBorder.
		if (getBorder() instanceof LineBorder) {
			((LineBorder) getBorder()).setStyle(lineStyle);
		}
		if (mainFigure.getBorder() instanceof LineBorder) {
			((LineBorder) mainFigure.getBorder()).setStyle(lineStyle);
		}
	}

	public PackageFigure(GraphicalEditPart owner) {
		this.owner = owner;
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		// A spacing of -1 makes the body row overlap the tab row by one pixel.
		layout.verticalSpacing = -1;
		setLayoutManager(layout);
		// The outer figure paints no background. The tab and body are opaque on their own, so the
		// space beside the tab stays see-through.
		setOpaque(false);

		ColorRegistry registry = DiagramPlugin.getInstance().getRegistry();
		setForegroundColor(registry.get("colorPackageForeground")); //$NON-NLS-1$
		setBackgroundColor(registry.get("colorPackageBackground")); //$NON-NLS-1$

		this.tabFigure = new Figure();
		tabFigure.setOpaque(true);
		// The preference holds a colour id, which the editor plugin's colour registry maps to a
		// colour.
		String colorId = DiagramsEditorPlugin.getDefault().getPreferenceStore().getString("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor");
		Color paletteColor = DiagramsEditorPlugin.getDefault().getColorRegistry().get(colorId);
		// The tab starts in the diagram background colour until setGradientFromColor replaces it.
		tabFigure.setBackgroundColor(paletteColor);
		GridData gridData1 = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// A fixed 30 by 15 hint with no grabbing keeps the tab at its size while the body takes
		// any extra space.
		gridData1.widthHint = 30;
		gridData1.heightHint = 15;
		this.add(tabFigure, gridData1);

		GridLayout mainLayout = new GridLayout();
		mainLayout.marginWidth = 10;
		mainLayout.marginHeight = 10;
		mainLayout.horizontalSpacing = 0;
		mainLayout.verticalSpacing = 0;
		
		bodyCompartment = new CompartmentFigure();
		bodyCompartment.setOpaque(true);
		// Two columns: the main figure goes in the first, and the decoration figure in the second
		// when it is visible.
		GridLayout bodyLayout = new GridLayout(2, false);
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		bodyCompartment.setLayoutManager(bodyLayout);
		// Insets are 5 at the top and 5 at the right, with the other sides flush.
		bodyCompartment.setBorder(new MarginBorder(5, 0, 0, 5));
		
		mainFigure = new Figure();
		mainFigure.setLayoutManager(mainLayout);
		mainFigure.add(getNameCompartment(), new GridData(SWT.FILL, SWT.CENTER, true, true));
		
		
		bodyCompartment.add(mainFigure, new GridData(SWT.FILL, SWT.FILL, true, true));

		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.add(bodyCompartment, gridData2);
		
		// The line accessors below work on this border, since PackageBorder is a LineBorder.
		setBorder(new PackageBorder(DiagramConstants.DEFAULT_LINE_WIDTH));
	}

	public IFigure getTabFigure() {
		return tabFigure;
	}
	
	public IFigure getMainFigure() {
		return mainFigure;
	}

	public List<? extends Line> getLines() {
		// The bounds are copied before translateToAbsolute, so the figures' own bounds are not
		// changed.
		Rectangle tabBounds = tabFigure.getBounds().getCopy();
		translateToAbsolute(tabBounds);
		Rectangle bounds = bodyCompartment.getBounds().getCopy();
		translateToAbsolute(bounds);
		// Six segments run clockwise as a closed loop from the tab's top-left corner, and the last
		// one ends where the first starts.
		List<Line> segments = new ArrayList<Line>();
		
		// tab top left -> tab top right
		segments.add(new LineSegment(new PrecisionPoint(tabBounds.getLocation()), new PrecisionPoint(tabBounds.getTopRight())));
		// tab top right -> tab right bottom
		segments.add(new LineSegment(new PrecisionPoint(tabBounds.getTopRight()), new PrecisionPoint(tabBounds.getRight().x, bounds.getTop().y)));
		// tab right bottom -> right top
		segments.add(new LineSegment(new PrecisionPoint(tabBounds.getRight().x, bounds.getTop().y), new PrecisionPoint(bounds.getTopRight())));
		// right top -> right bottom
		segments.add(new LineSegment(new PrecisionPoint(bounds.getTopRight()), new PrecisionPoint(bounds.getBottomRight())));
		// right bottom -> bottom left
		segments.add(new LineSegment(new PrecisionPoint(bounds.getBottomRight()), new PrecisionPoint(bounds.getBottomLeft())));
		// bottom left -> left top
		segments.add(new LineSegment(new PrecisionPoint(bounds.getBottomLeft()), new PrecisionPoint(tabBounds.getLocation())));
		return segments;
	}

	public Rectangle getBodyBounds() {
		return bodyCompartment.getBounds().getCopy();
	}
	
	@Override
	public void setGradientFromColor(Color c) {
		// The tab gets the start colour as a flat fill; only the body draws the gradient.
		this.tabFigure.setBackgroundColor(c);
		this.bodyCompartment.setGradientFromColor(c);
		
	}

	@Override
	public void setGradientVertical(boolean isVertical) {
		bodyCompartment.setGradientVertical(isVertical);
	}

	@Override
	public Color getGradientFromColor() {
		return bodyCompartment.getGradientFromColor();
	}

	@Override
	public void setGradientToColor(Color c) {
		bodyCompartment.setGradientToColor(c);
	}
	
	public Color getLineColor() {
		// Fallbacks when the border is not a LineBorder: a null colour here, the default width and
		// style 0 below.
		if (getBorder() instanceof LineBorder) {
			return ((LineBorder) getBorder()).getColor();
		} else {
			return null;
		}
	}
	
	public int getLineWidth() {
		if (getBorder() instanceof LineBorder) {
			return ((LineBorder) getBorder()).getWidth();
		} else {
			return DiagramConstants.DEFAULT_LINE_WIDTH;
		}
	}

	public int getLineStyle() {
		if (getBorder() instanceof LineBorder) {
			return ((LineBorder) getBorder()).getStyle();
		} else {
			return 0;
		}
	}
	
	@Override
	public Color getGradientToColor() {
		return bodyCompartment.getGradientToColor();
	}

	@Override
	public boolean isGradientVertical() {
		return bodyCompartment.isGradientVertical();
	}
	
	public void setLineColor(Color c) {
		if (getBorder() instanceof LineBorder) {
			((LineBorder) getBorder()).setColor(c);
		}
	}

	public void setLineWidth(int w) {
		if (getBorder() instanceof LineBorder) {
			((LineBorder) getBorder()).setWidth(w);
		}
	}

	private DecorationFigure getDecorationFigure() {
		if (decorationFigure == null) {
			// Created on first use with the owning edit part, and kept for later show and hide
			// calls.
			decorationFigure = new DecorationFigure(owner);
		}
		return decorationFigure;
	}
	
	public void setDecorationVisible(boolean isVisible) {
		DecorationFigure decorationFigure = getDecorationFigure();
		if (isVisible) {
			// The contains checks make a repeated show or hide call do nothing.
			if (!bodyCompartment.getChildren().contains(decorationFigure)) {
				// Placed at the top right of the body's second column.
				bodyCompartment.add(decorationFigure, new GridData(SWT.END, SWT.BEGINNING, false, false));
			}
		} else {
			if (bodyCompartment.getChildren().contains(decorationFigure)) {
				bodyCompartment.remove(decorationFigure);
			}
		}
	}
	
	public void setToolTipText(String s) {
		// Each call sets a new label as the tooltip. It goes on the decoration figure, which is
		// created even while it is hidden.
		Label toolTip = new Label(s);
		toolTip.setBorder(new MarginBorder(new Insets(0, 5, 0, 5)));
		getDecorationFigure().setToolTip(toolTip);
	}
	
	public void setDecorationText(String text) {
		getDecorationFigure().getLabel().setText(text);
	}

	public void setPackageName(String name) {
		getNameLabel().setText(name);
		Dimension labelSize = getNameCompartment().getPreferredSize();
		// Example: a preferred width of 40 gets a width hint of 60, while 80 gets no hint. A new
		// GridData is made on each call, so an earlier hint does not linger.
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, true);
		// keep a minimum width for short package names
		if (labelSize.width < 60) {
			data.widthHint = 60;
		}
		mainFigure.setConstraint(getNameCompartment(), data);
	}
	
}
