/*
 * Draws a UML package as a two-row grid: a small tab cell (hints 30 by 15) above a content frame
 * that fills the rest, with the name label centred in a padded name area inside the frame.
 * PackageBorder reads the tab and frame bounds to paint the folder outline, and getOutlineSegments
 * reports the same shape in absolute coordinates. Fill and gradient calls go to the content frame,
 * and fill also goes to the tab. Line colour, width and style go to the figure's border only while
 * it is a LineBorder. An annotation figure is created lazily and is added to or removed from the
 * frame on demand.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.drawing.DrawingConstants;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.obf.figures.ContentPane;
import com.velmetia.obf.figures.StyledBorder;
import com.velmetia.obf.outline.LineSegment;
import com.velmetia.obf.outline.OutlineProvider;
import com.velmetia.obf.outline.OutlineSegment;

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

/**
 * Figure for package.
 *  
 */
public class PackageFigure extends CompartmentFigure implements com.velmetia.obf.figures.ColorableFigure,
		com.velmetia.obf.figures.BorderedFigure, OutlineProvider {
	private Label nameLabel;

	private ContentPane nameCompartment;

	private Figure tabFigure;

	private Figure nameArea;
	
	private com.velmetia.obf.figures.AnnotationFigure annotationFigure;
	
	/**
	 * Used only to construct the annotation figure lazily.
	 */
	private final GraphicalEditPart editPart;

	/**
	 * 
	 * @return UML name label
	 */
	public Label getNameLabel() {
		if (nameLabel == null) {
			nameLabel = new Label();
			// Sets a 100 by 50 minimum size on the name label for layouts that respect minimum
			// sizes.
			nameLabel.setMinimumSize(new Dimension(100, 50));
		}

		return nameLabel;
	}

	public void setFont(Font f) {
		super.setFont(f);
		// The name label gets the figure font with SWT.BOLD applied through DiagramUtils.
		nameLabel.setFont(com.velmetia.diagram.ui.DiagramUtils.withFontStyle(f, new int[] {SWT.BOLD}));
	}

	private com.velmetia.obf.figures.CompartmentFigure contentFrame;

	/**
	 * 
	 * @return area that includes all specific compartments
	 */
	public com.velmetia.obf.figures.CompartmentFigure getContentFrame() {
		return contentFrame;
	}
	
	/**
	 * @return the figure that represents name compartment
	 */
	public ContentPane getNameCompartment() {
		if (nameCompartment == null) {
			nameCompartment = new com.velmetia.obf.figures.LabelDecorator(getNameLabel());
		}
		
		return nameCompartment;
	}

	@Override
	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		getNameLabel().setForegroundColor(fg);
	}

	/**
	 * The outline's own PackageBorder takes the style, and the name area border too when it is a
	 * StyledBorder instance.
	 */
	public void setLineStyle(int style) {
		if (getBorder() instanceof LineBorder) {
			((LineBorder)getBorder()).setStyle(style);
		}
		if (nameArea.getBorder() instanceof StyledBorder) {
			((StyledBorder)nameArea.getBorder()).setLineStyle(style);
		}
	}

	public PackageFigure(GraphicalEditPart editPart) {
		this.editPart = editPart;
		
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		// A vertical spacing of -1 makes the tab row and the content frame row overlap by one
		// pixel.
		layout.verticalSpacing = -1;

		setLayoutManager(layout);
		
		setOpaque(false);
		
		ColorRegistry colorRegistry = com.velmetia.obf.core.DiagramPlugin.getDefault().getColorRegistry();
		
		setForegroundColor(
			colorRegistry.get("colorPackageForeground")); //$NON-NLS-1$
		setBackgroundColor(
			colorRegistry.get("colorPackageBackground")); //$NON-NLS-1$
		
		GridData gData;
		
		tabFigure = new Figure();
		tabFigure.setOpaque(true);
		// The tab starts out in the preferred diagram background colour rather than the package
		// colour, and keeps it until setFillColor gives it the fill colour.
		String colorPref = com.velmetia.diagrams.editor.DiagramsEditorPlugin.getPlugin().getPreferenceStore().getString(
			"com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"); //$NON-NLS-1$
		Color bgColor = com.velmetia.diagrams.editor.DiagramsEditorPlugin.getPlugin().getColorManager().getColor(colorPref);
		tabFigure.setBackgroundColor(bgColor);

		gData = new GridData(
				GridData.BEGINNING,
				GridData.BEGINNING,
				false, 
				false);
		gData.widthHint = 30;
		gData.heightHint = 15;
		add(tabFigure, gData);

		// This layout is for the name area, where 10-pixel margins on every side pad the name
		// inside the frame.
		GridLayout l = new GridLayout();
		l.marginWidth = 10;
		l.marginHeight = 10;
		l.horizontalSpacing = 0;
		l.verticalSpacing = 0;
		contentFrame = new com.velmetia.obf.figures.CompartmentFigure();
		contentFrame.setOpaque(true);
		// Two columns: the name area sits in the first, and the annotation figure goes in the
		// second when it is shown.
		GridLayout contentFrameLayout = new GridLayout(2, false);
		contentFrameLayout.marginHeight = 0;
		contentFrameLayout.marginWidth = 0;
		contentFrame.setLayoutManager(contentFrameLayout);
		// Adds 5 pixels at the top and 5 at the right of the frame.
		contentFrame.setBorder(new MarginBorder(5, 0, 0, 5));

		nameArea = new Figure();
		nameArea.setLayoutManager(l);
		gData = new GridData(
				GridData.FILL,
				SWT.CENTER,
				true, 
				true);		
		nameArea.add(getNameCompartment(), gData);
		
		gData = new GridData(
				GridData.FILL,
				GridData.FILL,
				true, 
				true);		
		contentFrame.add(nameArea, gData);

		gData = new GridData(
				GridData.FILL,
				GridData.FILL,
				true,
				true);
		add(contentFrame, gData);
		
		setBorder(new PackageBorder(DrawingConstants.DEFAULT_LINE_WIDTH.intValue()));
	}

	/**
	 * @return the tab in the top left corner of the package
	 */
	public IFigure getTabFigure() {
		return tabFigure;
	}

	public IFigure getNameArea() {
		return nameArea;
	}

	/**
	 * Returns the list of outline segments.
	 * 
	 * @return Returns absolute coordinates.
	 */
	public List<? extends OutlineSegment> getOutlineSegments() {
		// Copies are needed because translateToAbsolute changes the rectangle in place, and the
		// live bounds must stay untouched.
		Rectangle tabBounds = tabFigure.getBounds().getCopy();
		translateToAbsolute(tabBounds);

		Rectangle contentBounds = contentFrame.getBounds().getCopy();
		translateToAbsolute(contentBounds);

		// The segments run clockwise from the tab's top left: along the tab top, down the tab's
		// right side to the frame top, along the frame top to its right corner, down the frame's
		// right side, across the bottom, and back up the left edge.
		List result = new ArrayList();
		result.add(new LineSegment(
			new PrecisionPoint(tabBounds.getLocation()), 
			new PrecisionPoint(tabBounds.getTopRight())));
		result.add(new LineSegment(
			new PrecisionPoint(tabBounds.getTopRight()), 
			new PrecisionPoint(tabBounds.getRight().x, contentBounds.getTop().y)));
		result.add(new LineSegment(
			new PrecisionPoint(tabBounds.getRight().x, contentBounds.getTop().y), 
			new PrecisionPoint(contentBounds.getTopRight())));
		result.add(new LineSegment(
			new PrecisionPoint(contentBounds.getTopRight()), 
			new PrecisionPoint(contentBounds.getBottomRight())));
		result.add(new LineSegment(
			new PrecisionPoint(contentBounds.getBottomRight()), 
			new PrecisionPoint(contentBounds.getBottomLeft())));
		result.add(new LineSegment(
			new PrecisionPoint(contentBounds.getBottomLeft()), 
			new PrecisionPoint(tabBounds.getLocation())));
		return result;
	}

	/**
	 * @return Returns a copy of the content frame bounds
	 */
	public Rectangle getContentBounds() {
		return contentFrame.getBounds().getCopy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ColorableFigure#setFillColor(org.eclipse.swt.graphics.Color)
	 */
	public void setFillColor(Color bgColor) {
		tabFigure.setBackgroundColor(bgColor);
		contentFrame.setFillColor(bgColor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ColorableFigure#setGradientRendered(boolean)
	 */
	public void setGradientRendered(boolean rendered) {
		contentFrame.setGradientRendered(rendered);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ColorableFigure#getFillColor()
	 */
	public Color getFillColor() {
		return contentFrame.getFillColor();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ColorableFigure#setGradientColor(org.eclipse.swt.graphics.Color)
	 */
	public void setGradientColor(Color color) {
		contentFrame.setGradientColor(color);
	}

	public Color getLineColor() {
		if (getBorder() instanceof LineBorder) {
			return ((LineBorder)getBorder()).getColor();
		}
		return null;
	}
	
	public int getLineWidth() {
		if (getBorder() instanceof LineBorder) {
			return ((LineBorder)getBorder()).getWidth();
		}
		// This default matches the width the constructor gives its PackageBorder.
		return DrawingConstants.DEFAULT_LINE_WIDTH.intValue();
	}
	
	public int getLineStyle() {
		if (getBorder() instanceof LineBorder) {
			return ((LineBorder)getBorder()).getStyle();
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ColorableFigure#getGradientColor()
	 */
	public Color getGradientColor() {
		return contentFrame.getGradientColor();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ColorableFigure#isGradientRendered()
	 */
	public boolean isGradientRendered() {
		return contentFrame.isGradientRendered();
	}

	public void setLineColor(Color color) {
		if (getBorder() instanceof LineBorder) {
			((LineBorder)getBorder()).setColor(color);
		}
	}
	
	public void setLineWidth(int width) {
		if (getBorder() instanceof LineBorder) {
			((LineBorder)getBorder()).setWidth(width);
		}
	}
	
	private com.velmetia.obf.figures.AnnotationFigure getAnnotationFigure() {
		if (annotationFigure == null) {
			annotationFigure = new com.velmetia.obf.figures.AnnotationFigure(editPart);
		}
		return annotationFigure;
	}
	
	public void setAnnotationVisible(boolean isVisible) {
		com.velmetia.obf.figures.AnnotationFigure annotationFigure = getAnnotationFigure();
		if (isVisible) {
			// The membership checks mean repeated calls neither add the annotation twice nor try
			// to remove it when it is absent.
			if (!contentFrame.getChildren().contains(annotationFigure)) {
				GridData gData = new GridData(
					SWT.END,
					GridData.BEGINNING,
					false, 
					false);
				contentFrame.add(annotationFigure, gData);
			}
		} else {
			if (contentFrame.getChildren().contains(annotationFigure)) {
				contentFrame.remove(annotationFigure);
			}
		}
	}
	
	public void setAnnotationTooltip(String s) {
		// Each call builds a new tooltip label with 5-pixel left and right margins, replacing the
		// previous tooltip.
		Label tooltipContent = new Label(s);
		tooltipContent.setBorder(new MarginBorder(new Insets(0, 5, 0, 5)));
		getAnnotationFigure().setToolTip(tooltipContent);
	}

	public void setAnnotationText(String s) {
		getAnnotationFigure().getTextLabel().setText(s);
	}
	
	public void setNameText(String s) {
		getNameLabel().setText(s);
		// Preferred size is measured after the text is set; a name narrower than 60 pixels gets
		// widthHint 60, so a 40-pixel name is laid out 60 wide while a 90-pixel name gets no hint.
		Dimension textSize = getNameCompartment().getPreferredSize();
		GridData gd = new GridData(
			GridData.FILL,
			SWT.CENTER,
			true, 
			true);
		if (textSize.width < 60) {
			gd.widthHint = 60;
		}
		nameArea.setConstraint(getNameCompartment(), gd);
	}

}
