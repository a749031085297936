/*
 * Shows the license agreement and the privacy policy in two tabs, taken from LicenseConditions
 * when those are given and from the License otherwise. With conditions, Accept stays disabled
 * until both checkboxes are ticked, and okPressed calls conditions.accept(). Without conditions,
 * the dialog only shows when the license was accepted and offers a single OK. Radio buttons switch
 * the locale used for the license text. A link writes both texts to temporary HTML files and opens
 * them outside the dialog. Each text uses a Browser when one can be created and falls back to a
 * read-only Text with the tags stripped.
 */
package com.velmetia.umllab.licensing.dialogs;

import com.velmetia.logging.StatusMessage;
import com.velmetia.logging.MessageStatus;
import com.velmetia.obf.errors.ErrorReporter;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicenseConditions;
import com.velmetia.umllab.ui.licensing.LicensingMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * @file LicenseAgreementDialog.java
 * The license agreement dialog allows to show the license conditions to the user.
 * In case the conditions have been updated the text will contain a notification.
 *
 */
public class LicenseAgreementDialog extends TitleAreaDialog {

    /**
     * Holds either a Browser or a Text, decided when the control is created. setControlText
     * branches on which type it actually is.
     */
    private Control licenseTextControl;
    private Control privacyTextControl;
    /**
     * Set only in okPressed, so it stays false when the dialog is declined or closed some other
     * way.
     */
    private boolean accepted = false;
    private Button licenseCheckbox;
    private Button privacyCheckbox;

    private final LicenseConditions conditions;
    private final License license;
    /**
     * Starts from the JVM default locale. The language radios replace it with GERMANY or US.
     */
    private Locale locale = Locale.getDefault();

