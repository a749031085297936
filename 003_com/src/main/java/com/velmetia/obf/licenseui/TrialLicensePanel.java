/*
 * Panel for the trial license: it shows the trial's status in the license link and, only while it
 * is the page's active panel and the trial has expired, a register label and a Continue trial
 * button that opens the registration dialog. It overrides the text builders so details name the
 * product and the trial's own end date, and errors are chosen by the trial status. Refreshing the
 * link also updates the button visibility, so provider change events keep both in step.
 */
package com.velmetia.obf.licenseui;

import com.velmetia.obf.exception.LicenseException;

import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.licensing.TrialLicenseAware.TrialStatus;
import com.velmetia.registration.RegistrationDialog;

import java.text.DateFormat;
import java.text.MessageFormat;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class TrialLicensePanel extends LicensePanel {

  private final TrialLicense trialLicense;
  private Button continueButton;
  private Label registerLabel;

  public TrialLicensePanel(TrialLicense trialLicense, PreferencePage page) {
    super(trialLicense, page);
    this.trialLicense = trialLicense;
  }

  protected Control createContents(Composite parent) {
    // The link spans both columns; the label and the button share the row below it.
    licenseLink = new Link(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
    final GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true, 2, 1);
    data.minimumHeight = 40;
    licenseLink.setLayoutData(data);
    licenseLink.setBackground(parent.getBackground());

    registerLabel = new Label(parent, SWT.NONE);
    registerLabel.setText("Register now to continue trial");
    GridDataFactory.swtDefaults()
        .align(SWT.BEGINNING, SWT.CENTER)
        .grab(true, false)
        .applyTo(registerLabel);

    continueButton = new Button(parent, SWT.PUSH);
    continueButton.setText("Continue trial");
    GridDataFactory.swtDefaults()
        .align(SWT.END, SWT.CENTER)
        .applyTo(continueButton);

    continueButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        TrialLicensePanel.this.register();
      }
    });

    // Runs after the label and button exist, since the overridden refreshLicenseLink touches them;
    // the page has no active panel yet at this point, so both start hidden.
    refreshLicenseLink();
    return parent;
  }

  private void register() {
    Shell shell = getPreferencePage().getShell();
    // Only a confirmed dialog refreshes the status text.
    if (new RegistrationDialog(shell).open() == Window.OK) {
      refreshLicenseLink();
    }
  }

  @Override
  protected void loadValues() {
    // trial license does not have any editable values
  }

  public String getPageName() {
    return "Trial LicenseProvider";
  }

  protected void setControlsEnabled(boolean activate) {
    licenseLink.setVisible(activate);
    updateButtonVisibility();
    if (activate) {
      // check if it needs to be created and available
      try {
        // When the provider has no license yet, the page message tells the user that confirming
        // creates one; a LicenseException here is ignored and the link text below reports the
        // state instead.
        License lic = getLicenseInfo();
        if (lic == null) {
          getPreferencePage().setMessage("Confirm settings to create a new trial license.");
        }
      } catch (LicenseException e) {
        // do nothing
      }
      this.refreshLicenseLink();
    }
  }

  protected int getColumnCount() {
    return 2;
  }

  @Override
  protected void refreshLicenseLink() {
    super.refreshLicenseLink();
    updateButtonVisibility();
  }

  private void updateButtonVisibility() {
    // The cast requires this panel to sit on a LicensePreferencePage.
    boolean enable = ((LicensePreferencePage) page).getActivePanel() == this
        && trialLicense.getTrialStatus() == TrialStatus.TRIAL_EXPIRED;
    if (enable) {
      registerLabel.setVisible(true);
      continueButton.setVisible(true);
    } else {
      registerLabel.setVisible(false);
      continueButton.setVisible(false);
    }
  }

  protected License getLicenseInfo() {
    // the core's trial holds the licence of the server or, else, of the local trial
    return this.trialLicense.getLicense();
  }

  @Override
  protected void appendLicenseDetails(StringBuilder sb, final License license) {
    sb.append(describeLicense(license)).append(".");
    // For floating licenses the end date is also reported as the time of the next online
    // validation, in short date and time style.
    if (license.getClientType() == License.ClientType.FLOATING) {
      String nextCheckTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
          .format(license.getEndDate().getTime());
      sb.append(MessageFormat.format(" Next automatic online validation required at {0}.",
          nextCheckTime));
    }
  }

  @Override
  protected String describeLicense(License l) {
    // The date comes from the trial info rather than from the license's own end date, and is empty
    // when there is no trial info.
    String endDate = formatExpiryDate();
    String productName = l.getProductCode().getName();
    return MessageFormat.format("Trial license for {0} valid until {1}", productName, endDate);
  }

  @Override
  protected void appendError(StringBuilder sb, LicenseException e) {
    // TRIAL_EXPIRED shows only the expiry date, with no shop link; TRIAL_EXPANSION_AVAILABLE adds
    // the base error text on a new line; TRIAL_AVAILABLE only notes that no trial was started, and
    // any other status appends the base error text and shop link.
    switch (this.trialLicense.getTrialStatus()) {
      case TRIAL_EXPIRED:
        String endDate = formatExpiryDate();
        sb.append(MessageFormat.format("Trial expired on {0}", endDate));
        break;
      case TRIAL_EXPANSION_AVAILABLE:
        endDate = formatExpiryDate();
        sb.append(MessageFormat.format("Trial expired on {0}", endDate)).append("\n");
        super.appendError(sb, e);
        break;
      default:
        if (this.trialLicense.getTrialStatus() == TrialStatus.TRIAL_AVAILABLE) {
          sb.append("(No trial license activated yet.)");
        } else {
          sb.append("(Cannot activate trial license.)");
          super.appendError(sb, e);
        }
    }
  }

  private String formatExpiryDate() {
    final LicensePeriod term = this.trialLicense.getTrialInfo();
    if (term == null) {
      return "";
    }
    final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    // Uses the medium date style of the default locale, as the base describeLicense does.
    return df.format(term.getEndDate().getTime());
  }
}
