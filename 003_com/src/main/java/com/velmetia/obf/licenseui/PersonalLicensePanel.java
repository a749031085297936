/*
 * Panel for entering a personal license key into a StaticLicenseProvider. A stored key is shown
 * shortened and locked until the user clicks the change link, which clears and unlocks the field.
 * performOk passes the field text to the provider only while the field is editable, then lets the
 * base class activate the provider. The read-only link below the field shows the resulting license
 * details or error.
 */
package com.velmetia.obf.licenseui;

import com.velmetia.obf.model.License;
import com.velmetia.licensing.StaticLicenseProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class PersonalLicensePanel extends LicensePanel {

  private Text keyText;
  private final StaticLicenseProvider personalLicense;

  private Link changeKeyLink;

  public PersonalLicensePanel(StaticLicenseProvider pLicense, PreferencePage page) {
    super(pLicense, page);
    this.personalLicense = pLicense;
  }

  /** Restores the default value into the key text widget. */
  protected void performDefaults() {
    this.keyText.setText("");
  }

  /** Pushes the user-inputted license key into the license object. */
  public boolean performOk() {
    // check if entry was supplied
    if (keyText.getEditable()) {
      // push new key down
      final Map<StaticLicenseProvider.StaticLicenseConfig.ConfigKey, Object> data = new LinkedHashMap<>();
      // Runs only for an editable field, because a locked one holds the shortened display text
      // rather than the key.
      data.put(StaticLicenseProvider.StaticLicenseConfig.ConfigKey.KEY_CONFIG, keyText.getText());
      personalLicense.configure(data);
    }
    return super.performOk();
  }

  @Override
  protected Control createContents(Composite parent) {
    // --- Add change key link
    changeKeyLink = new Link(parent, SWT.NONE);
    changeKeyLink.setText("UML Lab license key: <a>change</a>");
    changeKeyLink.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Unlocks only once; dropping the anchor from the label leaves nothing more to click.
        if (!keyText.getEditable()) {
          keyText.setEditable(true);
          keyText.setText("");
          keyText.setFocus();
          changeKeyLink.setText("UML Lab license key:");
        }
      }
    });

    // --- Add text for license key
    keyText = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
    try {
      // A failure to create the monospaced font is ignored and the default font stays.
      keyText.setFont(new Font(parent.getDisplay(), "Courier", 10, SWT.NORMAL));
    } catch (Exception e) {
    }
    Object gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    ((GridData) gd).minimumHeight = 60;
    ((GridData) gd).widthHint = 200;
    keyText.setLayoutData(gd);

    // --- Add label for license
    licenseLink = new Link(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
    gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true);
    ((GridData) gd).minimumHeight = 30;
    licenseLink.setLayoutData(gd);
    licenseLink.setBackground(parent.getBackground());

    return parent;
  }

  /** Retrieves the user-inputted license key into the key text widget. */
  protected void loadValues() {
    final String key = personalLicense.getConfigEncoded();
    // A key longer than 10 characters is shown as its first 10 plus "...", so a 40-character key
    // shows 13 characters, and the field is locked so performOk does not save that shortened text;
    // shorter or missing keys leave the field editable.
    if (key != null && key.length() > 10) {
      keyText.setText(key.substring(0, 10) + "...");
      keyText.setEditable(false);
      changeKeyLink.setText("UML Lab license key: <a>change</a>");
    } else {
      keyText.setEditable(true);
      changeKeyLink.setText("UML Lab license key:");
    }
    refreshLicenseLink();
  }

  @Override
  protected License getLicenseInfo() {
    return personalLicense.getLicense();
  }

  public String getPageName() {
    return "Personal LicenseProvider";
  }

  @Override
  protected void setControlsEnabled(boolean activate) {
    changeKeyLink.setEnabled(activate);
    keyText.setEnabled(activate);
    // The license link is hidden, not merely disabled, while another panel is chosen.
    licenseLink.setVisible(activate);
  }

  @Override
  protected int getColumnCount() {
    // One column stacks the change link, the key field and the license link vertically.
    return 1;
  }
}
