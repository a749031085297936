/*
 * Property section that shows and edits the appearance of the selected diagram objects through a
 * list of child controls, and acts as their host. setInput gathers the selection. refresh unhooks
 * listeners, merges one set of values across the selection, lets each control load it, and then
 * updates control states. Each element's style gives the values, and the figure drawn in the
 * editor supplies fallbacks, so a property shows a value only when all elements agree. With no
 * elements selected but a diagram edit part selected, values come from the diagram's own style.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.util.Color;
import com.velmetia.comments.AbstractDiagramEditPart;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editparts.ColorImageDescriptor;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagrams.editparts.DiagramDefaults;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.figures.BorderedFigure;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.properties.ElementPropertySection;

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

public class AppearanceSection extends ElementPropertySection<DiagramObject> implements AppearanceHost
{
   /**
    * Indicates the number of columns used when laying out this property section.
    */
   public final static int GRID_COLUMNS = 11;

   /**
    * The main container.
    */
   private Composite container;

   /**
    * The child sections.
    */
   protected List<AppearanceControl> sections;

   /**
    * Constructor
    */
   public AppearanceSection()
   {
      // Built in the constructor, before any widget exists, so createControls, resetWidgets,
      // updateControlStates and collectValues all walk the same list in the same order; a subclass
      // may override createChildSections to change it.
      sections = createChildSections();
   }

   /**
    * @see org.eclipse.ui.views.properties.tabbed.ISection#createControls(org.eclipse.swt.widgets.Composite,
    *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
    */
@Override public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
   {
      super.createControls(parent, aTabbedPropertySheetPage);

      // The outer container has one column, and the inner composite holds all child controls in
      // one shared grid of GRID_COLUMNS cells. Each child must therefore fill its rows exactly, as
      // FillColorControl does with a label (1), a button (1) and a clear button spanning 9, giving
      // 11.
      container = getWidgetFactory().createComposite(parent);
      container.setLayout(new GridLayout(1, false));

      Composite composite = getWidgetFactory().createComposite(container);
      composite.setLayout(new GridLayout(GRID_COLUMNS, false));

      for (AppearanceControl section : sections)
         section.createControl(composite, getWidgetFactory(), container.getShell());
   }

@Override protected void resetWidgets()
   {
      // Only the widgets each control reports from getWidgets are unhooked, with 13 passed on to
      // the superclass as given; a control returning an empty collection has nothing unhooked
      // here.
      for (AppearanceControl section : sections)
         for (Widget widget : section.getWidgets())
            super.unhookListener(widget, 13);
   }

@Override protected void updateControlStates()
   {
      // Child controls refresh first, then the superclass updates its own states.
      for (AppearanceControl section : sections)
         section.refreshControls();
      
      super.updateControlStates();
   }

@Override public void setInput(IWorkbenchPart aPart, ISelection anInput)
   {
      super.setInput(aPart, anInput);
      // Gathers the DiagramObject items of the new selection into selectedElements, which
      // collectValues and the commands later read.
      collectSelection(anInput, DiagramObject.class, DiagramObject.class);
   }

   /**
    * Refreshes the property section.
    */
