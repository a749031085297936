/*
 * Holds, as public static String fields, the localized texts that the class diagram editor code
 * reads, filled in once from a properties bundle by the Eclipse NLS mechanism. When the class is
 * first initialized, the static block at its end calls NLS.initializeMessages with BUNDLE_NAME.
 * That call loads the bundle files for the current locale and assigns each value to the field
 * whose name equals its key. Callers then read the fields directly, so no lookup by string happens
 * at the point of use, and a misspelt field name fails at compile time. The only link between a
 * field and its text is the exact name, which the compiler never checks against the properties
 * file.
 */
package com.velmetia.diagram.editorutil;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS only to reach its static loading helpers; every member here is static and no
 * instance is created by the code shown. NLS finds the message fields by reflection, picking the
 * fields that are public and static but not final, so each text field must keep exactly those
 * modifiers. Making one final or private means the loader skips it, so it stays null while its key
 * in the properties file goes unused.
 */
public class Messages extends NLS {
	/**
	 * Names the bundle as a dotted base name, which NLS turns into a resource path such as
	 * com/velmetia/diagrams/classdiagram/messages.properties and loads through this class's class
	 * loader; it is resolved by this string, not by the package this class sits in. Because it is
	 * final, the reflective scan does not treat it as a message field. For a locale such as de_CH,
	 * NLS tries messages_de_CH.properties, then messages_de.properties, then messages.properties,
	 * and a more specific file wins, so a key found only in messages_de.properties still supplies
	 * the de_CH text.
	 */
	public static final String BUNDLE_NAME = "com.velmetia.diagrams.classdiagram.messages"; //$NON-NLS-1$

	/**
	 * Each field starts out null and receives its text only when the static initializer at the end
	 * of the class runs. Reading any static field first triggers class initialization, and the JVM
	 * holds other threads back until it completes, so callers do not see the null state in normal
	 * use.
	 */
	public static String AbstractCreationHandler_0;
	
    public static String AbstractCreationHandler_1;
    
    public static String AddMemberCommand_0;
    
    public static String AddMemberCommand_1;
    
    public static String AddMemberCommand_2;
    
    public static String AddMetaclassReferenceCommand_0;
    
    public static String AddParameterCommand_0;
    
    public static String AddParameterCommand_1;
    
    public static String AddParameterCommand_2;

    public static String AddRemoveMetaclassCommand_0;
    
    public static String AddToplevelClassCommand_0;
    
    public static String AppearancePropertySection_0;
    
    public static String AppearancePropertySection_1;
    
    public static String AppearancePropertySection_18;
    
    public static String AppearancePropertySection_2;
    
    public static String AppearancePropertySection_20;
    
    public static String AppearancePropertySection_21;
    
    public static String AppearancePropertySection_22;
    
    public static String AppearancePropertySection_23;
    
    public static String AppearancePropertySection_24;
    
    public static String AppearancePropertySection_25;
    
    public static String AppearancePropertySection_26;
    
    public static String AppearancePropertySection_27;
    
    public static String AppearancePropertySection_28;
    
    public static String AppearancePropertySection_29;
    
    public static String AppearancePropertySection_30;
    
    public static String AppearancePropertySection_31;
    
    public static String AppearancePropertySection_32;
    
    public static String AppearancePropertySection_33;
    
    public static String AppearancePropertySection_34;

	/**
	 * The fields keep no required order, since the scan matches by name; grouping, blank lines and
	 * tabs carry no meaning. Names with no suffix, such as Apply and Cancel, follow the same key
	 * rule as the numbered ones.
	 */
	public static String Apply;

	/**
	 * AssocDialog_ names use a descriptive suffix instead of a number; the key in the properties
	 * file must match the whole name, case included, for example AssocDialog_EditTitle.
	 */
	public static String AssocDialog_Advanced;

	public static String AssocDialog_Aggregation;

	public static String AssocDialog_AggregationKind;

	public static String AssocDialog_AssocName;

	public static String AssocDialog_Basic;

	public static String AssocDialog_Class;

	public static String AssocDialog_Composition;

	public static String AssocDialog_Description;

	public static String AssocDialog_EditTitle;

	public static String AssocDialog_HasProperty;

	public static String AssocDialog_Multiple;

	public static String AssocDialog_Multiplicity;

	public static String AssocDialog_Navigable;

	public static String AssocDialog_None;

