package com.velmetia.obf.licenseui;

import com.velmetia.obf.exceptions.InvalidLicenseException;
import com.velmetia.obf.exception.LicenseException;

import com.velmetia.obf.licensemodel.LicenseTerm;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.obf.licensing.ProductLicense;
import com.velmetia.obf.licensing.SubscriptionLicense;
import com.velmetia.licensing.TrialLicense;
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
    super((LicenseProvider) trialLicense, page);
    this.trialLicense = trialLicense;
  }

  protected Control createContents(Composite parent) {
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

    refreshLicenseLink();
    return parent;
  }

  private void register() {
    Shell shell = getPreferencePage().getShell();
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
        LicenseProvider lic = getLicenseInfo();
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
    boolean enable = ((LicensePreferencePage) page).getActivePanel() == this
        && trialLicense.getTrialState() == TrialLicense.TrialState.EXPIRED;
    if (enable) {
      registerLabel.setVisible(true);
      continueButton.setVisible(true);
    } else {
      registerLabel.setVisible(false);
      continueButton.setVisible(false);
    }
  }

  protected LicenseProvider getLicenseInfo() {
    if (this.trialLicense instanceof ProductLicense) {
      ProductLicense pLicense = (ProductLicense) this.trialLicense;
      return pLicense.getCurrentLicense() == null ? pLicense.getFallbackLicense()
          : pLicense.getCurrentLicense();
    } else if (this.trialLicense instanceof SubscriptionLicense) {
      return ((SubscriptionLicense) this.trialLicense).getSubscriptionLicense();
    }
    return this.trialLicense.getCurrentLicense();
  }

  @Override
  protected void appendLicenseDetails(StringBuilder sb, final LicenseProvider license) {
    sb.append(describeLicense(license)).append(".");
    if (license.getType() == LicenseProvider.LicenseType.ONLINE) {
      String nextCheckTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
          .format(license.getValidUntil().getTime());
      sb.append(MessageFormat.format(" Next automatic online validation required at {0}.",
          nextCheckTime));
    }
  }

  @Override
  protected String describeLicense(LicenseProvider l) {
    String endDate = formatExpiryDate();
    String productName = l.getProduct().getName();
    return MessageFormat.format("Trial license for {0} valid until {1}", productName, endDate);
  }

  @Override
  protected void appendError(StringBuilder sb, InvalidLicenseException e) {
    switch (this.trialLicense.getTrialState()) {
      case EXPIRED:
        String endDate = formatExpiryDate();
        sb.append(MessageFormat.format("Trial expired on {0}", endDate));
        break;
      case EXPIRED_INVALID:
        endDate = formatExpiryDate();
        sb.append(MessageFormat.format("Trial expired on {0}", endDate)).append("\n");
        super.appendError(sb, e);
        break;
      default:
        if (this.trialLicense.isActivatable()) {
          sb.append("(No trial license activated yet.)");
        } else {
          sb.append("(Cannot activate trial license.)");
          super.appendError(sb, e);
        }
    }
  }

  private String formatExpiryDate() {
    final LicenseTerm term = this.trialLicense.getTerm();
    if (term == null) {
      return "";
    }
    final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return df.format(term.getEndDate().getTime());
  }
}
