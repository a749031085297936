/*
 * Holds the preference keys shared by the initializer, the preference pages and their field
 * editors, together with the stored values for radio choices and a few icon file names. Every key
 * starts with the same prefix as the node the initializer writes. Choice values come in sets:
 * three for stereotype visualization, three for display values and two for the icon scheme. A
 * radio editor matches the stored string against these exactly, so changing a value string leaves
 * previously stored settings matching no button.
 */
package com.velmetia.diagrams.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
	
	/**
	 * The preference key for showing context-sensitive help messages.
	 */
	public static final String showContextHelpKey = "com.velmetia.diagrams.editor.showContextSensitiveHelpMessages"; //$NON-NLS-1$
	
	/**
	 * The preference key for the discarded infos.
	 */
	public static final String discardedInfosKey = "com.velmetia.diagrams.editor.discardedInfos"; //$NON-NLS-1$
	
	/**
	 * Deprecated; stereotype display is chosen through stereotypeVisualizationKey below.
	 */
	@Deprecated
	public static final String hideStereotypesKey = "com.velmetia.diagrams.editor.hideStereotypes"; //$NON-NLS-1$
	
	/**
	 * Stores one of the three values that follow; selecting the Abbreviate one enables the limit
	 * under stereotypeCharCountKey on the page.
	 */
	public static final String stereotypeVisualizationKey = "com.velmetia.diagrams.editor.StereotypeVisualizationPref"; //$NON-NLS-1$
	public static final String stereotypeHideValue = "com.velmetia.diagrams.editor.StereotypeVisualizationPrefHide"; //$NON-NLS-1$
	public static final String stereotypeEllipsisValue = "com.velmetia.diagrams.editor.StereotypeVisualizationPrefEllipsis"; //$NON-NLS-1$
	public static final String stereotypeAbbreviateValue = "com.velmetia.diagrams.editor.StereotypeVisualizationPrefAbbreviate"; //$NON-NLS-1$
	/**
	 * Integer limit, read and written by the nested editor within 0 to 1000, with a default of 25.
	 */
	public static final String stereotypeCharCountKey = "com.velmetia.diagrams.editor.DisplayNCharsForStereotypesOnPropertiesAndOperations"; //$NON-NLS-1$
	
	/**
	 * Follows the same pattern as the stereotype group: three choice values plus the limit key
	 * defaultValueCharCountKey.
	 */
	public static final String displayValuesKey = "com.velmetia.diagrams.editor.DisplayValuesPref"; //$NON-NLS-1$
	public static final String displayValuesHideValue = "com.velmetia.diagrams.editor.DisplayValuesPrefHide"; //$NON-NLS-1$
	public static final String displayValuesEllipsisValue = "com.velmetia.diagrams.editor.DisplayValuesPrefEllipsis"; //$NON-NLS-1$
	public static final String displayValuesAbbreviateValue = "com.velmetia.diagrams.editor.DisplayValuesPrefAbbreviate"; //$NON-NLS-1$
	public static final String defaultValueCharCountKey = "com.velmetia.diagrams.editor.DisplayNCharsForDefaultValues"; //$NON-NLS-1$
	
	public static final String collapseCompartmentsKey = "com.velmetia.diagrams.editor.collapseCompartments"; //$NON-NLS-1$
	
	public static final String showCommentIconsKey = "com.velmetia.diagrams.editor.showCommentIcons"; //$NON-NLS-1$
	
	public static final String antialiasKey = "com.velmetia.diagrams.editor.antialias"; //$NON-NLS-1$
	
	public static final String linkTreeWithDiagramKey = "com.velmetia.diagrams.editor.LinkTreeWithDiagram"; //$NON-NLS-1$

	/**
	 * Stores noIconsValue or umlLabIconsValue; the default is umlLabIconsValue.
	 */
	public static final String iconSchemeKey = "com.velmetia.diagrams.editor.IconScheme"; //$NON-NLS-1$
	public static final String noIconsValue = "com.velmetia.diagrams.editor.NoIcons"; //$NON-NLS-1$
	public static final String umlLabIconsValue = "com.velmetia.diagrams.editor.UMLLabIcons"; //$NON-NLS-1$
	
	/**
	 * Color keys, each holding a "red,green,blue" string; all nine appear on the colors page.
	 */
	public static final String elementBackgroundFromColorKey = "com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor"; //$NON-NLS-1$
	public static final String elementBackgroundToColorKey = "com.velmetia.diagrams.editor.DefaultElementBackgroundToColor"; //$NON-NLS-1$
	public static final String borderColorKey = "com.velmetia.diagrams.editor.DefaultBorderColor"; //$NON-NLS-1$
	public static final String foregroundColorKey = "com.velmetia.diagrams.editor.DefaultForegroundColor"; //$NON-NLS-1$
	public static final String connectionLineColorKey = "com.velmetia.diagrams.editor.DefaultConnectionLineColor"; //$NON-NLS-1$
	public static final String diagramBackgroundColorKey = "com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"; //$NON-NLS-1$
	public static final String diagramBackgroundEndColorKey = "com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"; //$NON-NLS-1$
	public static final String innerSelectionColorKey = "com.velmetia.diagrams.editor.DefaultInnerSelectionColor"; //$NON-NLS-1$
	public static final String outerSelectionColorKey = "com.velmetia.diagrams.editor.DefaultOuterSelectionColor"; //$NON-NLS-1$
	
	/**
	 * Holds a serialized FontData string.
	 */
	public static final String standardFontKey = "com.velmetia.diagrams.editor.StandardFont"; //$NON-NLS-1$
	
	/**
	 * Boolean keys; the initializer defaults tentaclePreferenceKey to false and the modifier and
	 * explorative keys to true.
	 */
	public static final String tentaclePreferenceKey = "com.velmetia.diagrams.editor.TentaclePreference"; //$NON-NLS-1$
	public static final String tentacleModifierPreferenceKey = "com.velmetia.diagrams.editor.TentacleModifierPreference"; //$NON-NLS-1$
	
	public static final String explorativeBrowsingTentaclesKey = "com.velmetia.diagrams.editor.ExplorativeBrowsingTentaclesPreference"; //$NON-NLS-1$
	public static final String explorativeBrowsingModifierKey = "com.velmetia.diagrams.editor.ExplorativeBrowsingModifierPreference"; //$NON-NLS-1$
	
	// Default Tool Icons
	public static final String unknownIconFileName = "unknownIcon16x16.png"; //$NON-NLS-1$
	/**
	 * These are plain file names, not preference keys.
	 */
	public static final String universalToolPaletteIconFileName = "universaltoolPaletteIcon.gif"; //$NON-NLS-1$
	public static final String inkToolPaletteIconFileName = "inktoolPaletteIcon.gif"; //$NON-NLS-1$
	public static final String rectangleIconFileName = "rectangle16x16.gif"; //$NON-NLS-1$
	
}