	public static String AssocDialog_OfType;

	public static String AssocDialog_One;

	public static String AssocDialog_Summary;

	public static String AssocDialog_Type;
	
	/**
	 * The numbered suffixes need not be contiguous: AssociationPropertySection_2 and _7 have no
	 * field here, and NLS does not care, because it pairs each field with a key by name alone. A
	 * key that exists in the properties file without a matching field is not assigned to any
	 * field.
	 */
	public static String AssociationPropertySection_0;
	public static String AssociationPropertySection_1;
	public static String AssociationPropertySection_3;
	public static String AssociationPropertySection_4;
	public static String AssociationPropertySection_5;
	public static String AssociationPropertySection_6;
	public static String AssociationPropertySection_8;
	public static String AssociationPropertySection_9;
	public static String AssociationQualifiersPropertySection_0;
	public static String AssociationQualifiersPropertySection_1;
	public static String AssociationQualifiersPropertySection_10;
	public static String AssociationQualifiersPropertySection_12;
	public static String AssociationQualifiersPropertySection_13;
	public static String AssociationQualifiersPropertySection_14;
	public static String AssociationQualifiersPropertySection_15;
	public static String AssociationQualifiersPropertySection_16;
	public static String AssociationQualifiersPropertySection_17;
	public static String AssociationQualifiersPropertySection_19;
	public static String AssociationQualifiersPropertySection_2;
	public static String AssociationQualifiersPropertySection_20;
	public static String AssociationQualifiersPropertySection_3;
	public static String AssociationQualifiersPropertySection_4;
	public static String AssociationQualifiersPropertySection_5;
	public static String AssociationQualifiersPropertySection_6;
	public static String AssociationQualifiersPropertySection_8;
	/**
	 * Removing a field that other code reads turns into a compile error at each reader, which
	 * shows every use. Removing only its key instead leaves the field compiling, but at run time
	 * NLS fills it with a missing-message text naming the field and bundle, and logs a warning.
	 */
	public static String AttributeDirectEditPolicy_2;
	public static String AttributeDirectEditPolicy_3;
	public static String AttributeEditPart_0;
	public static String AttributeNameHandler_0;
	public static String AttributeNameHandler_4;

	public static String Cancel;

