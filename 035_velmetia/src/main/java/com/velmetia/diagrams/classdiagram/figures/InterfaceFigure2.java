/*
 * Draws a UML interface node as a centred stack: a «interface» stereotype label above the name,
 * attributes and operations compartments that the base node figure supplies. A font change reaches
 * the stereotype label as a copy of the new font, and the icon comes from the plugin's image
 * registry.
 */
package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.obf.figures.ContentFigureProvider;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class InterfaceFigure2 extends BaseNodeFigure {
	
	private Label interfaceLabel;

	public InterfaceFigure2(GraphicalEditPart owner) {
		super(owner);
	}
	
	/**
	 * The compartments are centred and keep their preferred width, because the minor axis is not
	 * stretched.
	 */
	protected CompartmentFigure createContentPane() {
		CompartmentFigure contentPane = new CompartmentFigure();
		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		layout.setStretchMinorAxis(false);
		contentPane.setLayoutManager(layout);
		interfaceLabel = new Label("«interface»");
		contentPane.add(this.interfaceLabel);
		
		contentPane.add(getNameCompartment());
		contentPane.add(getAttributesCompartment());
		contentPane.add(getOperationsCompartment());
		return contentPane;
	}
	
	protected boolean isItalic() {
		return true;
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// interfaceLabel is only assigned in createContentPane, so the content pane must be built
		// before this is called.
		interfaceLabel.setFont(DiagramUtils.copyFont(font));
	}

	protected Image getIcon() {
		return DiagramPlugin.getInstance().getImageRegistry().get(getIconPath());
	}

	protected String getIconPath() {
		return IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.Interface");
	}
	
	@Override
	protected int addFlags(int style) {
		return super.addFlags(style) | 1;
	}

	/**
	 * Builds a new content pane on every call and replaces interfaceLabel each time.
	 */
	protected ContentFigureProvider getContents() {
		return createContentPane();
	}
}
