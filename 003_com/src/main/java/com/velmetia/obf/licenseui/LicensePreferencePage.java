/*
 * Preference page that shows one radio button and one bordered panel for each supported license
 * provider, lets the user pick one, and commits the choice to the shared LicenseManager.
 * createContents builds the panels in provider order, so selectionButtons and parts are parallel
 * lists whose index i refers to the same panel, and the button of the active provider is
 * preselected. activatePanel records the chosen panel, enables only its controls and re-evaluates
 * the license text link. performOk makes the selected provider active, lets its panel activate it
 * and persists the manager; on failure it shows an error dialog and keeps the page open.
 */
package com.velmetia.obf.licenseui;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.licensing.FloatingLicense;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.StaticLicenseProvider;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.settings.LicenseMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LicensePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  private List<LicensePanel> parts;
  private LicensePanel activePanel;
  private List<Button> selectionButtons;
  private final LicenseManager licenseManager = UmlLabPlugin.getInstance().getSharedState();
  private Link licenseTextLink;

  protected void contributeButtons(Composite parent) {
    // no additional buttons
  }

  @Override
  protected Control createContents(Composite parent) {
    final Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    composite.setLayout(new GridLayout(2, true));

    final Label label0 = new Label(composite, SWT.NONE);
    label0.setText("Select a license type:");
    label0.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

    licenseTextLink = new Link(composite, SWT.NONE);
    licenseTextLink.setText("<a>License text</a>");
    // parts is still null here, so hasLicenseText returns false unless a panel is already active,
    // and activatePanel below sets the real state.
    licenseTextLink.setEnabled(this.hasLicenseText());
    GridDataFactory.swtDefaults().align(SWT.END, SWT.TOP).grab(false, false)
        .applyTo(licenseTextLink);

    licenseTextLink.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        LicensePreferencePage.this.showLicenseText();
      }
    });

    parts = createPanels();

    // --- compose the client area
    selectionButtons = new ArrayList<Button>(parts.size());
    // Tracks the index of the panel whose provider is active in one int: before panel i is
    // checked, selected holds -(i+1), and a match turns it into i, which later panels leave alone.
    // Example with the active provider second of three: -1, then -2, then 1, kept through the
    // third. With no match it ends at -(n+1).
    int selected = -1;
    for (final LicensePanel panel : parts) {
      createPanelControls(panel, composite, selectionButtons);

      if (panel.getLicenseEntry().equals(licenseManager.getActiveProvider())) {
        selected = -selected - 1;
      } else if (selected < 0) {
        selected--;
      }
    }

    // When no provider is active, every panel starts disabled.
    if (selected >= 0) {
      selectionButtons.get(selected).setSelection(true);
      activatePanel(parts.get(selected));
    } else {
      activatePanel(null);
    }

    createUuidLabel(composite);

    return composite;
  }

  private void createUuidLabel(Composite composite) {
    String uuid = getUUID();

    final Label label = new Label(composite, SWT.NONE);
    label.setText(new StringBuilder("Local user identifier: ").append(uuid).toString());
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1));
  }

  /**
   * The identifier comes from the first floating license provider in the manager's list, or is
   * null if none exists.
   */
  private String getUUID() {
    // find floating license
    for (LicenseProvider l : licenseManager.getProviders()) {
      if (l instanceof FloatingLicense) {
        return ((FloatingLicense) l).getInstallationUuid();
      }
    }
    return null;
  }

  @Override
  public void dispose() {
    activePanel = null;
    // Each panel stops listening to its provider.
    for (LicensePanel lp : parts) {
      lp.dispose();
    }
    super.dispose();
  }

  /**
   * Only providers whose class is exactly StaticLicenseProvider get a personal panel, so its
   * subclasses do not; trial providers get a trial panel and all others are left out.
   */
  private List<LicensePanel> createPanels() {
    final List<LicensePanel> ps = new ArrayList<LicensePanel>();
    for (LicenseProvider l : licenseManager.getProviders()) {
      if (l.getClass().equals(StaticLicenseProvider.class)) {
        ps.add(new PersonalLicensePanel((StaticLicenseProvider) l, this));
      } else if (l instanceof TrialLicense) {
        ps.add(new TrialLicensePanel((TrialLicense) l, this));
      }
      // the floating licence's server is entered on the licence key page (042)
    }
    return ps;
  }

  @Override
  public void init(IWorkbench workbench) {}

  /** Adds the preference page fields appropriately. */
  private void createPanelControls(final LicensePanel panel, Composite parent, List<Button> out) {
    // Each panel gets a radio button spanning both columns, then a bordered composite using the
    // panel's own column count; buildControls creates the widgets before loadValues fills them.
    final Button choice = new Button(parent, SWT.RADIO);
    final GridData buttonData = new GridData();
    buttonData.verticalIndent = 20;
    buttonData.horizontalSpan = 2;
    choice.setLayoutData(buttonData);
    choice.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        activatePanel(panel);
        setMessage(null);
      }
    });
    choice.setText(panel.getPageName());
    out.add(choice);

    final Composite composite = new Composite(parent, SWT.BORDER);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    composite.setLayout(new GridLayout(panel.getColumnCount(), false));
    panel.buildControls(composite);
    panel.loadValues();
  }

  @Override
  protected void performDefaults() {
    // activate all fields defaults
    for (LicensePanel lp : parts) {
      lp.performDefaults();
    }
  }

  /** Requests all changes in the active page be committed. */
  @Override
  public boolean performOk() {
    // Only the first selected button is handled; after a successful commit the break ends the
    // loop.
    for (int i = 0; i < selectionButtons.size(); i++) {
      if (selectionButtons.get(i).getSelection()) {
        try {
          final LicenseProvider selected = parts.get(i).getLicenseEntry();
          // --- Change active license before calling performOk!
          if (!selected.equals(licenseManager.getActiveProvider())) {
            licenseManager.setActiveProvider(selected);
          }
          // --- Now perform OK in active license page
          parts.get(i).performOk();
          licenseManager.persist();
        } catch (LicenseException e) {
          // Strips a trailing " license", in any letter case, from the button text for the log
          // message, e.g. "Floating License" gives "Floating".
          String licenseName = selectionButtons.get(i).getText();
          if (licenseName.toLowerCase().endsWith(" license")) {
            licenseName = licenseName.substring(0, licenseName.length() - " license".length());
          }
          StatusLog.getInstance().logMessageWithArgsAndException(LicenseMessage.FAIL_ACQUIRE,
              LicenseManager.encodeStackTrace(e), new Object[] {licenseName, e.getMessage()});
          final String message = MessageFormat.format(
              "Could not activate the selected license.\n  Cause: {0}", e.getMessage());
          MessageDialog.openError(getShell(), "Error activating license", message);
          // Returning false keeps the preference dialog open so the user can correct the entry.
          return false;
        }
        break;
      }
    }
    return super.performOk();
  }

  boolean hasLicenseText() {
    // The active panel alone decides; before one is chosen, any panel with a license text enables
    // the link. The null check on parts covers the call from createContents made before the panels
    // exist.
    if (this.activePanel != null) {
      return activePanel.hasLicenseText();
    }
    if (parts != null) {
      for (LicensePanel lp : parts) {
        if (lp.hasLicenseText()) {
          return true;
        }
      }
    }
    return false;
  }

  void showLicenseText() {
    // With no active panel, the first panel in provider order that has a license text shows it.
    if (this.activePanel == null) {
      for (LicensePanel lp : parts) {
        if (lp.hasLicenseText()) {
          lp.showLicenseText();
          return;
        }
      }
    } else {
      activePanel.showLicenseText();
    }
  }

  void activatePanel(LicensePanel panel) {
    activePanel = panel;
    setMessage(null);
    // --- En/Disable controls, and initialize
    for (LicensePanel p : parts) {
      // Passing null disables every panel.
      if (panel != p) {
        p.setControlsEnabled(false);
      }
    }
    if (panel != null) {
      panel.setControlsEnabled(true);
    }
    if (licenseTextLink != null && !licenseTextLink.isDisposed()) {
      licenseTextLink.setEnabled(this.hasLicenseText());
    }
  }

  protected LicensePanel getActivePanel() {
    return activePanel;
  }
}
