/*
 * Property page section that shows and edits the look of the selected diagram objects through a
 * list of AppearanceSection parts. All parts lay out their controls in one shared 11-column grid,
 * and a refresh pauses their selection listeners, rebuilds the values and resumes them. refreshUI
 * feeds each element's style value, with the figure's drawn value as fallback, into one
 * AppearanceValues; a key that agrees across elements keeps its value, and a mixed key falls back
 * to a default. When only the diagram is selected, the diagram's fill color is shown instead. The
 * class is also the AppearanceContext the parts use to read the selection and run commands.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Color;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.obf.figures.StyledFigure;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.diagram.ui.DiagramConstants;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagram.ui.ImageKey;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class AppearancePropertySection extends ElementPropertySection<DiagramObject> implements AppearanceContext {
	/**
	 * All sections share one grid with this many columns, so the spans of each section's controls
	 * must add up to fill its rows.
	 */
	public static final int NUMBER_OF_COLUMNS = 11;
	private Composite mainComposite;
	protected List<AppearanceSection> sections;
		
	public AppearancePropertySection() {
		// createSections runs during construction, so an override cannot rely on its own class's
		// field initializers having run.
		sections = createSections();
	}
		
	@Override
	public void createControls(final Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		mainComposite = getWidgetFactory().createComposite(parent);
		// One outer column holds the inner grid; the page's shell is passed on so parts can open
		// dialogs over it.
		mainComposite.setLayout(new GridLayout(1, false));
		
		Composite composite = getWidgetFactory().createComposite(mainComposite);
		composite.setLayout(new GridLayout(NUMBER_OF_COLUMNS, false));
		
		for (AppearanceSection section : sections) {
			section.createControls(composite, getWidgetFactory(), mainComposite.getShell());
		}		
	}
		
	@Override
	protected void onPause() {
		for (AppearanceSection section : sections) {
			// Only widgets a part reports are paused; FillColorSection reports none.
			for(Widget widget : section.getWidgets())
				super.pauseListeners(widget, SWT.Selection);
		}		
	}
		
	@Override
	protected void resumeListeners() {
		for (AppearanceSection section : sections) {
			// Parts refresh before the base class resumes listeners, so their updates happen while
			// listeners are still paused.
			section.onRefresh();
		}
		super.resumeListeners();
	}
		
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		
		loadElements(selection, DiagramObject.class, DiagramObject.class);		
	}
		
	@Override
	public void refresh() {
		// Pausing first means the widget changes refreshUI makes happen while the parts' selection
		// listeners are paused.
		onPause();
		refreshUI();
		resumeListeners();
	}

	protected void refreshUI() {
		ImageColorRegistry imageProvider = DiagramsEditorPlugin.getDefault().getColorRegistry();
		
		Display display = tabbedPage.getSite().getShell().getDisplay();
		Image cross = imageProvider.getCrossImage(new Dimension(25, 15), display);
		// A new AppearanceValues per refresh means merging starts from scratch each time.
		AppearanceValues values = new AppearanceValues(display, imageProvider);
		FontData fontData = null;
		IFigure fig = null;
		Map editPartRegistry = null;
		DiagramEditor editor = getDiagramEditor();
		// Without an editor the registry stays null, and every element is described by its style
		// and the default values alone.
		if (editor != null) {
			GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
			editPartRegistry = viewer.getEditPartRegistry();
		}
		
		for (DiagramObject element : elements) {
			// Figure values come from the element's edit part. Without a registry or an edit part,
			// fontData and fig are null.
			fontData = null;
			fig = null;
			if (editPartRegistry != null) {
				// The registry is keyed by model element; an element with no edit part in this
				// viewer gets no figure.
				GraphicalEditPart editPart = ((GraphicalEditPart) editPartRegistry.get(element));
				if (editPart != null) {
				   	fig = editPart.getFigure();
			    	if(fig instanceof OverlayFigure){
				    	// The overlay wraps the figure that draws the element, so fonts and colors
				    	// are read from its content figure.
				    	fig = ((OverlayFigure)fig).getContentFigure();
				    }
			    	fontData = fig.getFont().getFontData()[0];
				}
			}
			VisualStyle style = element.getStyle();
			// The style's value wins, and the drawn value is used where a style field is null; for
			// example a null font size with a 9-point figure font records 9.
			if (style != null) {
				values.putValue(AppearanceKey.FONT, style.getFontFace(), getFontName(fontData), String.class);
				values.putValue(AppearanceKey.FONT_SIZE, style.getFontSize(), getFontHeight(fontData), Integer.class);
				values.putValue(AppearanceKey.STYLE_BOLD, style.getBold(), isBold(fontData), Boolean.class);
				values.putValue(AppearanceKey.STYLE_ITALIC, style.getItalic(), isItalic(fontData), Boolean.class);
				values.putValue(AppearanceKey.LINE_WIDTH, style.getLineWidth(), getFigureLineWidth(fig), Double.class);
				values.putValue(AppearanceKey.FILL_FROM_COLOR, values.colorImage(style.getFillColor()), createFillFromColorImage(imageProvider, display, fig), Image.class);
				values.putValue(AppearanceKey.FILL_TO_COLOR, values.colorImage(style.getGradientToColor()), createFillToColorImage(imageProvider, display, fig), Image.class);
				values.putValue(AppearanceKey.FONT_COLOR, values.colorImage(style.getFontColor()), createFontColorImage(imageProvider, display, fig), Image.class);
				values.putValue(AppearanceKey.LINE_COLOR, values.colorImage(style.getLineColor()), createLineColorImage(imageProvider, display, fig), Image.class);
				values.putValue(AppearanceKey.LINE_STYLE, style.getLineStyle(), getLineStyleName(fig), String.class);
			} else {
				values.putValue(AppearanceKey.FONT, getFontName(fontData), null, String.class);
				values.putValue(AppearanceKey.FONT_SIZE, getFontHeight(fontData), null, Integer.class);
				values.putValue(AppearanceKey.STYLE_BOLD, isBold(fontData), null, Boolean.class);
				values.putValue(AppearanceKey.STYLE_ITALIC, isItalic(fontData), null, Boolean.class);
				values.putValue(AppearanceKey.LINE_WIDTH, getFigureLineWidth(fig), null, Double.class);
				values.putValue(AppearanceKey.FILL_FROM_COLOR, createFillFromColorImage(imageProvider, display, fig), null, Image.class);
				values.putValue(AppearanceKey.FILL_TO_COLOR, createFillToColorImage(imageProvider, display, fig), null, Image.class);
				values.putValue(AppearanceKey.FONT_COLOR, createFontColorImage(imageProvider, display, fig), null, Image.class);
				values.putValue(AppearanceKey.LINE_COLOR, createLineColorImage(imageProvider, display, fig), null, Image.class);
				values.putValue(AppearanceKey.LINE_STYLE, getLineStyleName(fig), null, String.class);				
			}
		}
		
		// Nothing but the diagram itself is selected: only its fill color applies
		if (elements.isEmpty() && getSelection() instanceof IStructuredSelection) {
			Object selectedElement = ((IStructuredSelection) getSelection()).getFirstElement();
			// Keys not put here, such as FONT and FILL_TO_COLOR, keep the null value
			// AppearanceValues starts with.
			if (selectedElement instanceof AbstractDiagramEditPart) {
				values.putValue(AppearanceKey.FONT_COLOR, cross, cross, Image.class);
				values.putValue(AppearanceKey.LINE_COLOR, cross, cross, Image.class);
				
				final DiagramGraph diagram = (DiagramGraph) ((AbstractDiagramEditPart)selectedElement).getModel();
				final VisualStyle style = diagram.getStyle();
				if (style != null && style.getFillColor() != null) {
					Color color = style.getFillColor();
					RGB rgb = new RGB(color.getRed(), color.getGreen(), color.getBlue());
					Image image = imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));
					values.putValue(AppearanceKey.FILL_FROM_COLOR, image, cross, Image.class);
				} else {
					values.putValue(AppearanceKey.FILL_FROM_COLOR, cross, cross, Image.class);					
				}
			}
		}
		
		
		// Parts receive the values only after every element and the diagram case have been merged.
		for (AppearanceSection section : sections) {
			section.updateControls(values);
		}
	}

	/**
	 * Uses the StyledFigure border color first, then a Connection's foreground color, else the
	 * cross; a StyledFigure without a border color falls through to the Connection check.
	 */
	private Image createLineColorImage(ImageColorRegistry imageProvider, Display display, IFigure fig) {
		Image lineColorImage = null; 
		if(fig instanceof StyledFigure && ((StyledFigure) fig).getBorderColor() != null) {
			RGB rgb = ((StyledFigure) fig).getBorderColor().getRGB();
			lineColorImage = imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));
		} else if(fig instanceof Connection){
			RGB rgb = fig.getForegroundColor().getRGB();
			lineColorImage = imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));			
		} else {
			lineColorImage = imageProvider.getCrossImage(new Dimension(25, 15), display);
		}
		return lineColorImage;
	}
	
	/**
	 * Any figure's foreground color counts as the font color; only a missing figure yields the
	 * cross.
	 */
	private Image createFontColorImage(ImageColorRegistry imageProvider, Display display, IFigure fig){
		Image fontColorImage = null;
		if(fig != null){
			RGB rgb = fig.getForegroundColor().getRGB();
			fontColorImage = imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));
		} else {
			fontColorImage = imageProvider.getCrossImage(new Dimension(25, 15), display);
		}
		return fontColorImage;
	}
	
	/**
	 * Only a StyledFigure gets a swatch: its gradient start color, or when that is null the color
	 * parsed from the editor preference for the default element background start color. Any other
	 * figure, or none, keeps the cross.
	 */
	private Image createFillFromColorImage(ImageColorRegistry imageProvider, Display display, IFigure fig) {
		Image fillFromColorImage = imageProvider.getCrossImage(new Dimension(25, 15), display);
		if(fig != null && fig instanceof StyledFigure) {
			RGB rgb;
			if (((StyledFigure) fig).getGradientFromColor() != null) {
				rgb = ((StyledFigure) fig).getGradientFromColor().getRGB();
			} else {
				rgb = imageProvider.parseColor(DiagramsEditorPlugin.getDefault().getPreferenceStore().getString("com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor")).getRGB();
			}
			fillFromColorImage = imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));
		}
		return fillFromColorImage;
	}
	
	/**
	 * Unlike the start color there is no preference fallback, so a figure without a gradient end
	 * color shows the cross.
	 */
	private Image createFillToColorImage(ImageColorRegistry imageProvider, Display display, IFigure fig){
		Image fillToColorImage = imageProvider.getCrossImage(new Dimension(25, 15), display);
		if(fig != null){
			if(fig instanceof StyledFigure && ((StyledFigure) fig).getGradientToColor() != null){
				RGB rgb = ((StyledFigure) fig).getGradientToColor().getRGB();
				fillToColorImage = imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));
			} else {
				fillToColorImage = imageProvider.getCrossImage(new Dimension(25, 15), display);	
			}
		}
		return fillToColorImage;
	}
	
	/**
	 * Widened to double to match the Double type LINE_WIDTH is merged with; non-styled or missing
	 * figures use the default thickness.
	 */
	private Double getFigureLineWidth(IFigure fig) {
		int value;
		if (fig instanceof StyledFigure) {
			value = ((StyledFigure) fig).getLineWidth();
		} else {
			value = DiagramConstants.DEFAULT_LINE_THICKNESS;
		}
		return (double) value;
	}
	
	private String getLineStyleName(IFigure fig) {
		// Used when the figure is not a StyledFigure, including a null figure.
		String value = "lineSolid";
		if (fig instanceof StyledFigure) {
			value = DiagramUtils.lineStyleName(((StyledFigure) fig).getLineStyle());
		}
		return value;
	}
	
	private boolean isItalic(FontData fontData) {
	    boolean value = DiagramConstants.DEFAULT_ITALIC;
	    if (fontData != null) {
	    	 // Tests only the ITALIC bit of the style mask, so a bold italic font counts as italic
	    	 // too.
	    	 value = ((fontData.getStyle() & SWT.ITALIC) != 0);
	    }
	    return value;
	}

	private boolean isBold(FontData fontData) {
	    boolean value = DiagramConstants.DEFAULT_BOLD;
	    if (fontData != null) {
	    	value = ((fontData.getStyle() & SWT.BOLD) != 0);
	    }
	    return value;
	}

	private int getFontHeight(FontData fontData) {
		// With no font data the default height is used, so elements without a figure still give a
		// number.
		return fontData != null ? fontData.getHeight() : DiagramConstants.DEFAULT_FONT_HEIGHT.intValue();
	}

	private String getFontName(FontData fontData) {
		// Every ';' is removed from the name; with no font data the name is the empty string.
		return fontData != null ? fontData.getName().replaceAll(";", "") : "";
	}
	
	/**
	 * List order is the order in which parts add controls to the shared grid, and so their order
	 * on screen.
	 */
	protected List<AppearanceSection> createSections() {
		List<AppearanceSection> sectionList = new ArrayList<AppearanceSection>();
		sectionList.add(new FontSection(this));
		sectionList.add(new FillColorSection(this));
		sectionList.add(new FillEndColorSection(this));
		sectionList.add(new LineSection(this));
		return sectionList;
	}

	@Override
	public List<DiagramObject> getSelectedElements() {
		// Returns the inherited list itself, not a copy.
		return elements;
	}

	@Override
	public IStatus executeCommands(String commandName, List<UmlCommandArguments> commands) {
		return super.executeCommands(commandName, commands);
	}

	@Override
	public IStatus executeCommand(String commandName, UmlCommandArguments command) {
		// A single command goes through the same batch path as a one-element list.
		return super.executeCommands(commandName, Collections.singletonList(command));
	}
}
