/*
 * Keys for each appearance value that AppearanceValues merges and sections read.
 */
package com.velmetia.appearance;

public enum AppearanceKey {
	FONT, FONT_SIZE, STYLE_BOLD, STYLE_ITALIC, 
	FILL_FROM_COLOR, FILL_TO_COLOR, FONT_COLOR, 
	LINE_COLOR, LINE_WIDTH, LINE_STYLE;
}
