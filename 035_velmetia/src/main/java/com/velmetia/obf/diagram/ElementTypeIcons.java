package com.velmetia.obf.diagram;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.ElementKind;

/**
 * Holds one ElementKind per element-type message. They are created once, when this class
 * is first initialized, from the Messages values current at that moment.
 */
public class ElementTypeIcons
{
	public static final ElementKind elementIcon0;

	public static final ElementKind elementIcon1;

	public static final ElementKind elementIcon2;

	public static final ElementKind elementIcon22;

	public static final ElementKind elementIcon23;

	public static final ElementKind elementIcon3;

	public static final ElementKind elementIcon4;

	public static final ElementKind elementIcon5;

	public static final ElementKind elementIcon6;

	public static final ElementKind elementIcon7;

	public static final ElementKind elementIcon8;

	public static final ElementKind elementIcon10;

	public static final ElementKind elementIcon11;

	public static final ElementKind elementIcon12;

	public static final ElementKind elementIcon13;

	public static final ElementKind elementIcon14;

	public static final ElementKind elementIcon15;

	public static final ElementKind elementIcon16;

	public static final ElementKind elementIcon17;

	public static final ElementKind elementIcon18;

	public static final ElementKind elementIcon19;

	public static final ElementKind elementIcon20;

	public static final ElementKind elementIcon21;

	public static final ElementKind elementIcon24;

	public static final ElementKind elementIcon25;

	/** Kinds with no element type message: parameters, references (from a profile to a metaclass) and qualifiers. */
	public static final ElementKind parameterIcon = ElementKind.fromLabel("Parameter"); //$NON-NLS-1$

	public static final ElementKind referenceIcon = ElementKind.fromLabel("Reference"); //$NON-NLS-1$

	public static final ElementKind propertyIcon = ElementKind.fromLabel("Property"); //$NON-NLS-1$

	/**
	 * Each suffix matches its Messages.ElementType_ key, and there is no index 9. Fields 22 and 23
	 * follow 2, so nothing here is in numeric order. If create throws, initializing the class
	 * fails and every field becomes unusable.
	 */
	static
	{
		elementIcon0 = ElementKind.fromLabel(Messages.ElementType_0);
		elementIcon1 = ElementKind.fromLabel(Messages.ElementType_1);
		elementIcon2 = ElementKind.fromLabel(Messages.ElementType_2);
		elementIcon22 = ElementKind.fromLabel(Messages.ElementType_22);
		elementIcon23 = ElementKind.fromLabel(Messages.ElementType_23);
		elementIcon3 = ElementKind.fromLabel(Messages.ElementType_3);
		elementIcon4 = ElementKind.fromLabel(Messages.ElementType_4);
		elementIcon5 = ElementKind.fromLabel(Messages.ElementType_5);
		elementIcon6 = ElementKind.fromLabel(Messages.ElementType_6);
		elementIcon7 = ElementKind.fromLabel(Messages.ElementType_7);
		elementIcon8 = ElementKind.fromLabel(Messages.ElementType_8);
		elementIcon10 = ElementKind.fromLabel(Messages.ElementType_10);
		elementIcon11 = ElementKind.fromLabel(Messages.ElementType_11);
		elementIcon12 = ElementKind.fromLabel(Messages.ElementType_12);
		elementIcon13 = ElementKind.fromLabel(Messages.ElementType_13);
		elementIcon14 = ElementKind.fromLabel(Messages.ElementType_14);
		elementIcon15 = ElementKind.fromLabel(Messages.ElementType_15);
		elementIcon16 = ElementKind.fromLabel(Messages.ElementType_16);
		elementIcon17 = ElementKind.fromLabel(Messages.ElementType_17);
		elementIcon18 = ElementKind.fromLabel(Messages.ElementType_18);
		elementIcon19 = ElementKind.fromLabel(Messages.ElementType_19);
		elementIcon20 = ElementKind.fromLabel(Messages.ElementType_20);
		elementIcon21 = ElementKind.fromLabel(Messages.ElementType_21);
		elementIcon24 = ElementKind.fromLabel(Messages.ElementType_24);
		elementIcon25 = ElementKind.fromLabel(Messages.ElementType_25);
	}
}
