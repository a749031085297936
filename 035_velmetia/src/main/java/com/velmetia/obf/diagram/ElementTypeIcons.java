package com.velmetia.obf.diagram;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.support.ClassDiagramConstants;

/**
 * Holds one ClassDiagramConstants per element-type message. They are created once, when this class
 * is first initialized, from the Messages values current at that moment.
 */
public class ElementTypeIcons
{
	public static final ClassDiagramConstants elementIcon0;

	public static final ClassDiagramConstants elementIcon1;

	public static final ClassDiagramConstants elementIcon2;

	public static final ClassDiagramConstants elementIcon22;

	public static final ClassDiagramConstants elementIcon23;

	public static final ClassDiagramConstants elementIcon3;

	public static final ClassDiagramConstants elementIcon4;

	public static final ClassDiagramConstants elementIcon5;

	public static final ClassDiagramConstants elementIcon6;

	public static final ClassDiagramConstants elementIcon7;

	public static final ClassDiagramConstants elementIcon8;

	public static final ClassDiagramConstants elementIcon10;

	public static final ClassDiagramConstants elementIcon11;

	public static final ClassDiagramConstants elementIcon12;

	public static final ClassDiagramConstants elementIcon13;

	public static final ClassDiagramConstants elementIcon14;

	public static final ClassDiagramConstants elementIcon15;

	public static final ClassDiagramConstants elementIcon16;

	public static final ClassDiagramConstants elementIcon17;

	public static final ClassDiagramConstants elementIcon18;

	public static final ClassDiagramConstants elementIcon19;

	public static final ClassDiagramConstants elementIcon20;

	public static final ClassDiagramConstants elementIcon21;

	public static final ClassDiagramConstants elementIcon24;

	public static final ClassDiagramConstants elementIcon25;

	/**
	 * Each suffix matches its Messages.ElementType_ key, and there is no index 9. Fields 22 and 23
	 * follow 2, so nothing here is in numeric order. If create throws, initializing the class
	 * fails and every field becomes unusable.
	 */
	static
	{
		elementIcon0 = ClassDiagramConstants.create(Messages.ElementType_0);
		elementIcon1 = ClassDiagramConstants.create(Messages.ElementType_1);
		elementIcon2 = ClassDiagramConstants.create(Messages.ElementType_2);
		elementIcon22 = ClassDiagramConstants.create(Messages.ElementType_22);
		elementIcon23 = ClassDiagramConstants.create(Messages.ElementType_23);
		elementIcon3 = ClassDiagramConstants.create(Messages.ElementType_3);
		elementIcon4 = ClassDiagramConstants.create(Messages.ElementType_4);
		elementIcon5 = ClassDiagramConstants.create(Messages.ElementType_5);
		elementIcon6 = ClassDiagramConstants.create(Messages.ElementType_6);
		elementIcon7 = ClassDiagramConstants.create(Messages.ElementType_7);
		elementIcon8 = ClassDiagramConstants.create(Messages.ElementType_8);
		elementIcon10 = ClassDiagramConstants.create(Messages.ElementType_10);
		elementIcon11 = ClassDiagramConstants.create(Messages.ElementType_11);
		elementIcon12 = ClassDiagramConstants.create(Messages.ElementType_12);
		elementIcon13 = ClassDiagramConstants.create(Messages.ElementType_13);
		elementIcon14 = ClassDiagramConstants.create(Messages.ElementType_14);
		elementIcon15 = ClassDiagramConstants.create(Messages.ElementType_15);
		elementIcon16 = ClassDiagramConstants.create(Messages.ElementType_16);
		elementIcon17 = ClassDiagramConstants.create(Messages.ElementType_17);
		elementIcon18 = ClassDiagramConstants.create(Messages.ElementType_18);
		elementIcon19 = ClassDiagramConstants.create(Messages.ElementType_19);
		elementIcon20 = ClassDiagramConstants.create(Messages.ElementType_20);
		elementIcon21 = ClassDiagramConstants.create(Messages.ElementType_21);
		elementIcon24 = ClassDiagramConstants.create(Messages.ElementType_24);
		elementIcon25 = ClassDiagramConstants.create(Messages.ElementType_25);
	}
}
