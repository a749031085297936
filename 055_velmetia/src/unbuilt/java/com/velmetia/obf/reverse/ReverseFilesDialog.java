/*
 * Builds a title-area dialog with four radio choices (sync all, sync changed, disable, custom), a
 * checkbox tree of added, changed and removed resources, and a don't-ask-again checkbox. The
 * tree's content and label providers, the radio adapters and the check listeners all work on the
 * one ResourceChanges object, so the caller reads the user's choices from it after open returns.
 * Listeners keep the controls consistent: a tree check selects the custom radio, disabling reverse
 * forces and locks the checkbox, and Cancel is greyed out while disable is chosen.
 */
package com.velmetia.obf.reverse;

import com.velmetia.obf.reverseui.ChangeSelectionAdapter;
import com.velmetia.obf.reverseui.ChangeTreeContentProvider;
import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.resources.FontFactory;
import com.velmetia.obf.reverse.persistence.ResourceChanges;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user choose which file groups to import into the model after a source change. Each
 * click is written straight into the reverse config, which this class also uses as the ResourceChangeSet.
 */
public class ReverseFilesDialog extends TitleAreaDialog {

    /**
     * Says what prompted the dialog; its message becomes the text under the title.
     */
    public enum ReverseTrigger {
        SOURCE_CHANGED_WHILE_MODEL_CLOSED(Messages.ReverseFilesDialog_ReverseTriggerMessage_SourceChangedWhileModelClosed),
        SOURCE_CHANGED_WHILE_MODEL_OPENED(Messages.ReverseFilesDialog_ReverseTriggerMessage_SourceChangedWhileModelOpened);

        String message;

        private ReverseTrigger(final String message) {
            this.message = message;
        }
    }

    /**
     * The tree's root input. SubtreeCheckListener compares a node's parent to it to recognize the
     * group nodes.
     */
    public static final Object ROOT_INPUT = com.velmetia.obf.reverseui.ReverseFilesDialog.treeInput;
    
    /**
     * In pixels; getInitialSize also returns these, so the dialog opens at its minimum size.
     */
    private static final int MIN_WIDTH = 610;
    private static final int MIN_HEIGHT = 420;
    
    private final ReverseTrigger trigger;
    private final ResourceChanges reverseConfig;
    