@Override public void refresh()
   {
      // Listeners are unhooked before new values are loaded into the widgets, and control states
      // are updated only once the values are in place.
      resetWidgets();
      collectValues();
      updateControlStates();
   }

   protected void collectValues()
   {
      AppearanceValues values;
      Map<?, ?> editPartRegistry;
      IFigure figure;
      FontData fontData;
      Image blankImage;
      VisualStyle style;
      ImageColorRegistry registry = DiagramsEditorPlugin.getDefault().getColorRegistry();
      // Every image and the registry are bound to this display, taken from the part's shell, so
      // workbenchPart must already be non-null when refresh runs.
      Display display = workbenchPart.getSite().getShell().getDisplay();
      
      // The cross image is the fallback swatch, used below for the diagram case.
      blankImage = registry.getCrossImage(new Dimension(25, 15), display);
      values = new AppearanceValues(display, registry);
      
      // Store the current visualization state of each
      // element to see if they are all identical.
      DiagramEditor editor = getDiagramEditor();
      // Stays null when there is no editor; then no figure or font is found and every helper falls
      // back to its defaults.
      editPartRegistry = null;
      if (editor != null)
      {
         editPartRegistry = ((GraphicalViewer) editor.getAdapter(GraphicalViewer.class)).getEditPartRegistry();
      }

      GraphicalEditPart editPart = null;
      figure = null;
      fontData = null;
      for (DiagramObject element : selectedElements)
      {
         // Reset for each element so that a figure or font from the previous element never carries
         // over to one that has no edit part.
         figure = null;
         fontData = null;
         // Get the element's figure.
         if (editPartRegistry != null)
         {
            editPart = (GraphicalEditPart) editPartRegistry.get(element);
            if (editPart != null)
            {
               figure = editPart.getFigure();
               // Overlay figures wrap the real one; unwrapping lets the BorderedFigure and
               // Connection checks below see it.
               if (figure instanceof OverlayFigure)
                  figure = ((OverlayFigure) figure).unwrap();
               // Only the first FontData entry is read.
               fontData = figure.getFont().getFontData()[0];
            }
         }

         // Extract the style.
         style = element.getStyle();
         // With a style, the model value is recorded and the figure-derived value is the fallback
         // used when that model value is null; for example, a null font size with a 10 point
         // figure font records 10.
         if (style != null)
         {
            values.recordValue(AppearanceProperty.FONT, style.getFontFace(), fontName(fontData), String.class);
            values.recordValue(AppearanceProperty.FONT_SIZE, style.getFontSize(), fontSize(fontData), Integer.class);
            values.recordValue(AppearanceProperty.STYLE_BOLD, style.isBold(), isBold(fontData), Boolean.class);
            values.recordValue(AppearanceProperty.STYLE_ITALIC, style.isItalic(), isItalic(fontData), Boolean.class);
            values.recordValue(AppearanceProperty.LINE_WIDTH, style.getLineWidth(), lineWidth(figure), Double.class);
            
            // Style colors become 25 by 15 swatch images so they can be compared with the figure
            // swatches and shown on buttons.
            values.recordValue(AppearanceProperty.FILL_FROM_COLOR, values.colorToImage(style.getFillColor()), fillFromColorImage(registry, display, figure), Image.class);
            values.recordValue(AppearanceProperty.FILL_TO_COLOR, values.colorToImage(style.getFillToColor()), fillToColorImage(registry, display, figure), Image.class);
            values.recordValue(AppearanceProperty.FONT_COLOR, values.colorToImage(style.getFontColor()), fontColorImage(registry, display, figure), Image.class);
            values.recordValue(AppearanceProperty.LINE_COLOR, values.colorToImage(style.getLineColor()), lineColorImage(registry, display, figure), Image.class);
            
            values.recordValue(AppearanceProperty.LINE_STYLE, style.getLineStyle(), lineStyleName(figure), String.class);
         }
         else
         {
            // Without a style, only the figure values are recorded, with null as the fallback.
            values.recordValue(AppearanceProperty.FONT, fontName(fontData), null, String.class);
            values.recordValue(AppearanceProperty.FONT_SIZE, fontSize(fontData), null, Integer.class);
            values.recordValue(AppearanceProperty.STYLE_BOLD, isBold(fontData), null, Boolean.class);
            values.recordValue(AppearanceProperty.STYLE_ITALIC, isItalic(fontData), null, Boolean.class);
            values.recordValue(AppearanceProperty.LINE_WIDTH, lineWidth(figure), null, Double.class);
            
            values.recordValue(AppearanceProperty.FILL_FROM_COLOR, fillFromColorImage(registry, display, figure), null, Image.class);
            values.recordValue(AppearanceProperty.FILL_TO_COLOR, fillToColorImage(registry, display, figure), null, Image.class);
            values.recordValue(AppearanceProperty.FONT_COLOR, fontColorImage(registry, display, figure), null, Image.class);
            values.recordValue(AppearanceProperty.LINE_COLOR, lineColorImage(registry, display, figure), null, Image.class);
            
            values.recordValue(AppearanceProperty.LINE_STYLE, lineStyleName(figure), null, String.class);
         }
      }

      // If no elements are selected, derive the values from the selected diagram edit part.
      if (selectedElements.isEmpty() && (getSelection() instanceof IStructuredSelection))
      {
         IStructuredSelection selection = (IStructuredSelection) getSelection();
         Object obj = selection.getFirstElement();
         if (obj instanceof AbstractDiagramEditPart)
         {

            // For a diagram, font and line colors show the cross image, as both value and
            // fallback.
            values.recordValue(AppearanceProperty.FONT_COLOR, blankImage, blankImage, Image.class);
            values.recordValue(AppearanceProperty.LINE_COLOR, blankImage, blankImage, Image.class);

            AbstractDiagramEditPart dEditPart = (AbstractDiagramEditPart) obj;
            style = ((DiagramGraph) dEditPart.getModel()).getStyle();
            if (style != null && style.getFillColor() != null)
            {
               Color rgb = style.getFillColor();
               // The fill comes from the diagram style when it is set, rebuilt as an SWT RGB for
               // the swatch; otherwise the cross image is used.
               RGB rgb2 = new RGB(rgb.getRed(), rgb.getGreen(), rgb.getBlue());

               Image img = registry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb2));
               values.recordValue(AppearanceProperty.FILL_FROM_COLOR, img, blankImage, Image.class);
            }
            else
            {
               values.recordValue(AppearanceProperty.FILL_FROM_COLOR, blankImage, blankImage, Image.class);
            }
            
         }
      }
      
      // Every control receives the same AppearanceValues; properties where the elements disagree
      // hold their default here.
      for (AppearanceControl section : sections)
         section.loadValues(values);         
   }

   private Image lineColorImage(ImageColorRegistry registry, Display display, IFigure figure)
   {
      // A bordered figure's border color comes first, then a connection's foreground color;
      // anything else, a null figure included, gets the cross image.
      Image img;
      if (figure instanceof BorderedFigure && ((BorderedFigure) figure).getBorderColor() != null)
      {
         RGB rgb2 = ((BorderedFigure) figure).getBorderColor().getRGB();

         img = registry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb2));
      }
      else if (figure instanceof Connection)
      {
         RGB rgb2 = figure.getForegroundColor().getRGB();

         img = registry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb2));
      }
      else
      {
         img = registry.getCrossImage(new Dimension(25, 15), display);
      }
      return img;
   }

   private Image fontColorImage(ImageColorRegistry registry, Display display, IFigure figure)
   {
      Image img;
      // Any figure's foreground color is used; only a missing figure gives the cross image.
      if (figure != null)
      {
         RGB rgb2 = figure.getForegroundColor().getRGB();

         img = registry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb2));
      }
      else {
         img = registry.getCrossImage(new Dimension(25, 15), display);
      }
      return img;
   }

   private Image fillFromColorImage(ImageColorRegistry registry, Display display, IFigure figure)
   {
      Image img = registry.getCrossImage(new Dimension(25, 15), display);
      // Only bordered figures have a fill start: their header color, or, when that is unset, the
      // color named by the DefaultElementBackgroundFromColor preference. All other figures keep
      // the cross image.
      if (figure != null && figure instanceof BorderedFigure)
      {
         RGB rgb2;
         if (((BorderedFigure) figure).getHeaderColor() != null)
         {
            rgb2 = ((BorderedFigure) figure).getHeaderColor().getRGB();
         }
         else
         {
            rgb2 = registry.getColor(
                  DiagramsEditorPlugin.getDefault().getPreferenceStore()
                        .getString("com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor")).getRGB(); //$NON-NLS-1$
         }

         img = registry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb2));
      }
      return img;
   }

   private Image fillToColorImage(ImageColorRegistry registry, Display display, IFigure figure)
   {
      Image img = registry.getCrossImage(new Dimension(25, 15), display);
      if (figure != null)
      {
         // A bordered figure's accent color gives the fill end; any other figure, or null, gives
         // the cross image.
         if (figure instanceof BorderedFigure && ((BorderedFigure) figure).getAccentColor() != null)
         {
            RGB rgb2 = ((BorderedFigure) figure).getAccentColor().getRGB();

            img = registry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb2));
         }
         else {
            img = registry.getCrossImage(new Dimension(25, 15), display);
         }
      } 
      return img;
   }

   private Double lineWidth(IFigure figure)
   {
      int result;
      // Bordered figures report their own width; all others, null included, use
      // DiagramDefaults.defaultLineStyle, widened to double to match the Double recorded for
      // LINE_WIDTH.
      if (figure instanceof BorderedFigure)
         result = ((BorderedFigure) figure).getLineWidth();
      else
         result = DiagramDefaults.defaultLineStyle;
      
      return (double) result;
   }

   private String lineStyleName(IFigure figure)
   {
      // Non-bordered figures and null are reported as solid; for bordered ones, DiagramUtils maps
      // the line style to a name.
      String result = "lineSolid"; //$NON-NLS-1$
      if (figure instanceof BorderedFigure)
      {
         result = DiagramUtils.toLineStyleName(((BorderedFigure) figure).getLineStyle());
      }
      return result;
   }

   private boolean isItalic(FontData fontData)
   {
      // Tests the SWT style bits, so a BOLD|ITALIC font reads true both here and in isBold;
      // without font data the DiagramDefaults flag is used.
      boolean result = DiagramDefaults.defaultItalic;
      if (fontData != null)
      {
         result = (fontData.getStyle() & SWT.ITALIC) != 0;
      }
      return result;
   }

   private boolean isBold(FontData fontData)
   {
      boolean result = DiagramDefaults.defaultBold;
      if (fontData != null)
      {
         result = (fontData.getStyle() & SWT.BOLD) != 0;
      }
      return result;
   }

   private int fontSize(FontData fontData)
   {
      // Height in points from the font data, else DiagramDefaults.defaultFontHeight.
      return fontData != null ? fontData.getHeight() : DiagramDefaults.defaultFontHeight;
   }

   private String fontName(FontData fontData)
   {
      // Semicolons are stripped from the face name; with no font data the name is empty, matching
      // the FONT default in AppearanceValues.
      return fontData != null ? fontData.getName().replaceAll(";", "") : ""; //$NON-NLS-1$//$NON-NLS-2$
   }

   protected List<AppearanceControl> createChildSections()
   {
      List<AppearanceControl> sections = new ArrayList<AppearanceControl>();

      // The order here is the row order in the grid.
      sections.add(new FontSection(this));
      sections.add(new FillColorControl(this));
      sections.add(new FillColorSection(this));
      sections.add(new LineStyleSection(this));

      return sections;
   }

   /**
    * @see com.velmetia.appearance.AppearanceHost#getSelectedElements()
    */
@Override public List<DiagramObject> getSelectedElements()
   {
      return selectedElements;
   }

   /**
    * @see com.velmetia.appearance.AppearanceHost#executeCommands(java.lang.String, java.util.List)
    */
@Override public IStatus executeCommands(String label, List<UmlCommand.Command2> commands)
   {
      return super.executeCommands(label, commands);
   }

   /**
    * @see com.velmetia.appearance.AppearanceHost#executeCommand(java.lang.String,
    *      com.velmetia.obf.operations.Commands.Command2)
    */
@Override public IStatus executeCommand(String label, UmlCommand.Command2 command)
   {
      // A single command is wrapped in a one-element list, so both host methods go through the
      // same superclass execution path.
      return super.executeCommands(label, Collections.singletonList(command));
   }
}