	public static String ClassDiagramFilePage_0;
	/**
	 * The tab before the semicolon on these ClassdiagramSelectionHintProvider_ lines is plain
	 * whitespace and does not change the field name; the keys are still the bare names such as
	 * ClassdiagramSelectionHintProvider_0.
	 */
	public static String ClassdiagramSelectionHintProvider_0	;
	public static String ClassdiagramSelectionHintProvider_1	;
	public static String ClassdiagramSelectionHintProvider_11;
	public static String ClassdiagramSelectionHintProvider_15;
	public static String ClassdiagramSelectionHintProvider_2	;
	public static String ClassdiagramSelectionHintProvider_3	;
	public static String ClassdiagramSelectionHintProvider_4	;
	public static String ClassdiagramSelectionHintProvider_5	;
	public static String ClassdiagramSelectionHintProvider_6	;
	/**
	 * Numbers here follow text order, so _10 sits between _1 and _2. Nothing depends on this
	 * order, because each field is matched on its own.
	 */
	public static String CommentPropertySection_0;
	public static String CommentPropertySection_1;
	public static String CommentPropertySection_10;
	public static String CommentPropertySection_2;
	public static String CommentPropertySection_3;
	public static String CommentPropertySection_4;
	public static String CommentPropertySection_5;
	public static String CommentPropertySection_6;
	public static String CommentPropertySection_7;
	public static String CommentPropertySection_8;
	public static String CommentPropertySection_9;
	public static String ConfigureClassDiagramDialog_0;
	public static String ConfigureClassDiagramDialog_10;
	public static String ConfigureClassDiagramDialog_11;
	public static String ConfigureClassDiagramDialog_12;
	public static String ConfigureClassDiagramDialog_13;
	public static String ConfigureClassDiagramDialog_14;
	public static String ConfigureClassDiagramDialog_17;
	public static String ConfigureClassDiagramDialog_4;
	public static String ConfigureClassDiagramDialog_5;
	public static String ConfigureClassDiagramDialog_6;
	public static String ConfigureClassDiagramDialog_7;
	public static String ConfigureClassDiagramDialog_8;
	/**
	 * Adding a text takes two steps: declare a new public static String here and add the same key
	 * to messages.properties, plus any locale files that should translate it. Doing only the first
	 * yields the missing-message text at run time; doing only the second leaves the text with no
	 * field to reach it.
	 */
	public static String ConstraintsPropertySection_0;
	public static String ConstraintsPropertySection_1;
	public static String ConstraintsPropertySection_10;
	public static String ConstraintsPropertySection_11;
	public static String ConstraintsPropertySection_12;
	public static String ConstraintsPropertySection_13;
	public static String ConstraintsPropertySection_14;
	public static String ConstraintsPropertySection_15;
	public static String ConstraintsPropertySection_16;
	public static String ConstraintsPropertySection_17;
	public static String ConstraintsPropertySection_18;
	public static String ConstraintsPropertySection_19;
	public static String ConstraintsPropertySection_2;
	public static String ConstraintsPropertySection_20;
	public static String ConstraintsPropertySection_21;
	public static String ConstraintsPropertySection_22;
	public static String ConstraintsPropertySection_23;
	public static String ConstraintsPropertySection_3;
	public static String ConstraintsPropertySection_4;
	public static String ConstraintsPropertySection_5;
	public static String ConstraintsPropertySection_6;
	public static String ConstraintsPropertySection_7;
	public static String ConstraintsPropertySection_8;
	public static String ConstraintsPropertySection_9;
	/**
	 * NLS stores values as raw strings and does not format them while loading. Any {0}-style
	 * placeholder in a value stays in the text until the code that reads the field fills it, for
	 * example with NLS.bind(Messages.SomeKey, arg).
	 */
	public static String ContentAssistFactory_2;
	public static String CreateAggregationCommand_0;
	public static String CreateAggregationCommand_1;
	public static String CreateAggregationCommand_2;
	public static String CreateAggregationHandler_0;
	public static String CreateAssocAction_0;
	public static String CreateAssocAction_4;
	public static String CreateAssocComposite_0;
	public static String CreateAssocComposite_1;
	public static String CreateAssocComposite_2;
	public static String CreateAssociationCommand_0;
	public static String CreateAttributeCommand_0;
	public static String CreateAttributeCommand_1;
	/**
	 * NewAttributeDefaultName sits among the Create fields but is matched by its own name like
	 * every other field; where it is declared makes no difference to loading.
	 */
	public static String NewAttributeDefaultName;
	public static String CreateClassCommand_0;
	public static String CreateClassContainmentCommand_0;
	public static String CreateClassContainmentCommand_1;
	public static String CreateClassContainmentCommand_2;
	public static String CreateClassdiagramFileAction_0;
	public static String CreateCompositionHandler_0;
	public static String CreateContainmentHandler_0;

	public static String CreateEnumerationCommand_0;
	public static String CreateEnumerationLiteralCommand_0;
	public static String CreateExtensionCommand_0;
	public static String CreateExtensionHandler_0;
	public static String CreateGeneralizationHandler_0;
	public static String CreateGeneralizationRealizationCommand_0;
	public static String CreateInterfaceCommand_0;
	public static String CreateNestedClassCommand_0;
	public static String CreateNestedInterfaceCommand_0;
	public static String CreateOperationCommand_0;
	public static String CreateOperationCommand_1;
	public static String CreatePackageCommand_0;
	public static String CreatePackageCommand_1;
	public static String CreatePackageContainmentCommand_0;
	public static String CreatePackageContainmentCommand_1;
	public static String CreatePackageContainmentCommand_2;
	public static String CreatePackageContainmentCommand_3;
	public static String CreatePackageContainmentCommand_4;
	public static String CreatePackageContainmentCommand_5;
	public static String CreatePackageImportCommand_0;
	public static String CreatePackageMergeCommand_0;
	public static String CreateParameterCommand_0;
	public static String CreateParameterCommand_1;
	public static String CreateQualifierCommand_0;
	public static String CreateReferenceCommand_0;
	public static String CreateReferenceHandler_0;
	public static String CreateStereotypeCommand_0;
	public static String CreateStereotypeCommand_1;
	public static String CreateTemplateBindingCommand_0;
	public static String CreateTemplateBindingCommand_1;
	public static String CreateTemplateBindingCommand_2;
	public static String CreateTemplateBindingCommand_3;
	public static String CreateTemplateParameterCommand_0;
	public static String CreateTemplateSignatureCommand_0;

