/*
 * Fill start color row of the appearance grid: a label, a swatch button that opens a color picker,
 * and a clear button. Picking a color sends property 17 with the new color through
 * applyToElements, and the clear button sends the same property with null. The swatch shows the
 * merged FILL_FROM_COLOR image from the values the host collected.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Provides editing and viewing capabilities for the 'from' fill color.
 */
public class FillColorControl extends AbstractAppearanceSection
{
   /**
    * The button used to trigger the color picker dialog. It is also used to indicate the color of the currently
    * selected items.
    */
   protected Button fillColorButton;

   /**
    * Constructor
    * 
    * @param host
    */
   public FillColorControl(AppearanceHost host)
   {
      super(host);
   }

   /**
    * @see com.velmetia.appearance.AppearanceControl#createControl(org.eclipse.swt.widgets.Composite,
    *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory, org.eclipse.swt.widgets.Shell)
    */
   @Override
   public void createControl(final Composite parent, TabbedPropertySheetWidgetFactory widgetFactory, final Shell shell)
   {
      // The label, the button and a clear button spanning 9 cells together fill the 11 columns of
      // the host grid.
      widgetFactory.createCLabel(parent, "Fill Start Color:").setLayoutData(new GridData(85, -1)); //$NON-NLS-1$
      fillColorButton = widgetFactory.createButton(parent, null, SWT.PUSH);
      fillColorButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            com.velmetia.diagrams.util.Color currentColor = null;

            // Finds the color to preset in the dialog. Elements without a style are skipped, a
            // null fill is replaced by the next non-null one, and the search stops at the first
            // color that differs from the one held. Example: fills null, red and blue give red.
            boolean isFirst = true;
            for (DiagramObject element : host.getSelectedElements())
            {
               VisualStyle style = element.getStyle();
               if (style == null)
                  continue;

               com.velmetia.diagrams.util.Color itemColor = style.getFillColor();
               if (isFirst)
               {
                  currentColor = itemColor;
                  isFirst = false;
               }
               else if (currentColor == null)
               {
                  if (itemColor != null)
                     currentColor = itemColor;
               }
               else if (!currentColor.equals(itemColor))
                  break;
            }

            ColorDialog colorDialog = new ColorDialog(shell);

            // Set the current/initial color.
            RGB currentRGB;
            // When no color is found, nothing is preset and the dialog opens with its own initial
            // color.
            if (currentColor != null)
            {
               currentRGB = new RGB(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue());
               colorDialog.setRGB(currentRGB);
            }
            colorDialog.setText(EditorMessages.AppearancePropertySection_25);

            // Open the color picker.
            RGB newRGB = colorDialog.open();
            // open returns null on cancel, and then nothing is applied.
            if (newRGB != null)
            {
               ImageColorRegistry registry = DiagramsEditorPlugin.getDefault().getColorRegistry();
               // The SWT color from the registry is turned into the diagram's RgbColor type before
               // it is applied.
               Color color = registry.toColor(newRGB);
               // The picked value is an Color, so applyToDiagramAttributes applies a copy to
               // each of the host's selected elements.
               applyToElements(EditorMessages.AppearancePropertySection_26, host.getSelectedElements(),
                     17, DiagramUtils.toRgbColor(color));
            }
         }
      });

      // Create the clear buttons.
      createClearButton(parent, 9, new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Null is not an Color, so reset falls through to one command per selected element
            // with a null value.
            applyToElements("Reset fill color", host.getSelectedElements(), 17, null); //$NON-NLS-1$
         }
      }, widgetFactory);
   }

   @Override
   public Collection<Widget> getWidgets()
   {
      // Empty, so AppearanceSection.resetWidgets unhooks nothing for this control.
      return Collections.emptyList();
   }

   /**
    * @see com.velmetia.appearance.AppearanceControl#refreshControls()
    */
   @Override
   public void refreshControls()
   {
   }

   @Override
   public void loadValues(AppearanceValues values)
   {
      // The button is enabled whether or not the elements agree. When they disagree, the image is
      // the default cross swatch, and it can be null if nothing was recorded.
      fillColorButton.setEnabled(true);
      fillColorButton.setImage(values.getValue(AppearanceProperty.FILL_FROM_COLOR, Image.class));
   }

   @Override
   public void refreshValues(AppearanceValues values)
   {
      // Same update as loadValues.
      fillColorButton.setEnabled(true);
      fillColorButton.setImage(values.getValue(AppearanceProperty.FILL_FROM_COLOR, Image.class));
   }

   /**
    * @see com.velmetia.appearance.AppearanceControl#setElements(java.util.List)
    */
   @Override
   public void setElements(List<DiagramObject> elements)
   {
   }
}
