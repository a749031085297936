/*
 * Builds a modal license prompt: a banner image, a main area and a bottom area supplied by the
 * subclass, an optional trial row, and a red error label, plus three button-bar buttons.
 * createDialogArea calls its hooks in a fixed order (title, main, extra, trial, bottom), then adds
 * the error label, so all subclass content sits above that label. The trial row is built only for
 * START_TRIAL and CONTINUE_TRIAL. Its button makes the first TrialLicense among the shared
 * LicenseManager's providers the active one, and puts the previous provider back if the license
 * check fails. Edit Preferences checks the license again after the preference dialog returns OK.
 * Each path that succeeds closes this dialog, and failures are shown through reportError.
 */
package com.velmetia.umllab.licensing.dialogs;

import com.velmetia.obf.resources.FontFactory;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.licensing.TrialLicense.LicenseType;
import com.velmetia.emf.util.HttpClientUtils;
import com.velmetia.obf.model.License;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.registration.RegistrationDialog;

import java.util.List;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * @file AbstractLicenseDialog.java
 * This dialog needs to be shown in case a license has to be configured.
 *
 */
public abstract class AbstractLicenseDialog extends Dialog {

   /**
    * Fixed at construction. It decides whether the trial row is built, its button text, and what
    * the button does when pressed.
    */
   private final TrialLicense.LicenseType state;
   
   /**
    * Static, so every instance and subclass shares these two fonts, which are created once when
    * the class is loaded.
    */
   protected static final Font smallFont = FontFactory.getFont("Arial", 9, SWT.NORMAL);
   protected static final Font titleFont = FontFactory.getFont("Arial", 11, SWT.BOLD);

   /**
    * Stays null until createDialogArea runs. reportError checks for that and ignores messages sent
    * before then.
    */
   private Label errorLabel;