	public static String CreateComponentCommand_0;
	public static String CustomDirectEditManager_0;
	public static String CustomDirectEditManager_1;
	public static String CustomEdit_ParseException1;
	public static String CustomEdit_TokenMgrError1;
	public static String CustomTextCellEditor_2;
	public static String CustomTextCellEditor_4;
	public static String CustomTextCellEditor_5;
	public static String DeleteAssociationCommand_0;
	public static String DeleteClassifierCommand_0;
	public static String DeleteClassifierCommand_2;
	public static String DeleteClassifierCommand_3;
	public static String DeleteComponentCommand_0;
	public static String DeleteContainmentCommand_0;
	public static String DeleteContainmentCommand_1;
	public static String DeleteMetaclassCommand_0;
	public static String DeleteTemplateBindingCommand_0;
	public static String EditAssocAction_0;
	public static String Editor_14;
	public static String Editor_15;
	public static String Editor_16;
	public static String Editor_17;
	/**
	 * ElementType_ runs from 0 to 25 with no gap, 26 fields in all. The count matters only to code
	 * that reads particular numbers, since NLS never treats them as a list.
	 */
	public static String ElementType_0;
	public static String ElementType_1;
	public static String ElementType_10;
	public static String ElementType_11;
	public static String ElementType_12;
	public static String ElementType_13;
	public static String ElementType_14;
	public static String ElementType_15;
	public static String ElementType_16;
	public static String ElementType_17;
	public static String ElementType_18;
	public static String ElementType_19;
	public static String ElementType_2;
	public static String ElementType_20;
	public static String ElementType_21;
	public static String ElementType_22;
	public static String ElementType_23;
	public static String ElementType_24;
	public static String ElementType_25;
	public static String ElementType_3;
	public static String ElementType_4;
	public static String ElementType_5;
	public static String ElementType_6;
	public static String ElementType_7;
	public static String ElementType_8;
	public static String ElementType_9;
	public static String EnumerationLiteralEditPart_0;
	/**
	 * Like every field here, Error_TypeNotFound is only a text; nothing in this class raises or
	 * handles an error.
	 */
	public static String Error_TypeNotFound;
	public static String FindOrCreateVisualPropertiesCommand_0;
	public static String GeneralizationEditPart_0;
	public static String Interface;
	public static String KeywordsPropertySection_0;
	public static String MergeAssociationsOperation_0;
	public static String MergeAssociationsOperation_1;
	public static String MergeAssociationsOperation_2;
	public static String MergeAssociationsOperation_3;
	/**
	 * Message_ names are descriptive rather than numbered; their key in the bundle must read
	 * exactly as the field name, for example Message_UseMouseWheelToZoom.
	 */
	public static String Message_ClickDragToCreateClass;
	public static String Message_RightClickDragToCreateInterfacesAndPackages;
	public static String Message_UniversalToolDescription;
	public static String Message_UsePropertiesView;
	public static String Message_HoldShiftWhenMovingElement;
	public static String Message_UseMouseWheelToZoom;
	public static String Message_DragNDropIntoPackageToAdd;
	public static String Message_ShowHidePalette;

	/**
	 * The tab after ModifierPropertySection_0's semicolon is whitespace outside the declaration.
	 * The run has no _6 while _7 to _10 are present, which loading treats like any other gap.
	 */
	public static String ModifierPropertySection_0;	
	public static String ModifierPropertySection_1;
	public static String ModifierPropertySection_2;
	public static String ModifierPropertySection_3;
	public static String ModifierPropertySection_4;
	public static String ModifierPropertySection_5;
	public static String ModifierPropertySection_7;
	public static String ModifierPropertySection_8;
	public static String ModifierPropertySection_9;
	public static String ModifierPropertySection_10;
	
	public static String MultiplicityPropertySection_0;
	public static String MultiplicityPropertySection_2;
	public static String NamedElementPropertySection_0;

    public static String NewPackageDefaultName;

    public static String NewClassDefaultName;

    public static String NewDataTypeDefaultName;

    public static String NewPrimitiveTypeDefaultName;

    public static String NewEnumerationDefaultName;

    public static String NewEnumerationLiteralDefaultName;

    public static String NewInnerClassDefaultName;

    public static String NewInterfaceDefaultName;

    public static String NewComponentDefaultName;

