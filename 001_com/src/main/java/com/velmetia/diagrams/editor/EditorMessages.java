/*
 * Holds the editor's user-visible texts as public static String fields that Eclipse's NLS class
 * fills in by reflection when the class is first initialized. The static block hands BUNDLE_NAME
 * and this class to NLS.initializeMessages, which reads the matching messages properties file,
 * including any locale-specific variant NLS selects, and assigns each value to the field whose
 * name equals its key. Callers then read the fields directly, so after loading each text is a
 * plain static field read with no lookup cost.
 */
package com.velmetia.diagrams.editor;

import org.eclipse.osgi.util.NLS;

/**
 * Wraps the <code>messages</code> and provides the strings in a strongly typed
 * manner.
 * 
 */
public class EditorMessages extends NLS {

	/**
	 * Base name of the bundle, resolved as messages.properties in the com.velmetia.diagrams.editor
	 * package. Because it is final, NLS skips it when assigning values, so no key of the same name
	 * can overwrite it.
	 */
	public static final String BUNDLE_NAME = "com.velmetia.diagrams.editor.messages"; //$NON-NLS-1$
	/**
	 * Each field is matched to a properties key by its exact, case-sensitive name, so renaming a
	 * field without renaming its key, or the reverse, breaks the link. NLS then puts a
	 * missing-message placeholder text into the field instead of the real text.
	 */
	public static String CreateCommentCommand_0;
	public static String CreateDependencyCommand_0;
	public static String CreateUsageCommand_0;
	
	/**
	 * Fields must stay public, static and non-final. NLS only assigns fields with exactly those
	 * modifiers, so adding final or narrowing visibility leaves the field null.
	 */
	public static String Error_TypeNotFound;
	public static String StereotypePropertySection_0;
	public static String StereotypePropertySection_1;
	public static String StereotypePropertySection_2;
	public static String StereotypePropertySection_3;
	public static String StereotypePropertySection_4;
	public static String StereotypePropertySection_5;
	public static String StereotypePropertySection_6;
	public static String TypePropertySection_1;
	/**
	 * The numeric suffixes such as _0 or _29 are only part of the key names, and NLS gives them no
	 * order or meaning. A new text can take any unused name as long as the same key is added to
	 * the bundle.
	 */
	public static String Palette_Tool_Select_Label;
	public static String Palette_Tool_Zoom_Desc;
	public static String Palette_Tool_Zoom_Label;
	
	public static String ResetSizeHandler_0;
	public static String UnhideAllCommand_0;
	public static String Palette_Boxes_Drawer_Label;
	
	public static String Palette_Lines_Drawer_Label;
	/**
	 * Several groups share a prefix with different suffixes, for example the Editor_ and
	 * ElementType_ fields. Each one is still an independent key, so search for the full field
	 * name, not the prefix, to find where a text is used.
	 */
	public static String Editor_0;
	public static String Editor_1;
	public static String AppearancePropertySection_0;
	public static String AppearancePropertySection_1;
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
	
	public static String AppearancePropertySection_34;
	public static String OperationCommand_0;
	public static String PostExecuteCommand_0;
	public static String KeywordsPropertySection_0;
	
	

	public static String ElementType_0;
	public static String ElementType_1;
	public static String LabelProvider_0;
	public static String Palette_Class_Label;
	public static String FindOrCreateVisualPropertiesCommand_0;
	public static String SetVisualVisibilityCommand_0;
	public static String SetVisualVisibilityCommand_1;
	public static String SetCompartmentCollapsedCommand_0;
	
	// Model Listener
	public static String ModelListener_0;
	
	/**
	 * Values are read once, during class initialization. Changing the locale later does not reload
	 * them, so a running editor keeps the language chosen when this class was first touched.
	 */
	public static String SetNameCommand_0;
	public static String SetNameCommand_2;
	public static String UniversalTool_0;
	public static String UniversalTool_1;
	
	// Wizards
	public static String NewDiagramWizard_0;
	public static String NewDiagramWizard_1;
	
	public static String NewDiagramWizard_3;
	public static String NewDiagramWizard_4;
	
	
	public static String UniversalTool_2;
	public static String UniversalTool_3;
	public static String UniversalTool_4;
	
	
	public static String InkTool_0;
	public static String ZoomTool_0;
	public static String Editor_3;
	public static String Editor_4;
	public static String Editor_5;
	public static String Editor_6;
	public static String Editor_7;
	public static String Editor_8;
	public static String Editor_9;
	public static String Editor_12;
	public static String Editor_14;
	
