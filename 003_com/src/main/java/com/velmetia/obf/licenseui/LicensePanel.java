/*
 * Base for one license option on the license preference page: a subclass builds its widgets in
 * createContents and sets the shared licenseLink, and this class turns the provider's current
 * license, or the failure to get one, into that link's text. buildControls must run once the
 * parent composite exists; it wires link clicks to handleLink and subscribes to the provider, so
 * each change event rebuilds the text, and dispose unsubscribes. performOk activates the provider
 * and reports failure as a page error message. Subclasses tailor the text by overriding
 * getLicenseInfo, describeLicense, appendLicenseDetails and appendError.
 */
package com.velmetia.obf.licenseui;

import com.velmetia.licensing.dialogs.TermsDialog;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.licensing.BaseLicenseProvider;
import com.velmetia.licensing.ChangeEvent;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.ChangeListener;
import com.velmetia.obf.model.License;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.ui.licensing.LicensingMessages;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.emf.util.HttpClientUtils;

import java.text.DateFormat;
import java.text.MessageFormat;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public abstract class LicensePanel implements ChangeListener {

  /**
   * Appended at the end of every error text built by the base appendError.
   */
  protected final String shopLink = LicensingMessages.UMLLabLicensing_shopLink;

  final BaseLicenseProvider license;
  final PreferencePage page;

  /**
   * Created by the subclass in createContents; while it is null or disposed, refreshLicenseLink
   * does nothing, and buildControls adds no click listener if it is null.
   */
  protected Link licenseLink;

  public LicensePanel(BaseLicenseProvider license, PreferencePage page) {
    this.license = license;
    this.page = page;
  }

  /**
   * Receives the clicked anchor's text: the license text key opens the terms dialog, an http
   * address is passed through appendOriginToString and opened with the system program, and
   * anything else is ignored.
   */
  protected void handleLink(String text) {
    if (text.startsWith(LicensingMessages.UMLLabLicensing_licenseTextKey)) {
      showLicenseText();
    } else if (text != null && text.startsWith("http://")) {
      Program.launch(HttpClientUtils.appendOriginToString(text));
    }
  }

  protected boolean hasLicenseText() {
    return this.license.getLicenseText() != null;
  }

  protected void showLicenseText() {
    if (license != null && license.getLicenseText() != null) {
      final TermsDialog dialog = new TermsDialog(page.getShell(), null, license);
      dialog.open();
    }
  }

  /** Retrieves the information from the given license holder and composes a message from it. */
  protected void refreshLicenseLink() {
    if (licenseLink == null || licenseLink.isDisposed()) {
      return;
    }
    final StringBuilder sb = new StringBuilder(200);
    // A null license gives the no-valid-license text plus the shop link, and an expired one gives
    // its exception message instead; any other LicenseException is only logged, so the link text
    // ends up empty.
    try {
      final License license = getLicenseInfo();
      if (license != null) {
        appendLicenseDetails(sb, license);
      } else {
        appendError(sb, null);
      }
    } catch (LicenseExpiredException e) {
      appendError(sb, e);
    } catch (LicenseException e) {
      // unexpected error
      UmlLabLogger.getInstance().log(LicensingMessages.UMLLabLicensing_cannotRetrieve,
          LicenseManager.encodeStackTrace(e), new Object[0]);
    }
    final String text = sb.toString();
    // SWT widgets may only be changed on the UI thread, so the text is applied asynchronously; the
    // disposed check is repeated because the link can be disposed before the runnable runs, and
    // the parent layout lets the wrapped link resize to the new text.
    UmlLabPlugin.getStandardDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        if (!licenseLink.isDisposed()) {
          licenseLink.setText(text);
          licenseLink.getParent().layout();
        }
      }
    });
  }

  protected void appendError(StringBuilder sb, LicenseException e) {
    // tell about invalid license (if any) and shop link
    if (e != null) {
      sb.append(e.getMessage()).append(" - ");
    } else {
      sb.append(LicensingMessages.UMLLabLicensing_noValidLicense);
    }
    sb.append(shopLink);
  }

  protected void appendLicenseDetails(final StringBuilder sb, final License license) {
    // a licence of the core names no owner and no issuer
    sb.append(describeLicense(license));
    sb.append('.');
  }

  protected String describeLicense(License license) {
    final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
    // Fills the localized info pattern with the formatted client type, the product name and the
    // start and end dates in the default locale's medium date style.
    return MessageFormat.format(LicensingMessages.UMLLabLicensing_licenseInfo,
        formatLicenseType(license.getClientType()),
        1,
        license.getProductCode().getName(),
        format.format(license.getStartDate().getTime()),
        format.format(license.getEndDate().getTime()));
  }

  /**
   * Example: FLOATING becomes Floating followed by the license suffix; an underscore becomes a
   * space and starts a new word, while other non-letters are copied without starting one, so A1B
   * becomes A1b.
   */
  protected String formatLicenseType(License.ClientType type) {
    String input = type.toString();
    StringBuilder sb = new StringBuilder(input.length());
    // --- Capitalize all words in the type and change '_' to ' '
    boolean capitalize = true;
    for (char c : input.toCharArray()) {
      if ('_' == c) {
        sb.append(' ');
        capitalize = true;
      } else if (Character.isLetter(c)) {
        if (capitalize) {
          sb.append(Character.toUpperCase(c));
          capitalize = false;
        } else {
          sb.append(Character.toLowerCase(c));
        }
      } else {
        sb.append(c);
      }
    }
    sb.append(LicensingMessages.UMLLabLicensing_LicenseSuff);
    return sb.toString();
  }

  protected final void buildControls(Composite parent) {
    // createContents has to run first because it is what creates licenseLink.
    createContents(parent);
    if (licenseLink != null) {
      licenseLink.addSelectionListener(new LinkSelectionListener());
    }
    // From here on each provider change calls onChange until dispose removes the listener.
    license.addListener(this);
  }

  public abstract String getPageName();

  protected void performDefaults() {}

  protected boolean performOk() {
    this.getPreferencePage().setMessage(null);
    try {
      license.activate();
      refreshLicenseLink();
      return true;
    } catch (LicenseException e) {
      getPreferencePage().setMessage(e.getMessage(), PreferencePage.ERROR);
      return false;
    }
  }

  protected abstract void loadValues();

  protected abstract Control createContents(Composite parent);

  protected abstract int getColumnCount();

  protected abstract void setControlsEnabled(boolean activate);

  /**
   * Default of no license, which refreshLicenseLink renders as the no-valid-license message.
   */
  protected License getLicenseInfo() {
    return null;
  }

  protected final BaseLicenseProvider getLicenseEntry() {
    return license;
  }

  protected PreferencePage getPreferencePage() {
    return page;
  }

  @Override
  public void onChange(LicenseProvider license, ChangeEvent evtType) {
    refreshLicenseLink();
  }

  public void dispose() {
    license.removeListener(this);
  }

  protected class LinkSelectionListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent e) {
      LicensePanel.this.handleLink(e.text);
    }
  }

}
