/*
 * Shared constants for the diagram editor: default sizes and style values, string keys for colors,
 * tools and editor data, visibility and special characters, and icon paths given either as
 * relative file names or as platform:/plugin URLs. As interface fields they are all implicitly
 * public, static and final. Classes read them by name through the interface or inherit them by
 * implementing it. FigureStyleUpdater in this document falls back to defaultLineWidth and
 * defaultFontHeight when a VisualStyle gives no usable value.
 */
package com.velmetia.diagrams.editparts;

import org.eclipse.swt.SWT;

public interface DiagramDefaults {

	/**
	 * A plain int, unlike the boxed Integer and Boolean defaults below, which unbox automatically
	 * wherever an int or boolean is needed.
	 */
	public static final int minLineWidth = 1;

	// sizes
	public static final int defaultPadding = 10;

	/**
	 * SWT.DEFAULT is -1, not a real point size. FigureStyleUpdater uses it only when the style
	 * leaves the height at 0 or below and the preference font height is negative as well.
	 */
	public static final Integer defaultFontHeight = SWT.DEFAULT;

	/**
	 * FigureStyleUpdater starts every line width at this value and goes back to it when a style
	 * gives a negative width.
	 */
	public static final Integer defaultLineWidth = 2;

	public static final Integer defaultLineStyle = SWT.LINE_SOLID;

	public static final Boolean defaultBold = Boolean.FALSE;

	public static final Boolean defaultItalic = Boolean.FALSE;

	public static final int defaultIconSize = 20;

	public static final int defaultLargeWidth = 200;

	public static final int defaultMediumWidth = 150;

	// marker types
	public static final String problemMarkerId = "umllab.problem";

	public static final int defaultDepth = 1;

	/**
	 * Set by calling initInfoLayerKey rather than from a literal, so the field is not a
	 * compile-time constant and other classes read it at run time instead of copying the value in.
	 */
	public static final Object infoLayerKey = initInfoLayerKey();

	// line
	public static final String lineSolidName = "lineSolid";

	public static final String lineDashName = "lineDash";

	public static final String lineDashDotName = "lineDashDot";

	public static final String lineDashDotDotName = "lineDashDotDot";

	// font
	public static final String fontArial6Name = "fontArial6";

	public static final String fontArial8Name = "fontArial8";

	public static final String fontArialBold5Name = "fontArialBold5";

	public static final String fontArialBold6Name = "fontArialBold6";

	public static final String fontArialBold7Name = "fontArialBold7";

	public static final String fontArialBold9Name = "fontArialBold9";

	public static final String fontArialBold10Name = "fontArialBold10";

	// common strings
	public static final String visibilityPublic = "+"; //$NON-NLS-1$

	public static final String visibilityPrivate = "-"; //$NON-NLS-1$

	public static final String visibilityProtected = "#"; //$NON-NLS-1$

	public static final String visibilityPackage = "~"; //$NON-NLS-1$

	// special chars
	public static final String guillemetOpen = "«"; //$NON-NLS-1$

	public static final String guillemetClose = "»"; //$NON-NLS-1$

	public static final String copyrightSign = "©"; //$NON-NLS-1$

	// other
	public static final String editorValueKey = "editorValue"; //$NON-NLS-1$

	public static final String foundElementKey = "foundElement"; //$NON-NLS-1$

	public static final String scopesKey = "scopes"; //$NON-NLS-1$

	/**
	 * Ends with a slash, as disabledIconsFolder does, so a relative file name such as
	 * zoomIconSmall can be appended straight after it.
	 */
	public static final String iconsFolder = "icons/"; //$NON-NLS-1$

	public static final String zoomIconSmall = "zoom16x16.png"; //$NON-NLS-1$

	public static final String zoomIconLarge = "zoom24x24.png"; //$NON-NLS-1$

	public static final String zoomInOutIconPath = "zoominout_source.bmp"; //$NON-NLS-1$

	public static final String zoomMaskPath = "zoom_mask.bmp"; //$NON-NLS-1$

	public static final String iconMoreGifPath = "productDesign/icon-more.gif"; //$NON-NLS-1$
	public static final String iconMoreHoverGifPath = "productDesign/icon-more-hover.gif"; //$NON-NLS-1$
	public static final String iconLessGifPath = "productDesign/icon-less.gif"; //$NON-NLS-1$
	public static final String iconLessHoverGifPath = "productDesign/icon-less-hover.gif"; //$NON-NLS-1$

	/**
	 * A platform:/plugin/ URL names a file inside an installed bundle by its symbolic name. The
	 * first two point into this editor's plugin, while componentIconUrl points into the UML2 edit
	 * plugin, which must be present for it to resolve.
	 */
	public static final String usageIconUrl = "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Usage.gif"; //$NON-NLS-1$