	public static String OperationDirectEditPolicy_0;
	public static String OperationEditPart_0;
	public static String OperationHandler_0;
	public static String OperationHandler_1;
	public static String OperationHandler_2;
	public static String OperationHandler_3;
	public static String OrphanChildCommand_0;
	public static String OrphanChildCommand_1;
	public static String OrphanChildCommand_2;
	public static String PackageContainmentEditPolicy_0;
	public static String PackageEditPart_0;
	public static String ComponentEditPart_0;
	public static String PackageImportEditPart_0;
	public static String PackageImportPropertySection_0;
	public static String PackageImportPropertySection_1;
	public static String PackageImportPropertySection_2;
	public static String PackageImportPropertySection_3;
	public static String PackageMergeEditPart_0;
	public static String PackagePropertySection_0;
	public static String PackagePropertySection_1;
	/**
	 * Palette_ fields mostly come in _Label and _ShortDesc pairs, but each half is a separate key.
	 * A locale file can hold one without the other, and only the absent one falls back to a less
	 * specific file or to the missing-message text.
	 */
	public static String Palette_Aggregation_Label;
	public static String Palette_Aggregation_ShortDesc;
	public static String Palette_Association_Label;
	public static String Palette_Association_ShortDesc;
	public static String Palette_Attribute_Label;
	public static String Palette_Attribute_ShortDesc;
	public static String Palette_Class_Label;
	public static String Palette_Class_ShortDesc;
	public static String Palette_Comment_Label;
	public static String Palette_Comment_ShortDesc;
	public static String Palette_Composition_Label;
	public static String Palette_Composition_ShortDesc;
	public static String Palette_Datatype_Label;
	public static String Palette_Datatype_ShortDesc;
	public static String Palette_PrimitiveType_Label;
	public static String Palette_PrimitiveType_ShortDesc;
	public static String Palette_Dependency_Label;
	public static String Palette_Dependency_ShortDesc;
	public static String Palette_Enumeration_Label;
	public static String Palette_Enumeration_ShortDesc;
	public static String Palette_EnumerationLiteral_Label;
	public static String Palette_EnumerationLiteral_ShortDesc;
	public static String Palette_Extension_Label;
	public static String Palette_Extension_ShortDesc;
	public static String Palette_Generalization_Label;
	public static String Palette_Generalization_ShortDesc;
	public static String Palette_Interface_Label;
	public static String Palette_Interface_ShortDesc;
	public static String Palette_Operation_Label;
	public static String Palette_Operation_ShortDesc;
	public static String Palette_Package_Label;
	public static String Palette_Package_ShortDesc;
	public static String Palette_PackageContainment_Label;
	public static String Palette_PackageContainment_ShortDesc;
	public static String Palette_PackageImport_Label;
	public static String Palette_PackageImport_ShortDesc;
	public static String Palette_PackageMerge_Label;
	public static String Palette_PackageMerge_ShortDesc;
	public static String Palette_Parameter_Label;
	/**
	 * Palette_Paremeter_ShortDesc is spelled exactly as its key must be spelled. Giving the field
	 * any other spelling means renaming the key in every bundle file at the same time, or the text
	 * goes missing.
	 */
	public static String Palette_Paremeter_ShortDesc;
	public static String Palette_Reference_Label;
	public static String Palette_Reference_ShortDesc;
	public static String Palette_Stereotype_Label;
	public static String Palette_Stereotype_ShortDesc;
	public static String Palette_TemplateBinding_Label;
	public static String Palette_TemplateBinding_ShortDesc;
	/**
	 * Palette_TemplateParameter, Palette_TemplateSignature, Palette_Component and Palette_Port
	 * carry no _Label suffix, so their keys are the names as shown, not a _Label form.
	 */
	public static String Palette_TemplateParameter;
	public static String Palette_TemplateParameter_ShortDesc;
	public static String Palette_TemplateSignature;
	public static String Palette_TemplateSignature_ShortDesc;
	public static String Palette_Component;
	public static String Palette_Component_ShortDesc;
	public static String Palette_Port;
	public static String Palette_Port_ShortDesc;
	
	public static String Palette_Usage_Label;
	public static String Palette_Usage_ShortDesc;

