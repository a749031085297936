/*
 * Lets the user decide, before a reverse-engineering import, which source changes to take into the
 * model. Four radio buttons set presets, a checkbox tree lists the changed, removed and added
 * resources under their ChangeKind, and a check box sets don't-ask-again. All of them write into
 * the ResourceChanges passed in, which the caller reads after open() returns OK. Listeners added
 * in createDialogArea keep the radios, tree, check box and settings consistent; for example,
 * editing the tree switches to the custom radio and clears don't-ask-again.
 */
package com.velmetia.obf.reverseui;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;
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

public class ReverseFilesDialog extends TitleAreaDialog {

    private final TriggerReason reason;
    private final ResourceChanges settings;

    /**
     * These values serve as both the minimum and the initial size, so the resizable dialog opens
     * at its smallest allowed size of 610 by 420.
     */
    private static final int WIDTH = 610;
    private static final int HEIGHT = 420;

    /**
     * Each reason carries the text setMessage shows under the title. The text is read from
     * Messages when the enum is first loaded.
     */
    public static enum TriggerReason {
        SOURCE_CHANGED_WHILE_MODEL_CLOSED(Messages.ReverseFilesDialog_ReverseTriggerMessage_SourceChangedWhileModelClosed),
        SOURCE_CHANGED_WHILE_MODEL_OPENED(Messages.ReverseFilesDialog_ReverseTriggerMessage_SourceChangedWhileModelOpened);

        String message;

        TriggerReason(final String message) {
            this.message = message;
        }
    }

    /**
     * Only its identity matters. It is the tree's input, so CheckedStateSyncListener recognises
     * ChangeKind group nodes by their parent being this object.
     */
    public static final Object treeInput = new Object();

    public ReverseFilesDialog(TriggerReason reason, ResourceChanges settings, Shell parentShell) {
        super(parentShell);
        this.reason = reason;
        this.settings = settings;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setMinimumSize(WIDTH, HEIGHT);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.ReverseFilesDialog_ProductName);

        setTitle(Messages.ReverseFilesDialog_Title);
        setMessage(reason.message);

        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        composite.setLayoutData(gd);

        Label label = new Label(composite, SWT.NONE);
        label.setFont(FontFactory.getFont("Segoe UI", 9, SWT.BOLD));//$NON-NLS-1$
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.verticalIndent = 10;
        gd.horizontalIndent = 10;
        label.setLayoutData(gd);
        label.setText("Configure Reverse Engineering");

        // The four radios share one composite, so a user click on one makes SWT deselect the
        // others. No radio is selected when the dialog opens.
        final Button syncAll = new Button(composite, SWT.RADIO);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.horizontalIndent = 10;
        syncAll.setLayoutData(gd);
        syncAll.setText(Messages.ReverseFilesDialog_SyncAllButtonLabel);

        final Button syncChanged = new Button(composite, SWT.RADIO);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.horizontalIndent = 10;
        syncChanged.setLayoutData(gd);
        syncChanged.setText(Messages.ReverseFilesDialog_SyncChangedButtonLabel);

        final Button disable = new Button(composite, SWT.RADIO);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.horizontalIndent = 10;
        disable.setLayoutData(gd);
        disable.setText(Messages.ReverseFilesDialog_DisableReverseButtonLabel);

        final Button custom = new Button(composite, SWT.RADIO);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.horizontalIndent = 10;
        custom.setLayoutData(gd);
        custom.setText(Messages.ReverseFilesDialog_CustomButtonLabel);

        final CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(composite, SWT.BORDER);
        // The raw casts require settings to also be a ResourceChangeSet at run time; otherwise a
        // ClassCastException is thrown here.
        final ChangeTreeContentProvider contentProvider = new ChangeTreeContentProvider(true, (ResourceChangeSet) settings);
        treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        treeViewer.setContentProvider(contentProvider);
        // The input is set before setSubtreeChecked so that the three kind nodes exist. Every
        // group and resource starts checked.
        treeViewer.setInput(treeInput);
        treeViewer.setSubtreeChecked(ChangeKind.CHANGED_RESOURCES, true);
        treeViewer.setSubtreeChecked(ChangeKind.REMOVED_RESOURCES, true);
        treeViewer.setSubtreeChecked(ChangeKind.ADDED_RESOURCES, true);
        treeViewer.setLabelProvider(new ReverseLabelProvider((ResourceChangeSet) settings));

        final Button dontAskAgain = new Button(composite, SWT.CHECK);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.verticalIndent = 10;
        dontAskAgain.setLayoutData(gd);
        dontAskAgain.setText(Messages.ReverseFilesDialog_CheckboxDontAskMeAgainLabel);
        // The flag is toggled, not set, so it stays right only while each change of the box's
        // state produces exactly one toggle. User clicks toggle here, and programmatic changes
        // toggle in ButtonToggleListener.
        dontAskAgain.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                settings.toggleDontAskAgain();
            }
        });

        // Each radio gets a ChangeSelectionAdapter with its own three flags: all true for syncAll,
        // the second false for syncChanged, all false for disable. It also gets listeners for the
        // check box and button state, which SWT calls in the order added.
        syncAll.addSelectionListener(new ChangeSelectionAdapter(true, true, true, contentProvider, (ResourceChangeSet) settings, treeViewer));
        syncAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dontAskAgain.setEnabled(true);
                setOkEnabled(true);
            }
        });

        syncChanged.addSelectionListener(new ChangeSelectionAdapter(true, false, true, contentProvider, (ResourceChangeSet) settings, treeViewer));
        syncChanged.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dontAskAgain.setEnabled(true);
                setOkEnabled(true);
            }
        });

        disable.addSelectionListener(new ChangeSelectionAdapter(false, false, false, contentProvider, (ResourceChangeSet) settings, treeViewer));
        // Choosing disable checks don't-ask-again and greys it out, so that choice is stored as
        // not asking again.
        disable.addSelectionListener(new ButtonToggleListener(dontAskAgain, true, settings));
        disable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) { setOkEnabled(false); }
        });

        // Choosing custom clears don't-ask-again, and the next listener also greys it out.
        custom.addSelectionListener(new ButtonToggleListener(dontAskAgain, false, settings));
        custom.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dontAskAgain.setEnabled(false);
                setOkEnabled(true);
            }
        });

        // Order matters. The sync listener first updates the model and the children's checks, then
        // don't-ask-again is cleared, then the radios switch to custom.
        treeViewer.addCheckStateListener(new CheckedStateSyncListener(contentProvider, (ResourceChangeSet) settings, treeViewer));
        treeViewer.addCheckStateListener(new ButtonToggleListener(dontAskAgain, false, settings));
        treeViewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                // setSelection fires no selection event, and radio grouping applies only to
                // clicks. So every radio is set by hand, and the custom radio's own listeners do
                // not run.
                custom.setSelection(true);
                syncAll.setSelection(false);
                syncChanged.setSelection(false);
                disable.setSelection(false);
                setOkEnabled(true);
            }
        });

        // This is set last. setSelection fires no event, so it does not toggle the flag it copies.
        dontAskAgain.setSelection(settings.isDontAskAgain());

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // The cancel button keeps CANCEL_ID but gets its own label.
        final Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        cancelButton.setText(Messages.ReverseFilesDialog_CancelButtonLabel);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(WIDTH, HEIGHT);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    private void setOkEnabled(boolean ok) {
        // getButton returns null until the button bar has been created, hence the check.
        final Button button = getButton(IDialogConstants.CANCEL_ID);
        if (button != null) {
            button.setEnabled(ok);
        }
    }

}
