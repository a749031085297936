/*
 * Holds the shared constants of the diagram UI: default sizes and flags, style and font keys, UML
 * visibility symbols, map keys, icon paths and color keys. Every field is implicitly public,
 * static and final, so any type can read them as DiagramConstants.NAME, and implementing types
 * inherit them unqualified. Most values are string keys looked up elsewhere, not the colors, fonts
 * or images themselves. A few numbers serve as fallbacks, such as DEFAULT_FONT_HEIGHT and
 * DEFAULT_BORDER_WIDTH in ElementFigureStyler.
 */
package com.velmetia.diagram.ui;

public interface DiagramConstants {

    // General
    public static final int DEFAULT_LINE_WIDTH = 1;
    // Connection
    public static final int DEFAULT_ARROW_SIZE = 10;
    
	/**
	 * Last fallback in ElementFigureStyler.applyBaseStyle. It is used only when the font height is
	 * zero or less and the preference font's height is negative, and the -1 then goes unchanged
	 * into the FontData built there.
	 */
	public static final Integer DEFAULT_FONT_HEIGHT = -1;
    /**
     * ElementFigureStyler.resolveLineWidth returns this when the style is null, has no width, or
     * has a negative width. For example, a width of -1 becomes 2, while 0 is kept.
     */
    public static final Integer DEFAULT_BORDER_WIDTH = 2;
    public static final Integer DEFAULT_LINE_THICKNESS = 1;
    public static final Boolean DEFAULT_BOLD = Boolean.FALSE;
    public static final Boolean DEFAULT_ITALIC = Boolean.FALSE;
    public static final int DEFAULT_MARGIN = 20;
    public static final int DEFAULT_WIDTH = 200;
    public static final int DEFAULT_MIN_WIDTH = 150;
    public static final String PROBLEM_MARKER_TYPE = "umllab.problem"; //$NON-NLS-1$
    public static final int DEFAULT_PRIORITY = 1;
    /**
     * Set once when the interface is initialized. createInfoLayer returns a string literal, and
     * literals are interned, so a later call yields the same object as this field and identity
     * comparisons against it still hold.
     */
    public static final Object INFO_LAYER = createInfoLayer();

    public static Object createInfoLayer() {
        return "Info Layer"; //$NON-NLS-1$
    }
    
    /**
     * These are names, not the int line style constants of draw2d Graphics, so a name must be
     * mapped to a number before a figure can use it.
     */
    public static final String LINE_SOLID = "lineSolid"; //$NON-NLS-1$
    public static final String LINE_DASH = "lineDash"; //$NON-NLS-1$
    public static final String LINE_DASH_DOT = "lineDashDot"; //$NON-NLS-1$
    public static final String LINE_DASH_DOT_DOT = "lineDashDotDot"; //$NON-NLS-1$
    
    /**
     * Font keys naming a face, weight and size; no fonts are created here.
     */
    public static final String FONT_ARIAL_6 = "fontArial6"; //$NON-NLS-1$
    public static final String FONT_ARIAL_8 = "fontArial8"; //$NON-NLS-1$

    public static final String FONT_ARIAL_BOLD_5 = "fontArialBold5"; //$NON-NLS-1$
    public static final String FONT_ARIAL_BOLD_6 = "fontArialBold6"; //$NON-NLS-1$
    public static final String FONT_ARIAL_BOLD_7 = "fontArialBold7"; //$NON-NLS-1$
    public static final String FONT_ARIAL_BOLD_9 = "fontArialBold9"; //$NON-NLS-1$
    public static final String FONT_ARIAL_BOLD_10 = "fontArialBold10"; //$NON-NLS-1$
    
    /**
     * The standard UML visibility marks. The same four characters are among the keys that
     * DirectEditTriggerHandler treats as direct edit triggers.
     */
    public static final String VISIBILITY_PUBLIC = "+"; //$NON-NLS-1$
    public static final String VISIBILITY_PRIVATE = "-"; //$NON-NLS-1$
    public static final String VISIBILITY_PROTECTED = "#"; //$NON-NLS-1$
    public static final String VISIBILITY_PACKAGE = "~"; //$NON-NLS-1$
    
    public static final String GUILLEMET_LEFT = "\u00AB"; //$NON-NLS-1$
    public static final String GUILLEMET_RIGHT = "\u00BB"; //$NON-NLS-1$
    public static final String COPYRIGHT = "\u00A9"; //$NON-NLS-1$
    
    /**
     * Whoever stores and reads a value under one of these keys must use the same constant, since a
     * mistyped literal finds nothing.
     */
    public static final String EDITOR_VALUE_KEY = "editorValue"; //$NON-NLS-1$
    public static final String FOUND_ELEMENT_KEY = "foundElement"; //$NON-NLS-1$
    public static final String SCOPES_KEY = "scopes"; //$NON-NLS-1$
    
    /**
     * A folder prefix that ends in a slash, so a file name can be appended to it directly.
     */
    public static final String ICON_PATH = "icons/"; //$NON-NLS-1$
    public static final String ZOOM_16_ICON = "zoom16x16.png"; //$NON-NLS-1$
    public static final String ZOOM_24_ICON = "zoom24x24.png"; //$NON-NLS-1$
    public static final String ZOOM_IN_OUT_SOURCE_IMAGE = "zoominout_source.bmp"; //$NON-NLS-1$
    public static final String ZOOM_MASK_IMAGE = "zoom_mask.bmp"; //$NON-NLS-1$

