/*
 * Holds the localized texts of the reverse dialog and the feedback handler. The static initializer
 * fills each public static field from the properties bundle named by BUNDLE_NAME, matching each
 * key to the field of the same name.
 */
package com.velmetia.obf.reverse;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Renaming a field means renaming its key in that bundle too, because NLS gives a field with
     * no matching key a missing-message text instead of a translation.
     */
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
     * Only the static fields are used, so no instances are made.
     */
    private Messages() {
    }
}
