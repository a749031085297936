package com.velmetia.obf.diagram;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.ElementKind;

/**
 * Holds one ElementKind per element-type message. They are created once, when this class
 * is first initialized, from the Messages values current at that moment.
 */
public class ElementTypeIcons
{
	public static final ElementKind classIcon;

	public static final ElementKind stereotypeIcon;

	public static final ElementKind interfaceIcon;

	public static final ElementKind dataTypeIcon;

	public static final ElementKind primitiveTypeIcon;

	public static final ElementKind enumerationIcon;

	public static final ElementKind commentIcon;

	public static final ElementKind packageIcon;

	public static final ElementKind attributeIcon;

	public static final ElementKind operationIcon;

	public static final ElementKind enumerationLiteralIcon;

	public static final ElementKind associationIcon;

	public static final ElementKind generalizationIcon;

	public static final ElementKind aggregationIcon;

	public static final ElementKind compositionIcon;

	public static final ElementKind dependencyIcon;

	public static final ElementKind interfaceRealizationIcon;

	public static final ElementKind packageImportIcon;

	public static final ElementKind packageMergeIcon;

	public static final ElementKind containmentIcon;

	public static final ElementKind templateBindingIcon;

	public static final ElementKind templateParameterIcon;

	public static final ElementKind templateSignatureIcon;

	public static final ElementKind componentIcon;

	public static final ElementKind extensionIcon;

	/** Kinds with no element type message: parameters, references (from a profile to a metaclass) and qualifiers. */
	public static final ElementKind parameterIcon = ElementKind.fromLabel("Parameter"); //$NON-NLS-1$

	public static final ElementKind referenceIcon = ElementKind.fromLabel("Reference"); //$NON-NLS-1$

	public static final ElementKind propertyIcon = ElementKind.fromLabel("Property"); //$NON-NLS-1$

	/**
	 * Each field takes the Messages.ElementType_ label that its name spells in the default
	 * messages; there is no key 9, and the keys of dataTypeIcon (22) and primitiveTypeIcon (23)
	 * follow 2. If create throws, initializing the class fails and every field becomes unusable.
	 */
	static
	{
		classIcon = ElementKind.fromLabel(Messages.ElementType_0);
		stereotypeIcon = ElementKind.fromLabel(Messages.ElementType_1);
		interfaceIcon = ElementKind.fromLabel(Messages.ElementType_2);
		dataTypeIcon = ElementKind.fromLabel(Messages.ElementType_22);
		primitiveTypeIcon = ElementKind.fromLabel(Messages.ElementType_23);
		enumerationIcon = ElementKind.fromLabel(Messages.ElementType_3);
		commentIcon = ElementKind.fromLabel(Messages.ElementType_4);
		packageIcon = ElementKind.fromLabel(Messages.ElementType_5);
		attributeIcon = ElementKind.fromLabel(Messages.ElementType_6);
		operationIcon = ElementKind.fromLabel(Messages.ElementType_7);
		enumerationLiteralIcon = ElementKind.fromLabel(Messages.ElementType_8);
		associationIcon = ElementKind.fromLabel(Messages.ElementType_10);
		generalizationIcon = ElementKind.fromLabel(Messages.ElementType_11);
		aggregationIcon = ElementKind.fromLabel(Messages.ElementType_12);
		compositionIcon = ElementKind.fromLabel(Messages.ElementType_13);
		dependencyIcon = ElementKind.fromLabel(Messages.ElementType_14);
		interfaceRealizationIcon = ElementKind.fromLabel(Messages.ElementType_15);
		packageImportIcon = ElementKind.fromLabel(Messages.ElementType_16);
		packageMergeIcon = ElementKind.fromLabel(Messages.ElementType_17);
		containmentIcon = ElementKind.fromLabel(Messages.ElementType_18);
		templateBindingIcon = ElementKind.fromLabel(Messages.ElementType_19);
		templateParameterIcon = ElementKind.fromLabel(Messages.ElementType_20);
		templateSignatureIcon = ElementKind.fromLabel(Messages.ElementType_21);
		componentIcon = ElementKind.fromLabel(Messages.ElementType_24);
		extensionIcon = ElementKind.fromLabel(Messages.ElementType_25);
	}
}