    //// image constants
    public static final String ICON_MORE = "productDesign/icon-more.gif"; //$NON-NLS-1$
    public static final String ICON_MORE_HOVER = "productDesign/icon-more-hover.gif"; //$NON-NLS-1$
    public static final String ICON_LESS = "productDesign/icon-less.gif"; //$NON-NLS-1$
    public static final String ICON_LESS_HOVER = "productDesign/icon-less-hover.gif"; //$NON-NLS-1$
    
    /**
     * A platform:/plugin URI locates a file inside the named installed bundle, so it resolves only
     * in a running Eclipse platform that has that bundle.
     */
    public static final String USAGE_ICON =
            "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Usage.gif"; //$NON-NLS-1$
    public static final String DEPENDENCY_ICON =
            "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Dependency.gif"; //$NON-NLS-1$
    public static final String COMPONENT_ICON =
            "platform:/plugin/org.eclipse.uml2.uml.edit/icons/full/obj16/Component.gif"; //$NON-NLS-1$
    
    // Color constants
    public static final String COLOR_COMMENT_BACKGROUND =
            "colorCommentBackground"; //$NON-NLS-1$
    public static final String COLOR_COMMENT_BORDER =
            "colorCommentBorder"; //$NON-NLS-1$
    public static final String COLOR_PACKAGE_BACKGROUND =
            "colorPackageBackground"; //$NON-NLS-1$
    public static final String COLOR_PACKAGE_FOREGROUND =
            "colorPackageForeground"; //$NON-NLS-1$
    public static final String COLOR_PACKAGE_BORDER =
            "colorPackageBorder"; //$NON-NLS-1$
    public static final String COLOR_HINT_BG_FROM =
            "colorHintBGFromColor"; //$NON-NLS-1$
    public static final String COLOR_HINT_BG_TO =
            "colorHintBGToColor"; //$NON-NLS-1$
    public static final String COLOR_HINT_INFO_BG_TO =
            "colorHintInfoBGToColor"; //$NON-NLS-1$
    public static final String COLOR_COMPARTMENT_SEPARATOR =
            "colorCompartmentSeperator"; //$NON-NLS-1$
    
    public static final String COLOR_DEFAULT_SHADOW =
            "colorDefaultShadow"; //$NON-NLS-1$
    public static final String COLOR_DEFAULT_HOVER =
            "colorDefaultHover"; //$NON-NLS-1$
    public static final String COLOR_DEFAULT_ARMED =
            "colorDefaultArmed"; //$NON-NLS-1$

    public static final String COLOR_BRAND_BLUE =
            "colorIxvezaBlue"; //$NON-NLS-1$
    public static final String COLOR_BRAND_GREEN =
            "colorIxvezaGreen"; //$NON-NLS-1$
    public static final String COLOR_BRAND_BROWN =
            "colorIxvezaBrown"; //$NON-NLS-1$
    public static final String COLOR_GRAY =
        "colorGray"; //$NON-NLS-1$

	public static final String INFO_ICON = "info_icon.gif"; //$NON-NLS-1$

    /**
     * Each arrow direction has its own image file, so a new direction needs both a new file and a
     * new constant.
     */
    public static final String UNI_ASSOC_UP_ICON = "uniAssocUpIcon.png"; //$NON-NLS-1$
    public static final String UNI_ASSOC_RIGHT_ICON = "uniAssocRightIcon.png"; //$NON-NLS-1$
    public static final String UNI_ASSOC_DOWN_ICON = "uniAssocDownIcon.png"; //$NON-NLS-1$
    public static final String UNI_ASSOC_LEFT_ICON = "uniAssocLeftIcon.png"; //$NON-NLS-1$
    public static final String BI_ASSOC_UP_DOWN_ICON = "biAssocUpDownIcon.png"; //$NON-NLS-1$
    public static final String BI_ASSOC_LEFT_RIGHT_ICON =
            "biAssocLeftRightIcon.png"; //$NON-NLS-1$
    
    public static final String GENERALIZATION_UP_ICON = "generalizationUpIcon.png"; //$NON-NLS-1$
    public static final String GENERALIZATION_RIGHT_ICON =
            "generalizationRightIcon.png"; //$NON-NLS-1$
    public static final String GENERALIZATION_DOWN_ICON =
            "generalizationDownIcon.png"; //$NON-NLS-1$
    public static final String GENERALIZATION_LEFT_ICON =
            "generalizationLeftIcon.png"; //$NON-NLS-1$
    
    public static final String TENTACLES_CHILDREN_ICON =
            "productDesign/ExplorativeBrowsingTentaclesChildren.gif"; //$NON-NLS-1$
    public static final String TENTACLES_PARENTS_ICON =
            "productDesign/ExplorativeBrowsingTentaclesParents.gif"; //$NON-NLS-1$
    public static final String TENTACLES_ASSOCIATED_ICON =
            "productDesign/ExplorativeBrowsingTentaclesAssociated.gif"; //$NON-NLS-1$

    public static final String TOOL_EXTENSION_CREATION = "toolExtensionCreation"; //$NON-NLS-1$
    public static final String TOOL_STEREOTYPE_CREATION = "toolStereotypeCreation"; //$NON-NLS-1$

    /**
     * All four arrow icons share the leftRightDialog folder prefix, so moving that folder means
     * changing each constant.
     */
    public static final String ARROW_ALL_LEFT_ICON = "leftRightDialog/configure-arrow-all-left.png"; //$NON-NLS-1$
    public static final String ARROW_ALL_RIGHT_ICON = "leftRightDialog/configure-arrow-all-right.png"; //$NON-NLS-1$
    public static final String ARROW_RIGHT_ICON = "leftRightDialog/configure-arrow-right.png"; //$NON-NLS-1$
    public static final String ARROW_LEFT_ICON = "leftRightDialog/configure-arrow-left.png"; //$NON-NLS-1$

}