	public static String ParameterDirectionPropertySection_0;
	public static String ParameterDirectionPropertySection_1;
	public static String ParameterDirectionPropertySection_2;
	public static String ParameterDirectionPropertySection_3;
	public static String ParameterDirectionPropertySection_4;
	public static String ParameterDirectionPropertySection_5;
	public static String ParameterEditPart_0;
	public static String ParameterEditPart_1;
	public static String ParameterEditPart_2;
	public static String ParameterEditPart_3;
	
	/**
	 * ParametersPropertySection_ has no _13. As with other gaps, only code that reads an
	 * undeclared number would fail, and it would fail at compile time, not during loading.
	 */
	public static String ParametersPropertySection_0;
	public static String ParametersPropertySection_1;
	public static String ParametersPropertySection_10;
	public static String ParametersPropertySection_11;
	public static String ParametersPropertySection_12;
	public static String ParametersPropertySection_14;
	public static String ParametersPropertySection_15;
	public static String ParametersPropertySection_16;
	public static String ParametersPropertySection_17;
	public static String ParametersPropertySection_2;
	public static String ParametersPropertySection_3;
	public static String ParametersPropertySection_4;
	public static String ParametersPropertySection_5;
	public static String ParametersPropertySection_6;
	public static String ParametersPropertySection_7;
	public static String ParametersPropertySection_8;
	public static String ParametersPropertySection_9;
	public static String PostExecuteCommand_0;
	public static String ProfilePropertySection_0;
	public static String ProfilePropertySection_1;
	public static String ProfilePropertySection_2;
	public static String ProfilePropertySection_3;
	public static String ProfilePropertySection_4;
	public static String ProfilePropertySection_5;
	public static String ProfilePropertySection_6;
	public static String ProfilePropertySection_7;
	public static String ProfilePropertySection_8;
	public static String ProfilePropertySection_9;
	public static String QualifiersDialog_0;
	public static String QualifiersDialog_1;
	public static String QualifiersDialog_2;
	public static String QualifiersDialog_3;
	public static String QualifiersDialog_4;
	public static String QualifiersDialog_5;
	public static String QualifiersDialog_7;
	public static String QualifiersDialog_8;
	public static String QualifiersPropertySection_0;
	public static String QualifiersPropertySection_1;
	public static String QualifiersPropertySection_2;
	public static String QualifiersPropertySection_4;
	public static String QualifiersPropertySection_5;
	public static String QualifiersPropertySection_6;
	public static String QualifiersPropertySection_8;

	public static String ReconnectAssociationCommand_0;

	public static String ReconnectContainmentCommand_0;
	public static String ReconnectContainmentCommand_1;
	public static String ReconnectContainmentCommand_2;
	public static String ReconnectContainmentCommand_6;
	public static String ReconnectContainmentCommand_7;
	public static String ReconnectExtensionCommand_0;
	public static String ReconnectGeneralizationCommand_0;
	public static String ReconnectInterfaceRealizationCommand_0;
	public static String ReconnectPackageImportCommand_0;
	public static String ReconnectPackageImportCommand_1;
	public static String ReconnectPackageImportCommand_2;
	public static String ReconnectPackageImportCommand_3;
	public static String ReconnectPackageMergeCommand_0;

	public static String ReconnectTemplateBindingCommand_0;
	public static String ReconnectTemplateBindingCommand_1;
	public static String ReconnectTemplateBindingCommand_3;
	public static String ReconnectTemplateBindingCommand_5;
	public static String ReturnTypePropertySection_0;
	public static String RoleEditPart_0;
	public static String RoleEditPart_1;
	public static String RolesPropertySection_0;
	public static String RolesPropertySection_1;
	public static String RolesPropertySection_10;
	public static String RolesPropertySection_11;
	public static String RolesPropertySection_12;
	public static String RolesPropertySection_13;
	public static String RolesPropertySection_14;
	public static String RolesPropertySection_17;
	public static String RolesPropertySection_19;
	public static String RolesPropertySection_2;
	public static String RolesPropertySection_20;
	public static String RolesPropertySection_21;
	public static String RolesPropertySection_23;
	public static String RolesPropertySection_3;
	public static String RolesPropertySection_4;
	public static String RolesPropertySection_5;
	public static String RolesPropertySection_6;
	public static String RolesPropertySection_7;
	public static String RolesPropertySection_9;
	/**
	 * All readers share one static value per field, so reassigning a field at run time would
	 * change the text for every later reader. The only write shown here is the load in the static
	 * initializer.
	 */
	public static String SetAttributeTypeCommand_0;
	public static String SetAttributeTypeCommand_1;
	public static String SetAttributeTypeCommand_2;
	public static String SetCardinalityCommand_0;
	public static String SetCardinalityCommand_2;
	public static String SetCardinalityCommand_3;
	public static String SetConstraintCommand_0;
	public static String SetDefaultValueCommand_0;
	public static String SetDefaultValueCommand_2;
	public static String SetPackageContainmentCommand_0;
	public static String SetPackageContainmentCommand_1;
	public static String SetPackageContainmentCommand_2;
	public static String SetParameterTypeCommand_0;
	public static String SetParameterTypeCommand_1;
	public static String SetParameterTypeCommand_2;
	public static String SetReturnTypeCommand_0;
	public static String SetReturnTypeCommand_1;
	public static String SetReturnTypeCommand_2;
	public static String SetVisibilityCommand_0;
	public static String SetVisibilityCommand_1;
	public static String SetVisibilityCommand_2;
	public static String ShowNeighborsDialog_0;
	public static String ShowNeighborsDialog_1;
	public static String ShowNeighborsDialog_2;
	public static String ShowNeighborsDialog_3;
	public static String ShowNeighborsDialog_4;
	public static String StereotypePropertySection_0;
	public static String StereotypePropertySection_1;
	public static String StereotypePropertySection_2;
	public static String StereotypePropertySection_3;
	public static String StereotypePropertySection_4;