	public static final String dependencyIconUrl = "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Dependency.gif"; //$NON-NLS-1$

	public static final String componentIconUrl = "platform:/plugin/org.eclipse.uml2.uml.edit/icons/full/obj16/Component.gif"; //$NON-NLS-1$

	/**
	 * Color keys are names only; each color itself is stored wherever the key is registered.
	 */
	public static final String commentBackgroundColorKey = "colorCommentBackground"; //$NON-NLS-1$

	public static final String commentBorderColorKey = "colorCommentBorder"; //$NON-NLS-1$

	public static final String packageBackgroundColorKey = "colorPackageBackground";

	public static final String packageForegroundColorKey = "colorPackageForeground";

	public static final String packageBorderColorKey = "colorPackageBorder";

	public static final String hintBackgroundFromColorKey = "colorHintBGFromColor"; //$NON-NLS-1$

	public static final String hintBackgroundToColorKey = "colorHintBGToColor"; //$NON-NLS-1$

	public static final String hintInfoBackgroundToColorKey = "colorHintInfoBGToColor"; //$NON-NLS-1$

	public static final String compartmentSeparatorColorKey = "colorCompartmentSeperator"; //$NON-NLS-1$
	
	public static final String defaultShadowColorKey = "colorDefaultShadow"; //$NON-NLS-1$
	
	public static final String defaultHoverColorKey = "colorDefaultHover"; //$NON-NLS-1$
	
	public static final String defaultArmedColorKey = "colorDefaultArmed"; //$NON-NLS-1$
	
	public static final String brandBlueColorKey = "colorIxvezaBlue"; //$NON-NLS-1$
	
	public static final String brandGreenColorKey = "colorIxvezaGreen"; //$NON-NLS-1$
	
	public static final String brandBrownColorKey = "colorIxvezaBrown"; //$NON-NLS-1$
	
	public static final String grayColorKey = "colorGray"; //$NON-NLS-1$
	
	public static final String whiteColorKey = "colorWhite"; //$NON-NLS-1$

	public static final String infoIconPath = "info_icon.gif"; //$NON-NLS-1$

	public static final String uniAssocUpIconPath = "uniAssocUpIcon.png"; //$NON-NLS-1$

	public static final String uniAssocRightIconPath = "uniAssocRightIcon.png"; //$NON-NLS-1$

	public static final String uniAssocDownIconPath = "uniAssocDownIcon.png"; //$NON-NLS-1$

	public static final String uniAssocLeftIconPath = "uniAssocLeftIcon.png"; //$NON-NLS-1$

	public static final String biAssocUpDownIconPath = "biAssocUpDownIcon.png"; //$NON-NLS-1$

	public static final String biAssocLeftRightIconPath = "biAssocLeftRightIcon.png"; //$NON-NLS-1$

	public static final String generalizationUpIconPath = "generalizationUpIcon.png"; //$NON-NLS-1$

	public static final String generalizationRightIconPath = "generalizationRightIcon.png"; //$NON-NLS-1$

	public static final String generalizationDownIconPath = "generalizationDownIcon.png"; //$NON-NLS-1$

	public static final String generalizationLeftIconPath = "generalizationLeftIcon.png"; //$NON-NLS-1$

	public static final String explorativeChildrenIconPath = "productDesign/ExplorativeBrowsingTentaclesChildren.gif"; //$NON-NLS-1$
	public static final String explorativeParentsIconPath = "productDesign/ExplorativeBrowsingTentaclesParents.gif"; //$NON-NLS-1$
	public static final String explorativeAssociatedIconPath = "productDesign/ExplorativeBrowsingTentaclesAssociated.gif"; //$NON-NLS-1$

	public static final String toolExtensionCreationKey = "toolExtensionCreation"; //$NON-NLS-1$

	public static final String toolStereotypeCreationKey = "toolStereotypeCreation"; //$NON-NLS-1$

	public static final String configureArrowAllLeftPath = "leftRightDialog/configure-arrow-all-left.png"; //$NON-NLS-1$

	public static final String configureArrowAllRightPath = "leftRightDialog/configure-arrow-all-right.png"; //$NON-NLS-1$

	public static final String configureArrowRightPath = "leftRightDialog/configure-arrow-right.png"; //$NON-NLS-1$

	public static final String configureArrowLeftPath = "leftRightDialog/configure-arrow-left.png"; //$NON-NLS-1$

	public static final String disabledIconsFolder = "__disabled__/"; //$NON-NLS-1$

	/**
	 * Returns the same interned string literal on every call, so repeated calls yield identical
	 * references.
	 */
	static public Object initInfoLayerKey() {
		return "Info Layer"; //$NON-NLS-1$
	}
}