	public static String Editor_15;
	public static String Editor_16;
	
	public static String Editor_17;
	public static String Editor_18;
	
	
	
	
	public static String ElementType_2;
	public static String ElementType_9;
	
	
	
	
	
	//Commands
	public static String CreateElementCommand_0;
	/**
	 * If a value contains {0}-style placeholders, it is a pattern rather than finished text, and
	 * the caller has to fill it in. For example, NLS.bind with the pattern 'Delete {0}' and the
	 * argument 'A' gives 'Delete A'.
	 */
	public static String CreateElementCommand_1;
	
	public static String SetBodyTextCommand_0;
	
	public static String DirectEditTypeLabel_2;
	public static String DirectEditTypeLabel_3;
	
	
	public static String ValidatingTextCellEditor_0;
	
	public static String CellEditorWithContentAssist_0;
	public static String CellEditorWithContentAssist_1;
	public static String CellEditorWithContentAssist_2;
	
	public static String CellEditorWithContentAssist_9;
	
	public static String GenericNameDirectEditPolicy_3;
	public static String GenericNameDirectEditPolicy_4;
	public static String TextDirectEditManager_0;
	public static String TextDirectEditManager_1;
	public static String TextDirectEditManager_3;
	public static String TextDirectEditManager_4;
	public static String TextDirectEditManager_5;
	public static String TextDirectEditManager_6;
	public static String TextDirectEditManager_7;
	
	public static String TextDirectEditManager_10;
	
	/**
	 * Reading a field never throws. A key present in the file yields its text, and an absent key
	 * yields the placeholder, so callers need no null checks for fields that keep the expected
	 * modifiers.
	 */
	public static String ColorsAndFontsPreferencePage_0;
	public static String ColorsAndFontsPreferencePage_1;
	public static String ColorsAndFontsPreferencePage_2;
	public static String ColorsAndFontsPreferencePage_3;
	
	public static String LookAndFeelPreferencePage_0;
	public static String LookAndFeelPreferencePage_1;
	public static String LookAndFeelPreferencePage_2;
	public static String LookAndFeelPreferencePage_3;
	public static String LookAndFeelPreferencePage_4;
	public static String LookAndFeelPreferencePage_8;
	
	public static String LookAndFeelPreferencePage_12;
	public static String LookAndFeelPreferencePage_13;
	public static String LookAndFeelPreferencePage_14;
	public static String LookAndFeelPreferencePage_15;
	public static String LookAndFeelPreferencePage_16;
	public static String LookAndFeelPreferencePage_17;
	public static String LookAndFeelPreferencePage_18;
	public static String LookAndFeelPreferencePage_19;
	public static String LookAndFeelPreferencePage_20;
	public static String LookAndFeelPreferencePage_21;
	public static String LookAndFeelPreferencePage_26;
	public static String LookAndFeelPreferencePage_28;
	public static String LookAndFeelPreferencePage_29;
	public static String LookAndFeelPreferencePage_30;
	public static String LookAndFeelPreferencePage_31;
	public static String DeleteElementCommand_0;
	
	
	
	public static String ContentAssistFactory_0;
	public static String ContentAssistFactory_2;
	
	public static String ContentProposalProvider_2;
	public static String ContentProposalProvider_3;
	public static String ContentProposalProvider_5;
	public static String RefreshDiagramCommand_0;
	