	public static String StereotypePropertySection_5;
	/**
	 * The blank lines among the SubsetsRedefinesPropertySection_ fields have no effect on the
	 * names or on loading.
	 */
	public static String SubsetsRedefinesPropertySection_0;

	public static String SubsetsRedefinesPropertySection_1;

	public static String SubsetsRedefinesPropertySection_2;
	public static String SubsetsRedefinesPropertySection_3;
	public static String SubsetsRedefinesPropertySection_4;
	public static String SubsetsRedefinesPropertySection_5;
	public static String SubsetsRedefinesPropertySection_7;
	public static String SubsetsRedefinesPropertySection_9;
	public static String SwapReadingDirectionHandler_0;
	public static String TemplateParameterEditPart_0;
	public static String TemplateParameterEditPart_1;
	public static String TemplateParameterNamePropertySection_0;
	public static String TemplateParameterPropertySection_0;
	public static String TemplateParameterPropertySection_1;

	public static String TemplateParameterPropertySection_10;
	public static String TemplateParameterPropertySection_11;
	public static String TemplateParameterPropertySection_12;
	public static String TemplateParameterPropertySection_13;
	public static String TemplateParameterPropertySection_14;
	public static String TemplateParameterPropertySection_2;
	public static String TemplateParameterPropertySection_3;
	public static String TemplateParameterPropertySection_5;
	public static String TemplateParameterPropertySection_6;
	public static String TemplateParameterPropertySection_7;
	public static String TemplateParameterPropertySection_8;
	public static String TemplateParameterPropertySection_9;
	public static String TemplateParameterSubstitutionEditPart_0;
	public static String TemplateSignatureEditPart_0;
	public static String TextDirectEditManager_2;
	public static String TypePropertySection_0;
	public static String VisibilityPropertySection_0;
	public static String VisibilityPropertySection_1;
	public static String VisibilityPropertySection_2;
	public static String VisibilityPropertySection_3;
	public static String VisibilityPropertySection_4;
	public static String VisibilityPropertySection_5;
	public static String VisualPropertiesDialog_0;
	public static String VisualPropertiesDialog_1;
	public static String VisualPropertiesDialog_10;
	public static String VisualPropertiesDialog_11;
	public static String VisualPropertiesDialog_12;
	public static String VisualPropertiesDialog_2;
	
	public static String VisualPropertiesDialog_3;
	public static String VisualPropertiesDialog_4;
	public static String VisualPropertiesDialog_5;
	
	public static String VisualPropertiesDialog_6;
	public static String VisualPropertiesDialog_7;
	public static String VisualPropertiesDialog_8;

	/**
	 * VisualPropertiesDialog_9 is the last message field. The static initializer below passes
	 * Messages.class, which tells NLS both whose fields to fill and which class loader reads the
	 * bundle. It runs once, during class initialization. After the bundle files are read, any
	 * field still without a value is set to the missing-message text. If no bundle file is found,
	 * that happens to every field.
	 */
	public static String VisualPropertiesDialog_9;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