   public AbstractLicenseDialog(TrialLicense.LicenseType state,
         Shell parentShell) {
      super(parentShell);
      this.state = state;
      
      // Only modality and a title bar are requested. Neither SWT.CLOSE nor SWT.RESIZE is set, so
      // leaving the dialog relies on the button bar.
      setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      // ---------------------------------------------------------------------------
      // assemble dialog
      Composite composite = (Composite) super.createDialogArea(parent);
      // The outer layout has no margins or spacing, so the banner sits flush with the dialog
      // edges. Padding is applied only to the inner dialogArea below.
      GridLayout layout = new GridLayout(1, false);
      layout.verticalSpacing = 0;
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      composite.setLayout(layout);

      // embed the banner
      createTitleArea(composite);
      // Everything except the banner goes in this one-column composite: 15 px margins on the left,
      // right and top, and 6 px between rows. Each hook gets dialogArea as its parent, so subclass
      // widgets stack in that column.
      Composite dialogArea = new Composite(composite, SWT.NONE);
      layout = new GridLayout(1, false);
      layout.verticalSpacing = 6;
      layout.marginRight = 15;
      layout.marginLeft = 15;
      layout.marginTop = 15;
      dialogArea.setLayout(layout);
      dialogArea.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
            true, false, 1, 1));

      // create the message group
      createMainArea(dialogArea);

      // just in case we want to add an extra area

      createExtraArea(dialogArea);

      // create a group containing the option for a trial period
      createTrialArea(dialogArea);

      // extra hook: just in case we want to add more information to the bottom

      createBottomArea(dialogArea);

      // create the error label for reporting problems
      errorLabel = new Label(dialogArea, SWT.WRAP);
      // The label is created last, so it always sits below all hook content.
      errorLabel.setForeground(FontFactory.getColor(SWT.COLOR_RED));
      errorLabel.setFont(smallFont);
      GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
      // Reserves 30 px up front, so a message set later by reportError has room without the dialog
      // being laid out again.
      gd.heightHint = 30;
      errorLabel.setLayoutData(gd);

      return composite;
   }

   /**
    * Puts the subclass banner into a label and gives the outer composite a width hint equal to the
    * image width, so the banner decides how wide the dialog is. getTitleImage must not return
    * null, because its bounds are read directly.
    */
   private void createTitleArea(Composite composite) {
      // make the label containing the title
      Label label = new Label(composite, SWT.SHADOW_NONE);
      label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
            false, 2, 1));

      Image bannerImage = getTitleImage();
      label.setImage(bannerImage);

      // Worked example: a banner 480 px wide gives widthHint 480, and the outer composite then
      // asks for a width of 480 px.
      int width = bannerImage.getBounds().width;
      GridData layoutData = new GridData(GridData.FILL_BOTH);
      layoutData.verticalAlignment = SWT.TOP;
      layoutData.horizontalAlignment = SWT.LEFT;
      layoutData.widthHint = width;

      // This layout data goes on the parent composite, not on the banner label.
      composite.setLayoutData(layoutData);

   }

   // ---------------------------------------------------------------------------
   // flow control

   /**
    * @return the title image required for this dialog.
    */
   abstract protected Image getTitleImage();

   /**
    * Create the message area in the dialog.
    * @param composite the parent composite
    */
   abstract protected void createMainArea(Composite composite);

   /**
    * Hook for adding an extra area below the main area.
    * @param composite the parent composite
    */
   protected void createExtraArea(Composite composite) {};

   /**
    * For any state other than the two trial states, the method returns before creating anything.
    * Otherwise it builds a three-column row: the text, a filler that takes the spare width, and a
    * button pushed to the right edge.
    */
   private void createTrialArea(Composite composite) {

      String groupText = null;
      if( state==LicenseType.START_TRIAL ) {
         groupText = "Or start your free trial period by pressing this button:";
      } else if( state==LicenseType.CONTINUE_TRIAL ) {
         groupText = "Or continue your free trial period by performing the registration:";
      } else {
         return; // nothing to do...
      }
      Composite gridComposite = new Composite(composite, SWT.NONE);
      gridComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
      GridLayout gridLayout = new GridLayout(3, false);
      gridLayout.horizontalSpacing = 0;
      gridLayout.verticalSpacing = 0;
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      gridComposite.setLayout(gridLayout);

      // label
      Label label = new Label(gridComposite, SWT.NONE);
      label.setFont(smallFont);
      label.setText(groupText);

      // The filler takes all extra horizontal space, which keeps the button right-aligned however
      // long the text is.
      Label filler = new Label(gridComposite, SWT.NONE);
      filler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1,
            1));

      // add button for starting the trial period
      Button button = new Button(gridComposite, SWT.NONE);
      button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1,
            1));
      if( state==LicenseType.START_TRIAL ) {
         button.setText("Start trial");
      } else if( state==LicenseType.CONTINUE_TRIAL ) {
         button.setText("Continue trial");
      } else {
         // Cannot be reached: the early return above already handles every other state, and state
         // is final.
         throw new IllegalStateException();
      }
      button.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            // START_TRIAL activates the trial straight away. CONTINUE_TRIAL first requires the
            // registration dialog to return OK; if it is cancelled, nothing changes and this
            // dialog stays open.
            if( state==LicenseType.START_TRIAL ) {
               activateTrialLicense();
            } else if( state==LicenseType.CONTINUE_TRIAL ) {
               RegistrationDialog dialog = new RegistrationDialog(getShell());
               if( dialog.open()==Dialog.OK ) {
                  activateTrialLicense();
               }
            } else {
               throw new IllegalStateException();
            }
         }

         // Scans the manager's providers in order and takes the first TrialLicense. It then tries
         // to activate it, closing the dialog on success or reporting the error and restoring the
         // previous provider on failure.
         private void activateTrialLicense() {
            // we search for the trial license in the configuration and then activate it
            LicenseManager manager = UmlLabPlugin.getInstance().getSharedState();
            TrialLicense foundTrial = null;
            // The double cast goes through a raw List so that the provider elements can be
            // iterated as License.
            for( License current : (List<License>) (List) manager.getProviders() ) {
               if( current instanceof TrialLicense ) {
                  foundTrial = (TrialLicense)current;
                  break;
               }
            }
            if( foundTrial!=null ) {
               // The provider that was active before is kept, so a failed check can put it back.
               License old = manager.getActiveProvider();
               try {
                  manager.setActiveProvider(foundTrial);
                  // checkLicense throws LicenseException when the trial cannot be used, so close()
                  // is reached only after a successful check.
                  manager.checkLicense(false);
                  AbstractLicenseDialog.this.close();
               } catch( LicenseException e1 ) {
                  reportError(e1.getMessage());
                  // Restores the earlier provider after the message is shown, so the failed trial
                  // does not stay active.
                  manager.setActiveProvider(old);
               }
            } else {
               reportError("Unable trial licenses.");
            }
         }
      });
   }

   /**
    * Adds further content to the bottom of the dialog area.
    * @param bottomArea the parent composite
    */
   protected abstract void createBottomArea(Composite bottomArea);

   /**
    * Reuses the standard DETAILS, OPEN and CANCEL ids with custom labels, and buttonPressed
    * dispatches on those ids. Online Shop is the default button.
    */
   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      createButton(parent, IDialogConstants.DETAILS_ID,
            "Edit Preferences", false);
      createButton(parent, IDialogConstants.OPEN_ID,
            "Online Shop", true);
      createButton(parent, IDialogConstants.CANCEL_ID,
            "Back to Eclipse", false);
   }

   /**
    * Looks through the bundle groups of every provider for the identifier com.velmetia.codegen. It
    * picks the shop address when that identifier is found and the product page otherwise, and
    * passes either one through HttpClientUtils.appendOriginToString.
    */
   public String getShopUrl() {
      // we try to determine whether the code generator bundles are used in this version

      IBundleGroupProvider[] bundleGroupProviders = Platform.getBundleGroupProviders();
      boolean codegenAvailable = false;
      for (IBundleGroupProvider provider : bundleGroupProviders) {
         IBundleGroup[] bundleGroups = provider.getBundleGroups();
         for (IBundleGroup group : bundleGroups) {
            String id = group.getIdentifier();
            if( id!=null ) {
                if( "com.velmetia.codegen".equals(id) ) {
                     codegenAvailable = true;
                     // This break leaves only the inner loop. The outer loop still visits the
                     // remaining providers, but the flag stays true, so the result is the same.
                     break;
                  }
            }
         }
      }

      if( codegenAvailable ) {
         return HttpClientUtils.appendOriginToString("http://www.vendor.example/shop/");
      }
      return HttpClientUtils.appendOriginToString("http://www.vendor.example/product/services-for-eclipse/");
   }

   @Override
   protected void buttonPressed(int buttonId) {
      switch( buttonId ) {

      case IDialogConstants.OPEN_ID:
         // Hands the address to the system's default handler. The dialog stays open.
         Program.launch(getShopUrl());
         break;

      case IDialogConstants.DETAILS_ID: {
         // Opens the preference dialog on the parent shell, filtered to show only the licensing
         // preference page.
         PreferenceDialog page= PreferencesUtil.createPreferenceDialogOn(
               getParentShell(),
               "com.velmetia.umllab.licensing.PreferencePage",
               new String[] {"com.velmetia.umllab.licensing.PreferencePage"}, null);
         // Only OK leads to a new license check. Cancelling the preferences leaves this dialog
         // open and unchanged.
         if( page.open() == Window.OK ) {
            // we check the license again
            try {
               UmlLabPlugin.getInstance().getSharedState().checkLicense(false);
               close();
            } catch( LicenseException e ) {
               reportError(e.getMessage());
            }
         }
         break; }

      default:
         // do nothing
         break;
      }
      // Runs after every case. The JFace base handles only the OK and CANCEL ids here, so Back to
      // Eclipse closes the dialog with CANCEL, while the other two buttons are handled only by the
      // switch above.
      super.buttonPressed(buttonId);
   }

   /**
    * A null message clears the label. Any other message is prefixed: for example, "expired" is
    * shown as "The configured license cannot be used: expired".
    */
   protected void reportError(final String msg) {
      if( errorLabel==null ) {
         return;
      }
      if( msg==null ) {
         errorLabel.setText("");
      } else {
         errorLabel.setText(String.format("The configured license cannot be used: %s", msg));
      }
   }

}
