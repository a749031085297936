package com.velmetia.obf.reverseui;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills each public static String field from the bundle key of the same name. For example,
 * ReverseFilesDialog_Title comes from messages.properties under
 * com/velmetia/codegen/reverse/ui. Renaming a field without renaming its key leaves a
 * missing-message placeholder.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.velmetia.codegen.reverse.ui.messages"; //$NON-NLS-1$

    public static String ReverseFilesDialog_CancelButtonLabel;
    public static String ReverseFilesDialog_CheckboxDontAskMeAgainLabel;
    public static String ReverseFilesDialog_CustomButtonLabel;
    public static String ReverseFilesDialog_DisableReverseButtonLabel;
    public static String ReverseFilesDialog_ProductName;
    public static String ReverseFilesDialog_ReverseTriggerMessage_SourceChangedWhileModelClosed;
    public static String ReverseFilesDialog_ReverseTriggerMessage_SourceChangedWhileModelOpened;
    public static String ReverseFilesDialog_SyncAllButtonLabel;
    public static String ReverseFilesDialog_SyncChangedButtonLabel;
    public static String ReverseFilesDialog_Title;
    public static String ReverseFilesFeedback_FailedFilesDialogDescription;
    public static String ReverseFilesFeedback_FailedFilesDialogTitle;
    public static String ReverseFilesFeedback_ImportChangedFilesJobName;
    public static String ReverseFilesFeedback_ModelAndCodeOutOfSync;
    public static String ReverseFilesFeedback_ModelAndCodeOutOfSyncDescription;
    public static String ReverseFilesFeedback_RecreateCodeDetailsJobName;
    public static String ReverseFilesFeedback_ReloadTemplatesDescription;
    public static String ReverseFilesFeedback_ReloadTemplatesTitle;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Never instantiated; only the static fields are read.
     */
    private Messages() { }
}