    public ReverseFilesDialog(final ReverseTrigger trigger, final ResourceChanges reverseConfig, final Shell parentShell) {
        super(parentShell);
        this.trigger = trigger;
        this.reverseConfig = reverseConfig;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        // Resizing is allowed by isResizable, but the shell never shrinks below 610 by 420.
        newShell.setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        this.getShell().setText(Messages.ReverseFilesDialog_ProductName);
        this.setTitle(Messages.ReverseFilesDialog_Title);
        this.setMessage(this.trigger.message);

        Composite sea = new Composite(parent, SWT.NONE);
        sea.setLayout(new GridLayout(1, false));
        GridData sgd = new GridData(GridData.FILL_BOTH);
        sea.setLayoutData(sgd);
        
        Label sectionLabel = new Label(sea, SWT.NONE);
        // A fixed bold 9-point font from FontFactory.
        sectionLabel.setFont(FontFactory.getFont("Segoe UI", 9, SWT.BOLD));
        GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd1.verticalIndent = 10;
        gd1.horizontalIndent = 10;
        sectionLabel.setLayoutData(gd1);
        sectionLabel.setText("Configure Reverse Engineering");
        
        // Create controls
        Button syncAll = new Button(sea, SWT.RADIO);
        // No radio is selected at first, so the user's first choice sets the state.
        GridData rgd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        rgd1.horizontalIndent = 10;
        syncAll.setLayoutData(rgd1);
        syncAll.setText(Messages.ReverseFilesDialog_SyncAllButtonLabel);
        Button syncChanged = new Button(sea, SWT.RADIO);
        GridData rgd2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        rgd2.horizontalIndent = 10;
        syncChanged.setLayoutData(rgd2);
        syncChanged.setText(Messages.ReverseFilesDialog_SyncChangedButtonLabel);
        Button disableReverse = new Button(sea, SWT.RADIO);
        GridData rgd3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        rgd3.horizontalIndent = 10;
        disableReverse.setLayoutData(rgd3);
        disableReverse.setText(Messages.ReverseFilesDialog_DisableReverseButtonLabel);
        Button customButton = new Button(sea, SWT.RADIO);
        GridData rgd4 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        rgd4.horizontalIndent = 10;
        customButton.setLayoutData(rgd4);
        customButton.setText(Messages.ReverseFilesDialog_CustomButtonLabel);

        // Create custom tree
        CheckboxTreeViewer ctv = new CheckboxTreeViewer(sea, SWT.BORDER);
        // The same config object is passed, cast, as the ResourceChangeSet, so the tree reads and writes
        // the file selections on it.
        ChangeTreeContentProvider contentProvider = new ChangeTreeContentProvider(true, (ResourceChangeSet) this.reverseConfig);
        ctv.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        ctv.setContentProvider(contentProvider);
        ctv.setInput(ROOT_INPUT);
        // All three groups start fully checked. This runs before any check listener is added, so
        // it writes nothing into the config.
        ctv.setSubtreeChecked(ResourceChangeSet.ChangeKind.REMOVED_RESOURCES, true);
        ctv.setSubtreeChecked(ResourceChangeSet.ChangeKind.ADDED_RESOURCES, true);
        ctv.setSubtreeChecked(ResourceChangeSet.ChangeKind.CHANGED_RESOURCES, true);
        // Uses the same config, so the group labels show that config's list sizes.
        ctv.setLabelProvider(new CheckTreeLabelProvider((ResourceChangeSet) this.reverseConfig));

        // Create dontAskMeAgain
        Button dontAskAgain = new Button(sea, SWT.CHECK);
        GridData ghb = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        ghb.verticalIndent = 10;
        dontAskAgain.setLayoutData(ghb);
        dontAskAgain.setText(Messages.ReverseFilesDialog_CheckboxDontAskMeAgainLabel);

        // Each click flips the config flag once; since the box's starting selection is copied from
        // the config at the end, box and flag stay equal.
        dontAskAgain.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ReverseFilesDialog.this.reverseConfig.toggleDontAskAgain();
            }
        });
        // Each radio first gets a ChangeSelectionAdapter over the same provider, config and
        // viewer, with flags true/true/true here, true/false/true for syncChanged and all false
        // for disableReverse. A second listener then re-enables the checkbox and Cancel, undoing
        // the lock set by disable or custom.
        syncAll.addSelectionListener(new ChangeSelectionAdapter(true, true, true, contentProvider, (ResourceChangeSet) this.reverseConfig, ctv));
        syncAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                dontAskAgain.setEnabled(true);
                ReverseFilesDialog.this.setCancelEnabled(true);
            }
        });
        syncChanged.addSelectionListener(new ChangeSelectionAdapter(true, false, true, contentProvider, (ResourceChangeSet) this.reverseConfig, ctv));
        syncChanged.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                dontAskAgain.setEnabled(true);
                ReverseFilesDialog.this.setCancelEnabled(true);
            }
        });
        disableReverse.addSelectionListener(new ChangeSelectionAdapter(false, false, false, contentProvider, (ResourceChangeSet) this.reverseConfig, ctv));
        // Forces the checkbox checked and disabled, toggling the config flag only if the box was
        // unchecked; the next listener then disables Cancel.
        disableReverse.addSelectionListener(new ToggleButtonListener(dontAskAgain, true, this.reverseConfig));
        disableReverse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ReverseFilesDialog.this.setCancelEnabled(false);
            }
        });
        // Forces the checkbox unchecked and disabled; the following listener disables it again and
        // re-enables Cancel.
        customButton.addSelectionListener(new ToggleButtonListener(dontAskAgain, false, this.reverseConfig));
        customButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                dontAskAgain.setEnabled(false);
                ReverseFilesDialog.this.setCancelEnabled(true);
            }
        });

        // Custom listeners
        ctv.addCheckStateListener(new SubtreeCheckListener(contentProvider, (ResourceChangeSet) this.reverseConfig, ctv));
        // Check listeners run in the order added: the change is applied to the config above, this
        // one unchecks and locks the checkbox, and the next switches the radios to custom.
        ctv.addCheckStateListener(new ToggleButtonListener(dontAskAgain, false, this.reverseConfig));
        ctv.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(final CheckStateChangedEvent event) {
                // Set in code, so the custom radio's own selection listeners do not fire; the
                // checkbox lock comes from the listener above instead.
                customButton.setSelection(true);
                syncAll.setSelection(false);
                syncChanged.setSelection(false);
                disableReverse.setSelection(false);
                ReverseFilesDialog.this.setCancelEnabled(true);
            }
        });
        
        // Done last; setSelection does not fire widgetSelected, so the config flag is not toggled
        // here.
        dontAskAgain.setSelection(this.reverseConfig.isDontAskAgain());

        return sea;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // Keeps the standard Cancel id so setCancelEnabled can find it, but gives it its own
        // label.
        Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        cancelButton.setText(Messages.ReverseFilesDialog_CancelButtonLabel);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(MIN_WIDTH, MIN_HEIGHT);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    private void setCancelEnabled(final boolean enabled) {
        // getButton gives null until the button bar exists, so a call made before then does
        // nothing.
        Button cb = this.getButton(IDialogConstants.CANCEL_ID);
        if (cb != null) {
            cb.setEnabled(enabled);
        }
    }
}
