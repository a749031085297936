/*
 * Merges each appearance property across many elements. Each property starts enabled with no
 * value. recordValue keeps the first value, and on the first value that disagrees it disables the
 * property and stores its default, after which further values are ignored. Readers then get either
 * the shared value or the default.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.editparts.ColorImageDescriptor;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagrams.editparts.DiagramDefaults;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Provides access to the collected appearance values.
 */
public class AppearanceValues
{
   private Map<AppearanceProperty, Boolean> enabledFlags;
   private Map<AppearanceProperty, Object> values;
   private Map<AppearanceProperty, Object> defaultValues;
   private ImageColorRegistry imageRegistry;
   private Display display;

   public AppearanceValues(Display display, ImageColorRegistry imageRegistry)
   {
      this.display = display;
      this.imageRegistry = imageRegistry;
      enabledFlags = new HashMap<AppearanceProperty, Boolean>();
      values = new HashMap<AppearanceProperty, Object>();
      defaultValues = new HashMap<AppearanceProperty, Object>();
      // One cross image serves as the default for all four color properties.
      Image img = imageRegistry.getCrossImage(new Dimension(25, 15), display);
      for (AppearanceProperty p : AppearanceProperty.values())
      {
         enabledFlags.put(p, true);
         values.put(p, null);
         switch (p)
         {
            case FONT:
            case FONT_SIZE:
               defaultValues.put(p, ""); //$NON-NLS-1$
               break;
            case STYLE_BOLD:
            case STYLE_ITALIC:
               defaultValues.put(p, false);
               break;
            case FILL_FROM_COLOR:
            case FILL_TO_COLOR:
            case FONT_COLOR:
            case LINE_COLOR:
               defaultValues.put(p, img);
               break;
            case LINE_WIDTH:
               defaultValues.put(p, (double) DiagramDefaults.defaultLineStyle);
               break;
            case LINE_STYLE:
               defaultValues.put(p, (String) null);
               break;
         }
      }
   }

   public <T> void recordValue(AppearanceProperty property, T value, T defaultValue, Class<T> clazz)
   {
      // A null value takes the fallback; if both are null, null is stored and the next recorded
      // value is treated as the first. Example: sizes 10, 10 and 12 keep 10, and then 12 disables
      // FONT_SIZE and stores its default.
      if (value == null)
      {
         value = defaultValue;
      }
      if (enabledFlags.get(property))
      {
         // Values are compared with equals, so two Image objects agree only when equals holds
         // between them.
         if (values.get(property) == null || values.get(property).equals(value))
         {
            values.put(property, value);
         }
         else
         {
            enabledFlags.put(property, false);
            values.put(property, defaultValues.get(property));
         }
      }
   }

   /**
    * Converts a {@link Color} into an SWT {@link Image}.
    * 
    * @param color
    */
   public Image colorToImage(Color color)
   {
      // A null color gives null, so recordValue falls back to the figure-derived swatch.
      if (color == null)
         return null;
      RGB rgb = new RGB(color.getRed(), color.getGreen(), color.getBlue());
      return imageRegistry.createImage(display, new ColorImageDescriptor(new Dimension(25, 15), rgb));
   }

   /**
    * Returns the stored value for the given property.
    * 
    * @param property
    */
   public <T> T getValue(AppearanceProperty property, Class<T> clazz)
   {
      // clazz only fixes T; the cast is unchecked, and a property that was never recorded returns
      // null.
      return (T)values.get(property);
   }

}
