package com.velmetia.appearance;

/**
 * Enumeration of all appearance properties that this control manages.
 */
public enum AppearanceProperty
{
   /**
    * Each constant gets an enabled flag, a value and a default in AppearanceValues.
    */
   FONT, FONT_SIZE, STYLE_BOLD, STYLE_ITALIC, FILL_FROM_COLOR, FILL_TO_COLOR, FONT_COLOR, LINE_COLOR, LINE_WIDTH, LINE_STYLE, 
}