	/**
	 * This static block runs at this point in textual order, after the fields above it and before
	 * those below it. Because no field has an initializer, the loaded values survive. Giving a
	 * later field an initializer such as = null would run after this block and wipe out the loaded
	 * text.
	 */
	public static String AbstractConnectionCreationHandler_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, EditorMessages.class);
	}

	/**
	 * Fields declared after the static block are still filled, because NLS finds fields by
	 * reflection over the whole class rather than by their position.
	 */
	public static String SetConnectionAnchorCommand_1;
	public static String AppearancePropertySection_32;
	public static String AppearancePropertySection_33;
	public static String PaletteFactory_0;
	public static String QuickFixContributionItem_0;
	public static String NewDiagramWizard_2;
	public static String NewDiagramWizard_5;
	public static String NewDiagramWizard_6;
	public static String InsertIntoDiagramCommand_0;
	public static String CommentDirectEditManager_0;
	public static String CommentDirectEditManager_1;
	public static String CustomEdit_ParseException1;
	public static String InsertIntoDiagramCommand_1;
	public static String InsertIntoDiagramOperation_0;
	public static String AbstractConnectionCreationHandler_1;
	public static String ResetAppearanceOperation_0;
	public static String ResetAppearanceOperation_1;
	public static String SetVisualPropertiesOperation_0;
	public static String SetVisualPropertiesOperation_1;
	public static String SetVisualPropertiesOperation_2;
	public static String SetVisualPropertiesOperation_3;
	public static String SetVisualPropertiesOperation_4;
	public static String SetVisualPropertiesOperation_5;
	public static String SetVisualPropertiesOperation_6;
	public static String SetVisualPropertiesOperation_7;
	public static String SetVisualPropertiesOperation_8;
	public static String SetVisualPropertiesOperation_9;
	public static String SetVisualPropertiesOperation_10;
	public static String SetVisualPropertiesOperation_11;
	public static String SetVisualPropertiesOperation_12;
	public static String SetVisualPropertiesOperation_13;
	public static String SetVisualPropertiesOperation_14;
	public static String SetVisualPropertiesOperation_15;
	public static String SetVisualPropertiesOperation_16;
	public static String SetVisualPropertiesOperation_17;
	public static String SetVisualPropertiesOperation_18;
	public static String SetVisualPropertiesOperation_19;
	public static String SetVisualPropertiesOperation_20;
	public static String SelectVisualElementCommand_0;
	public static String MoveBendpointCommand_0;
	public static String QuickfixPopup_0;
	public static String QuickfixPopup_1;
	public static String CreateBendpointCommand_0;
	public static String QuickfixPopup_2;
	public static String GenericNameDirectEditPolicy_0;
	public static String Palette_Rectangle_ShortDesc;
	public static String Palette_Rectangle_Label;
	public static String QuickfixPopup_3;
	public static String GenericNameDirectEditPolicy_1;
	public static String GenericNameDirectEditPolicy_2;
	public static String DeleteAllBendpointsCommand_0;
	public static String DeleteBendpointCommand_0;
	public static String ReconnectCommentCommand_0;
	public static String SetConnectionAnchorCommand_0;
	public static String TextDirectEditManager_9;
	public static String SetConstraintCommand_0;
	public static String ToggleCommentExpandCommand_0;
	public static String ToggleCommentExpandCommand_1;
	public static String ToggleCommentExpandCommand_2;
	public static String ToggleCommentExpandCommand_3;
	public static String SetBendpointsCommand_0;
	public static String OperationDirectEditPolicy_0;
	public static String SetConnectionAnchorCommand_2;
	public static String SetCompartmentCollapsedCommand_1;
	public static String TextDirectEditManager_8;
	public static String SetConnectionAnchorCommand_3;
	
	public static String InsertIntoDiagramOperation_1;
	public static String InsertIntoDiagramOperation_2;
	public static String InsertIntoDiagramOperation_3;
	public static String CustomTextCellEditor_1;
	public static String CustomTextCellEditor_3;
	public static String CustomEdit_UnexpectedException1;
	public static String DiagramItemEditPart_1;
	public static String DecorationAwareDirectEditManager_3;
	public static String DiagramsEditPartFactory_0;
	public static String DiagramsEditPartFactory_1;
	public static String DiagramsEditPartFactory_2;
	public static String CommentFigure_0;
	
	public static String CommentPropertySection_0;
	public static String CommentPropertySection_1;
	public static String CommentPropertySection_2;
	public static String CommentPropertySection_4;
	public static String CommentPropertySection_5;
	public static String CommentPropertySection_6;
	public static String CommentPropertySection_7;
	public static String CommentPropertySection_8;
	public static String CommentPropertySection_9;
	public static String CommentPropertySection_10;
	/**
	 * EditorActionBarContributor uses this as the label of the grid-visibility retarget action, so
	 * its text appears in the View menu.
	 */
	public static String EditorActionBarContributor_0;
	public static String AddComment;
	public static String NamedElementPropertySection_0;
	public static String CustomEditHandler_0;
	public static String CustomEditHandler_1;
	public static String CustomTextCellEditor_0;
	public static String ReconnectDependencyCommand_0;
	public static String UMLElementDropHandler_0;
	/**
	 * Adding a field here without a matching key in the bundle does not fail at load time. The
	 * editor shows the placeholder text instead, so each new field needs its key added to the
	 * properties file.
	 */
	public static String AppearancePropertySection_18;
}