    /**
     * Attached to both checkboxes. Each click checks both boxes again and enables OK only while
     * both are ticked. It exists only when conditions is not null, which is the only case where
     * the checkboxes are created.
     */
    private class AcceptanceListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            Button okButton = getButton(IDialogConstants.OK_ID);
            if (licenseCheckbox.getSelection() && privacyCheckbox.getSelection()) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * At least one of conditions and license must be non-null. When conditions is null, every text
     * and the acceptance date are read from license.
     */
    public LicenseAgreementDialog(final Shell parent, final LicenseConditions conditions, final License license) {
        super(parent);
        this.conditions = conditions;
        this.license = license;
        setBlockOnOpen(true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // Both branches below call setTitle again, so the title shown is the fixed text set there.
        if (conditions !=null) {
        	setTitle(conditions.getName());
        }
        else {
        	setTitle(license.getName());
        }
        if (conditions != null) {
            setTitle("Acknowledge license conditions");
            if (conditions.isUpdated()) {
                setMessage(LicensingMessages.UMLLabLicensing_recentTermsUpdate, IMessageProvider.INFORMATION);
            } else {
                setMessage("Please accept the license conditions and privacy policy in order to proceed.");
            }
        } else {
            setTitle("License conditions");
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            // Without conditions the dialog is read-only, and the message gives the stored
            // acceptance time in medium date and time style.
            setMessage("License has been accepted on " + df.format(license.getAcceptanceDate().getTime()));
        }

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(container);

        // The tab folder spans both grid columns, keeps a height of at least 300 px and asks for a
        // width of 600 px.
        final TabFolder tabFolder = new TabFolder(container, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
        gd.horizontalSpan = 2;
        gd.minimumHeight = 300;
        gd.widthHint = 600;
        tabFolder.setLayoutData(gd);

        // check whether we can use the browser element
        try {
        	// The Browser constructor throws SWTError when no browser engine is available, and a
        	// read-only wrapped Text takes its place. The two controls are tried separately.
        	licenseTextControl = new Browser(tabFolder, SWT.NONE);
        } catch( SWTError e ) {
        	licenseTextControl = new Text( tabFolder, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        }
        try {
        	privacyTextControl = new Browser(tabFolder, SWT.NONE);
        } catch( SWTError e ) {
        	privacyTextControl = new Text( tabFolder, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        }
        
        TabItem licenseTab = new TabItem(tabFolder, SWT.NONE);
        licenseTab.setText("License Agreement");
        licenseTab.setControl(licenseTextControl);
        TabItem privacyTab = new TabItem(tabFolder, SWT.NONE);
        privacyTab.setText("Privacy Policy");
        privacyTab.setControl(privacyTextControl);

        // True only for the exact locales de_DE or de. For example, de_AT equals neither, so the
        // English radio starts selected even though the text was loaded for de_AT.
        boolean initialLanguageGerman = Locale.GERMANY.equals(locale) || Locale.GERMAN.equals(locale);
        // Fills both tabs before the language radios exist, using the starting locale.
        refreshTexts();

        Group langGroup = new Group(container, SWT.NONE);
        langGroup.setText("Language");
        RowLayout rl_langGroup = new RowLayout(SWT.HORIZONTAL);
        rl_langGroup.spacing = 10;
        langGroup.setLayout(rl_langGroup);
        GridData langGroupGd = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
        langGroup.setLayoutData(langGroupGd);

        Button germanButton = new Button(langGroup, SWT.RADIO);
        germanButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The locale change affects only the license text, because the privacy policy is
                // fetched without a locale.
                locale = Locale.GERMANY;
                refreshTexts();
            }
        });
        germanButton.setSelection(initialLanguageGerman);
        germanButton.setText("Deutsch");
        Button englishButton = new Button(langGroup, SWT.RADIO);
        englishButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                locale = Locale.US;
                refreshTexts();
            }
        });
        englishButton.setSelection(!initialLanguageGerman);
        englishButton.setText("English");
        
        
        // Both boxes start unticked, which matches the Accept button being disabled in
        // createButtonsForButtonBar.
        if( conditions!=null ) {
            licenseCheckbox = new Button(container, SWT.CHECK);
            GridData licenseCheckboxLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            licenseCheckboxLayoutData.verticalIndent = 10;
            licenseCheckbox.setLayoutData(licenseCheckboxLayoutData);
            licenseCheckbox.setText("I accept the license agreement");
            licenseCheckbox.setSelection(false);

            privacyCheckbox = new Button(container, SWT.CHECK);
            privacyCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
            privacyCheckbox.setText("I accept the privacy policy");
            privacyCheckbox.setSelection(false);

            licenseCheckbox.addSelectionListener(new AcceptanceListener());
            privacyCheckbox.addSelectionListener(new AcceptanceListener());
        }
        
        // In the two-column grid, the link sits next to the language group when there are no
        // checkboxes. When the checkboxes exist, it moves to a new row below them, because they
        // span both columns.
        Link viewInTextEditor = new Link(container, SWT.NONE);
        viewInTextEditor.setText("Open text in <a>external viewer</a>.");
        viewInTextEditor.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        viewInTextEditor.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		openTextInViewer();
        	}
		});
        
        // initialize size
        container.setSize(700, 700);
        
        return container;
    }

	/**
	 * Reloads both tabs. The license text follows the current locale, and the privacy policy comes
	 * from the same source without a locale.
	 */
	private void refreshTexts() {
		String licenseContent = conditions != null ? conditions.getLicenseText(locale) : license.getLicenseText(locale);
        String privacyContent = conditions != null ?conditions.getPrivacyPolicy() : license.getPrivacyPolicy();
        setControlText(licenseTextControl, licenseContent);
        setControlText(privacyTextControl, privacyContent);
	}
	
    /**
     * A Browser renders the HTML as it is, while a Text receives the output of stripHtml.
     */
    private void setControlText(Control control, String text) {
        if (control instanceof Browser) {
            ((Browser)control).setText(text);
        } else {
            ((Text)control).setText(stripHtml(text));
        }
    }
    
    /**
     * Tags are removed first and entities decoded after. For example, "<p>A &amp; B</p>" becomes
     * "A & B", while an encoded "&lt;b&gt;" ends up as a literal "<b>".
     */
    private String stripHtml(String html) {
    	return StringEscapeUtils.unescapeHtml(html.replaceAll("<[^>]*>", ""));
    }

    /**
     * With conditions, Accept starts disabled and is not the default button, and Decline is the
     * standard cancel. Without conditions, a single default OK is created.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        if( conditions!=null ) {
        	createButton(parent, IDialogConstants.OK_ID, "Accept", false);
        	createButton(parent, IDialogConstants.CANCEL_ID, "Decline", false);
        	getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
        	createButton(parent, IDialogConstants.OK_ID, "OK", true);
        }
    }

    @Override
    protected void okPressed() {
        // Set in both modes, so isAccepted is also true when a read-only dialog is closed with OK.
        accepted = true;
        if (conditions != null) {
            // Acceptance is recorded before super.okPressed closes the dialog.
            conditions.accept();
        }
        super.okPressed();
    }
    
    /**
     * Writes and opens the license text for the current locale, then the privacy policy, each as
     * its own file.
     */
    void openTextInViewer() {
    	writeTempAndLaunch(conditions != null ? conditions.getLicenseText(locale) : license.getLicenseText(locale), "UMLLab-licenseConditions");
        writeTempAndLaunch(conditions != null ? conditions.getPrivacyPolicy() : license.getPrivacyPolicy(), "UMLLab-privacyPolicy");
	}

	private void writeTempAndLaunch(String content, String fileNamePrefix) {
		try {
			// createTempFile puts a generated part between the prefix and the ".html" suffix. The
			// suffix lets the system pick a program that handles HTML.
			File tempFile = File.createTempFile(fileNamePrefix, ".html");
			// The file is written in the platform default charset.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), Charset.defaultCharset()));
			writer.write(content);
			writer.close();
			Program.launch(tempFile.getAbsolutePath());
		} catch (IOException e) {
			// Only an IOException is reported, through ErrorReporter with the title "Show license
			// conditions". The dialog stays open.
			MessageStatus error = new MessageStatus(StatusMessage.ERROR_SHOW_LICENSECONDITIONS, e);
			ErrorReporter.getInstance().report(error.getMessage(), "Show license conditions", error);
		}
	}
	
    /**
     * Meaningful once open() has returned.
     */
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    protected boolean isResizable() {
        // Lets the user resize the dialog, which the tab folder can use because it fills the
        // container.
        return true;
    }

}
