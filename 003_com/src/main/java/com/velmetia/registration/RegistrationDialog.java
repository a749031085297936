/*
 * Shows a modal registration form that collects personal details, a forum user name and a
 * password, checks them, and submits them through RegistrationActions. The constructor asks the
 * license manager once whether the form should use trial-expansion wording. createDialogArea then
 * builds the widgets and wires inner listener classes: one fills the user name from first and last
 * name, others keep the two password fields and the confirmation field in step. The validators
 * share markInvalid and markValid, and a per-dialog cache of user-name results avoids repeating
 * remote checks. On OK, validate runs every check and submitRegistration sends the data; unless it
 * throws one of its two declared exceptions, the dialog updates a preference and the trial
 * license, then closes.
 */
package com.velmetia.registration;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.model.License;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.TrialLicense;
import com.velmetia.licensing.TrialLicenseAware.TrialStatus;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.registration.RegistrationActions.ForumResponseException;
import com.velmetia.obf.resources.FontFactory;
import com.velmetia.obf.resources.PluginImages;
import com.velmetia.obf.account.UserAccount;
import com.velmetia.obf.account.UserAccount.Title;
import com.velmetia.emf.util.HttpClientUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RegistrationDialog extends TitleAreaDialog {

    /**
     * Form inputs. createRegistrationData reads them when OK is pressed; each text field is
     * limited to 100 characters where it is created.
     */
    private Combo salutationCombo;
    private Text firstNameText;
    private Text lastNameText;
    private Text institutionText;
    private Text emailText;
    private Text phoneText;

    /**
     * Created without SWT.PASSWORD, so its text is readable; it is shown while
     * hidePasswordCheckbox is unchecked and holds the generated password at start.
     */
    private Text password;
    private Text confirmPasswordText;
    /**
     * Parent of the password widgets; HidePasswordListener relayouts it after swapping which
     * password field takes a grid cell.
     */
    private Composite passwordComposite;

    private Button termsCheckbox;
    private Button newsletterCheckbox;
    private Button hidePasswordCheckbox;

    private Text userNameText;
    /**
     * Created with SWT.PASSWORD, so its text is masked; it is shown only while
     * hidePasswordCheckbox is checked, and getPassword reads it in that state.
     */
    private Text visiblePasswordText;
    private Link termsLink;

    /**
     * Appended to the labels of the fields that validate checks, and explained by the legend label
     * below the form.
     */
    private static final String REQUIRED_MARK = "*";

    /**
     * sync first and last name to generate user name
     */
    private final class UserNameSync implements FocusListener, KeyListener, ModifyListener {

        /**
         * MessageFormat pattern that joins first and last name with nothing between, e.g. "Ada"
         * and "Lo" give "AdaLo".
         */
        private static final String NAME_FORMAT = "{0}{1}";

        private final Text userNameField;
        private final Text firstNameField;
        private final Text lastNameField;
        /**
         * True while the user name is empty or still equals the joined names; once the user types
         * a different user name, name edits stop overwriting it.
         */
        boolean autoFillEnabled;
        /**
         * Set when a name edit has just rewritten the user name, so that leaving the name field
         * runs the remote user-name check once for the new value.
         */
        private boolean autoFillPending;

        public UserNameSync(Text firstNameField, Text lastNameField, Text userNameField) {
            this.userNameField = userNameField;
            this.firstNameField = firstNameField;
            this.lastNameField = lastNameField;
            autoFillEnabled = true;
        }

        /**
         * Registered on the first name, last name and user name fields, so this runs after each
         * key in any of them. Example: names "Ada" and "Lo" filled the user name "AdaLo"; typing
         * "x" there gives "AdaLox", which no longer matches, so auto-fill stops until the user
         * name is cleared or made equal to the joined names again.
         */
        public void keyReleased(KeyEvent e) {
            // user has typed something into the user name
            autoFillEnabled = userNameField.getText().length() == 0
                    || userNameField.getText().equals(MessageFormat.format(NAME_FORMAT, firstNameField.getText(), lastNameField.getText()));
        }

        public void keyPressed(KeyEvent arg0) {
        }

        /**
         * first or last name was modified
         */
        public void modifyText(ModifyEvent e) {
            // Only name edits count; setting the user name text here fires no modifyText on this
            // listener, because it is not registered as a modify listener on the user name field.
            if (autoFillEnabled
                    && (e.getSource().equals(firstNameField) || e.getSource().equals(lastNameField))) {
                autoFillPending = true;
                userNameText.setText(MessageFormat.format(NAME_FORMAT, firstNameField.getText(), lastNameField.getText()));
            } else {
                // A name edit while auto-fill is off leaves no pending check, so focusLost does
                // not query the forum for a user name that did not change.
                autoFillPending = false;
            }
        }

        public void focusGained(FocusEvent e) {
            // Focus leaving one name field fires focusLost there before focusGained here, so a
            // pending check is run before this reset.
            autoFillPending = false;
        }

        /**
         * check if name is available
         */
        public void focusLost(FocusEvent e) {
            if (autoFillPending)
                validateUserName();
        }

    }

    /**
     * Registered on the confirmation field only; leaving it rechecks that the entered passwords
     * match and are acceptable.
     */
    private final class PasswordFocusValidator implements FocusListener {
        public void focusLost(FocusEvent e) {
            validatePasswords(password, visiblePasswordText, confirmPasswordText, hidePasswordCheckbox);
        }

        public void focusGained(FocusEvent e) {
        }
    }

    /**
     * marks invalid text fields as valid once edited
     */
    private final class TextFieldValidator implements ModifyListener {
        /**
         * Clears the red marking and tool tip on the edited field as soon as its text changes,
         * before it is validated again.
         */
        public void modifyText(ModifyEvent e) {
            markValid((Text) e.getSource());
        }
    }

    /**
     * Registered on both password fields; while masked, new input clears the confirmation so it
     * must be retyped, while unmasked the confirmation simply mirrors the readable field. Setting
     * the confirmation also fires its TextFieldValidator, which clears its marking.
     */
    private final class PasswordMirrorListener implements ModifyListener {
        /**
         * keep both password field in sync
         */
        public void modifyText(ModifyEvent e) {
            final boolean isHidePassword = hidePasswordCheckbox.getSelection();
            // password has been typed
            if (isHidePassword && e.getSource() == visiblePasswordText) {
                // clear confirmation to avoid mistakes
                confirmPasswordText.setText("");
            } else if (!isHidePassword && e.getSource() == password) {
                // copy changes from first password field
                confirmPasswordText.setText(password.getText());
            }
        }
    }

    /**
     * Toggles between the readable and the masked password field; when checked, the masked field
     * and an enabled confirmation field are used.
     */
    private final class HidePasswordListener implements SelectionListener {
        public void widgetSelected(SelectionEvent e) {
            if (e.getSource() instanceof Button) {
                boolean hidePasswords = ((Button) e.getSource()).getSelection();

                // Earlier mismatch markings no longer apply after switching fields, so all three
                // are reset.
                markValid(password, visiblePasswordText, confirmPasswordText);
                // enable/disable confirmation
                confirmPasswordText.setEnabled(hidePasswords);
                // change visibility of password fields
                password.setVisible(!hidePasswords);
                visiblePasswordText.setVisible(hidePasswords);
                // change layout data of password fields
                if (password.getLayoutData() instanceof GridData
                        && visiblePasswordText.getLayoutData() instanceof GridData) {
                    GridData pw1LayoutData = (GridData) password.getLayoutData();
                    GridData pw2LayoutData = (GridData) visiblePasswordText.getLayoutData();
                    // exclude removes the hidden field from the grid so it leaves no empty cell in
                    // the four-column password row.
                    pw1LayoutData.exclude = hidePasswords;
                    pw2LayoutData.exclude = !hidePasswords;
                    password.setLayoutData(pw1LayoutData);
                    visiblePasswordText.setLayoutData(pw2LayoutData);
                }
                // sync passwords
                if (hidePasswords) {
                    // The checkbox is already selected here, so this setText makes
                    // PasswordMirrorListener clear the confirmation; the next line must come after
                    // it to restore the confirmation to the current password.
                    visiblePasswordText.setText(password.getText());
                    confirmPasswordText.setText(password.getText());
                } else {
                    // With the checkbox unselected, PasswordMirrorListener copies this new text
                    // into the confirmation field as well.
                    password.setText(visiblePasswordText.getText());
                }
                // layout(true) recomputes the row after the exclude flags and visibility changed;
                // without it the swapped field would not get the freed space.
                passwordComposite.layout(true);
                // put the focus somewhere useful
                if (hidePasswords) {
                    visiblePasswordText.setFocus();
                } else {
                    // move the caret to the end of the password
                    password.setFocus();
                    // Placing the selection at the text length puts the caret after the last
                    // character instead of selecting the whole password.
                    password.setSelection(password.getText().length());
                }
            }
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    /**
     * map user name to invalid message if username is invalid or to an empty string if username is available
     */
    private final Map<String, String> userNameStatusCache = new HashMap<String, String>();

    /**
     * Created on first use by markInvalid and disposed together with the shell.
     */
    private Color invalidColor;

    /**
     * Static fonts shared by every instance of the dialog; smallFont is used for labels,
     * mediumFont for inputs and the description, headingFont for the headline.
     */
    private static final Font smallFont = FontFactory.getFont("Arial", 9, SWT.NORMAL);
    private static final Font mediumFont = FontFactory.getFont("Arial", 10, SWT.NORMAL);
    private static final Font headingFont = FontFactory.getFont("Arial", 11, SWT.BOLD);

    /**
     * Passed to TrialLicense.applyRegistrationCode after a successful registration.
     */
    private static final String TRIAL_CONTINGENT_URL = RegistrationMessages.RegistrationDialog_Trial_Contingent_URL;

    /**
     * Fixed at construction; createDialogArea uses it to choose the headline, description and
     * banner image.
     */
    private final boolean isTrialExpansion;

    public RegistrationDialog(Shell parentShell) {
        super(parentShell);
        setHelpAvailable(false);
        // SYSTEM_MODAL blocks other windows while the form is open; the style must be set before
        // the shell is created.
        setShellStyle(SWT.CLOSE | SWT.MIN | SWT.SYSTEM_MODAL);
        final LicenseManager licenseManager = UmlLabPlugin.getInstance().getSharedState();
        // check if there is a valid license
        final License license = licenseManager.getLicense();
        // Trial expansion applies only when there is no usable active license and a previous trial
        // license can still be expanded. A missing trial license counts as a trial not yet begun.
        if (license == null || !licenseManager.isUsable(license)) {
            // check the state of a previous trial license
            final TrialLicense trialLicense = licenseManager.getProvider(TrialLicense.class);
            // When the provider exists, any status other than TRIAL_EXPANSION_AVAILABLE gives the
            // default registration wording.
            final TrialStatus trialType = trialLicense == null ? TrialStatus.TRIAL_AVAILABLE : trialLicense.getTrialStatus();
            isTrialExpansion = trialType == TrialStatus.TRIAL_EXPANSION_AVAILABLE;
        } else {
            // a valid license exists
            isTrialExpansion = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    protected Point getInitialSize() {
        // Sizes the window to the shell's preferred size, with the flag true so cached widget
        // sizes are recomputed.
        final Shell shell = getShell();
        return shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        // Declared final without initializers; each branch below assigns all four exactly once.
        final String splashTitle;
        final String splashImage;
        final String splashDescription;

        final String splashDescriptionHeadline;

        // dialog is shown for new users and for trial expansion
        // in order to set the correct text depending on the status, check the license
        if (isTrialExpansion) {
            splashTitle = RegistrationMessages.RegistrationDialog_Thank_you_for_using_the_UML_Lab_trial;
            splashImage = "icons/image-registration-trial-expansion.jpg"; //$NON-NLS-1$
            splashDescription = RegistrationMessages.RegistrationDialog_Trial_Expansion_Description;
            splashDescriptionHeadline = RegistrationMessages.RegistrationDialog_Trial_Expansion_Description_Headline;
        } else {
            splashTitle = RegistrationMessages.RegistrationDialog_Thank_you_for_using_UML_Lab;
            splashImage = "icons/image-registration-default.jpg"; //$NON-NLS-1$
            splashDescription = RegistrationMessages.RegistrationDialog_Register_now_description;
            splashDescriptionHeadline = RegistrationMessages.RegistrationDialog_Please_enter_your_information;
        }

        setTitleImage(PluginImages.getPluginImage("com.velmetia.umllab.ui", "icons/IxvezaLogo_48x48.png"));
        setMessage(splashTitle);
        setTitle(RegistrationMessages.RegistrationDialog_UML_Lab_Registration);
        getShell().setText(RegistrationMessages.RegistrationDialog_Register_UML_Lab);

        // The superclass returns a composite that already has a GridLayout; its spacing and
        // margins are zeroed so the banner image sits flush with the edges.
        final Composite content = (Composite) super.createDialogArea(parent);
        final GridLayout layout = (GridLayout) content.getLayout();
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;

        final Label striptLabel = new Label(content, SWT.SINGLE);
        final Image pluginImage = PluginImages.getPluginImage("com.velmetia.umllab.ui", splashImage);
        striptLabel.setImage(pluginImage);
        // This GridData is set on the content composite, not the label, so the content's preferred
        // width is the banner image's width.
        final GridData striptLabelData = new GridData(SWT.FILL, SWT.FILL, true, true);
        striptLabelData.widthHint = pluginImage.getBounds().width;
        content.setLayoutData(striptLabelData);

        final Composite dialogArea = new Composite(content, SWT.NONE);
        final GridData dialogAreaLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        dialogArea.setLayoutData(dialogAreaLayoutData);
        // Two-column grid: a label in the first column and its input in the second; rows that span
        // both columns use horizontal span 2.
        final GridLayout dialogLayout = new GridLayout(2, false);
        dialogLayout.verticalSpacing = 4;
        dialogLayout.marginTop = 22;
        dialogLayout.marginWidth = 22;
        dialogLayout.marginHeight = 0;
        dialogLayout.horizontalSpacing = 10;
        dialogArea.setLayout(dialogLayout);

        final Label promotionLabel = new Label(dialogArea, SWT.NONE);
        promotionLabel.setFont(headingFont);
        promotionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false, 2, 1));
        promotionLabel.setText(splashDescriptionHeadline);

        final Label descriptionLabel = new Label(dialogArea, SWT.WRAP);
        descriptionLabel.setFont(mediumFont);
        descriptionLabel.setText(splashDescription);
        descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 2, 1));

        // Two empty labels fill one whole row of the two-column grid, leaving a blank gap under
        // the description.
        new Label(dialogArea, SWT.NONE);
        new Label(dialogArea, SWT.NONE);

        final Label salutationLabel = new Label(dialogArea, SWT.NONE);
        salutationLabel.setFont(smallFont);
        salutationLabel.setText(RegistrationMessages.RegistrationDialog_Salutation);

        // Holds salutation combo, first-name label and first-name field in one cell, so they share
        // a row with the salutation label.
        final Composite salutationNameComposite = new Composite(dialogArea,
                SWT.NONE);
        salutationNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));
        final GridLayout snLayout = new GridLayout(3, false);
        snLayout.verticalSpacing = 0;
        snLayout.horizontalSpacing = 10;
        snLayout.marginHeight = 0;
        snLayout.marginWidth = 0;
        salutationNameComposite.setLayout(snLayout);

        // The combo is editable, so its text can show the prompt, which is not one of the items.
        // createRegistrationData passes the trimmed text to Title.fromKey.
        salutationCombo = new Combo(salutationNameComposite, SWT.NONE);
        final GridData salutationComboLayoutData = new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 1, 1);
        salutationCombo.setLayoutData(salutationComboLayoutData);
        salutationCombo.setFont(mediumFont);
        // Items are the registrationKey of each Title, in enum order.
        final Title[] salutations = Title.values();
        final String[] names = new String[salutations.length];
        for (int i = 0; i < salutations.length; i++) {
            names[i] = salutations[i].registrationKey;
        }
        salutationCombo.setItems(names);
        salutationCombo.setText(RegistrationMessages.RegistrationDialog_Please_select);

        final Label firstNameLabel = new Label(salutationNameComposite, SWT.NONE);
        firstNameLabel.setFont(smallFont);
        firstNameLabel.setText(RegistrationMessages.RegistrationDialog_First_Name);

        firstNameText = new Text(salutationNameComposite, SWT.BORDER);
        final GridData firstNameLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        firstNameText.setLayoutData(firstNameLayoutData);
        firstNameText.setFont(mediumFont);
        firstNameText.setTextLimit(100);

        // Last name, institution and phone are not checked by validate; their text is only trimmed
        // and stored in createRegistrationData.
        final Label lastNameLabel = new Label(dialogArea, SWT.NONE);
        lastNameLabel.setFont(smallFont);
        lastNameLabel.setText(RegistrationMessages.RegistrationDialog_Last_Name);
        lastNameText = new Text(dialogArea, SWT.BORDER);
        lastNameText.setFont(mediumFont);
        final GridData lastNameTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        lastNameText.setLayoutData(lastNameTextLayoutData);
        lastNameText.setTextLimit(100);

        final Label institutionLabel = new Label(dialogArea, SWT.NONE);
        institutionLabel.setFont(smallFont);
        institutionLabel.setText(RegistrationMessages.RegistrationDialog_Institution);
        institutionText = new Text(dialogArea, SWT.BORDER);
        institutionText.setFont(mediumFont);
        final GridData textLayoutData_3 = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        institutionText.setLayoutData(textLayoutData_3);
        institutionText.setTextLimit(100);

        final Label emailLabel = new Label(dialogArea, SWT.NONE);
        emailLabel.setFont(smallFont);
        emailLabel.setText(RegistrationMessages.RegistrationDialog_E_Mail + " " + REQUIRED_MARK);
        emailText = new Text(dialogArea, SWT.BORDER);
        emailText.setFont(mediumFont);
        final GridData textLayoutData_4 = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        emailText.setLayoutData(textLayoutData_4);
        emailText.setTextLimit(100);
        // Email is marked invalid by validateEmail; this listener clears that marking when the
        // user edits it.
        emailText.addModifyListener(new TextFieldValidator());

        final Label phoneLabel = new Label(dialogArea, SWT.NONE);
        phoneLabel.setFont(smallFont);
        phoneLabel.setText(RegistrationMessages.RegistrationDialog_Phone);
        phoneText = new Text(dialogArea, SWT.BORDER);
        phoneText.setFont(mediumFont);
        final GridData textLayoutData_5 = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        phoneText.setLayoutData(textLayoutData_5);
        phoneText.setTextLimit(100);

        // The user-name row must be created before the UserNameSync wiring below, which reads the
        // userNameText field.
        createUserNameRow(dialogArea);

        createPasswordRow(dialogArea);

        final Label requiredLabel = new Label(dialogArea, SWT.NONE);
        requiredLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
                2, 1));
        requiredLabel.setFont(FontFactory.getFont("Arial", 7, SWT.NORMAL)); //$NON-NLS-1$
        requiredLabel.setText(REQUIRED_MARK + " " + RegistrationMessages.RegistrationDialog_required); //$NON-NLS-1$

        createTermsRow(dialogArea);

        final Label mailingLabel = new Label(dialogArea, SWT.NONE);
        mailingLabel.setFont(smallFont);
        mailingLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,
                2, 1));
        mailingLabel.setText(RegistrationMessages.RegistrationDialog_Sending_feedback_will_help_us_improve_UML_Lab_in_order_to_match_your_individual_needs);
        final Link feedbackLink = new Link(dialogArea, SWT.NONE);
        feedbackLink.setFont(smallFont);
        feedbackLink.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        // Each anchor's href value arrives as event.text in the listener below, which picks the
        // page to open.
        feedbackLink
                .setText("<a href=\"forum\">" + RegistrationMessages.RegistrationDialog_Forum + "</a>  " + "|" + "  <a href=\"feedback\">" + RegistrationMessages.RegistrationDialog_Feedback_Form + "</a>  " + "|" + "  <a href=\"privacy\">" + RegistrationMessages.RegistrationDialog_Privacy_Statement + "</a>"); //$NON-NLS-1$
        feedbackLink.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Each address passes through HttpClientUtils.appendOriginToString before
                // Program.launch opens it in the system handler.
                if ("forum".equals(event.text)) { //$NON-NLS-1$
                    Program.launch(HttpClientUtils.appendOriginToString("http://forum.vendor.example/")); //$NON-NLS-1$
                } else if ("feedback".equals(event.text)) {
                    Program.launch(HttpClientUtils.appendOriginToString("http://www.product.example/en/feedback/")); //$NON-NLS-1$
                } else if ("privacy".equals(event.text)) {
                    Program
                            .launch(HttpClientUtils.appendOriginToString("http://www.vendor.example/fileadmin/rechtliches/English/Website_Terms_Data_Protection.pdf")); //$NON-NLS-1$
                }
            }
        });

        // Modify events on both name fields rewrite the user name; key events on all three fields
        // update autoFillEnabled; focus events on the name fields trigger the pending availability
        // check.
        final UserNameSync userNameSync = new UserNameSync(
                firstNameText, lastNameText, userNameText);
        firstNameText.addModifyListener(userNameSync);
        lastNameText.addModifyListener(userNameSync);
        firstNameText.addKeyListener(userNameSync);
        lastNameText.addKeyListener(userNameSync);
        userNameText.addKeyListener(userNameSync);
        firstNameText.addFocusListener(userNameSync);
        lastNameText.addFocusListener(userNameSync);

        return content;
    }

    /**
     * The user-name field gets its own focus listener, so every focus loss there runs
     * validateUserName, which reuses the cache for unchanged text.
     */
    private void createUserNameRow(Composite parent) {
        final Label userNameLabel = new Label(parent, SWT.NONE);
        userNameLabel.setFont(smallFont);
        userNameLabel.setText(RegistrationMessages.RegistrationDialog_Forum_User_Name + " " + REQUIRED_MARK); //$NON-NLS-1$
        userNameText = new Text(parent, SWT.BORDER);
        userNameText.setFont(mediumFont);
        final GridData textLayoutData_2 = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        userNameText.setLayoutData(textLayoutData_2);
        userNameText.setTextLimit(100);
        userNameText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // not used
            }

            public void focusLost(FocusEvent e) {
                validateUserName();
            }
        });
        userNameText.addModifyListener(new TextFieldValidator());
    }

    /**
     * Builds a two-column grid: checkbox and terms link on one row, then the newsletter checkbox
     * across both columns.
     */
    private void createTermsRow(Composite parent) {
        final Composite termsComposite = new Composite(parent, SWT.NONE);
        termsComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,
                2, 1));
        termsComposite.setLayout(new GridLayout(2, false));

        termsCheckbox = new Button(termsComposite, SWT.CHECK);
        termsCheckbox.setLayoutData(new GridData());
        termsCheckbox.addListener(SWT.Selection, new Listener() {
            // Remembers the last seen state so only an actual change clears the marking; toggling
            // either way clears it, and validateTerms checks the state again on OK.
            private boolean lastSelection = false;

            public void handleEvent(Event event) {
                boolean selection = termsCheckbox.getSelection();
                if (lastSelection != selection) {
                    lastSelection = selection;
                    markValid(termsCheckbox, termsLink);
                }
            }
        });

        termsLink = new Link(termsComposite, SWT.NONE);
        termsLink.setFont(smallFont);
        termsLink.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1,
                1));
        termsLink.setText(REQUIRED_MARK + " " + RegistrationMessages.RegistrationDialog_I_agree_to_the_terms_of_service); //$NON-NLS-1$
        termsLink.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Opens the terms document only for the anchor whose href is "forumrules"; clicks
                // on other anchors are ignored.
                if ("forumrules".equals(event.text)) { //$NON-NLS-1$
                    Program.launch(RegistrationMessages.RegistrationDialog_Terms_of_Use_PDF_URL); //$NON-NLS-1$
                }
            }
        });
        newsletterCheckbox = new Button(termsComposite, SWT.CHECK);
        newsletterCheckbox.setLayoutData(new GridData());

        newsletterCheckbox.setFont(smallFont);
        // Replaces the layout data set just above; the span of 2 lets the checkbox and its text
        // use the full row.
        newsletterCheckbox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false,
                2, 1));
        newsletterCheckbox.setText(RegistrationMessages.RegistrationDialog_send_me_the_ixveza_newsletter);
    }

    /**
     * Builds the password row: four grid columns hold the readable field, the confirmation, the
     * checkbox and its label, while the masked field is excluded until selected.
     */
    private void createPasswordRow(Composite parent) {
        final Label passwordLabel = new Label(parent, SWT.NONE);
        passwordLabel.setFont(smallFont);
        passwordLabel.setText(RegistrationMessages.RegistrationDialog_Password + " " + REQUIRED_MARK); //$NON-NLS-1$
        passwordComposite = new Composite(parent, SWT.NONE);
        passwordComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));
        final GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        passwordComposite.setLayout(gridLayout);
        password = new Text(passwordComposite, SWT.BORDER);
        password.setFont(mediumFont);

        final GridData passwordLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        passwordLayoutData.exclude = false;
        password.setLayoutData(passwordLayoutData);
        password.setTextLimit(100);
        // generate password
        password.setText(generatePassword());
        password.addModifyListener(new PasswordMirrorListener());
        password.addModifyListener(new TextFieldValidator());

        visiblePasswordText = new Text(passwordComposite, SWT.BORDER | SWT.PASSWORD);
        visiblePasswordText.setFont(mediumFont);
        final GridData visiblePasswordLayoutData = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        visiblePasswordLayoutData.exclude = true;
        visiblePasswordText.setLayoutData(visiblePasswordLayoutData);
        visiblePasswordText.setTextLimit(100);
        visiblePasswordText.setVisible(false);
        visiblePasswordText.addModifyListener(new PasswordMirrorListener());
        visiblePasswordText.addModifyListener(new TextFieldValidator());

        confirmPasswordText = new Text(passwordComposite, SWT.BORDER | SWT.PASSWORD);
        confirmPasswordText.setFont(mediumFont);
        final GridData textLayoutDataWrapped = new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1);
        confirmPasswordText.setLayoutData(textLayoutDataWrapped);
        confirmPasswordText.setTextLimit(100);
        // Disabled while passwords are readable, since PasswordMirrorListener then fills it;
        // HidePasswordListener enables it when the masked field is used.
        confirmPasswordText.setEnabled(false);
        confirmPasswordText.setText(password.getText());
        confirmPasswordText.addFocusListener(new PasswordFocusValidator());
        confirmPasswordText.addModifyListener(new TextFieldValidator());

        hidePasswordCheckbox = new Button(passwordComposite, SWT.CHECK);
        hidePasswordCheckbox.addSelectionListener(new HidePasswordListener());

        final Label hideLabel = new Label(passwordComposite, SWT.NONE);
        hideLabel.setFont(smallFont);
        hideLabel.setText(RegistrationMessages.RegistrationDialog_Hide);
    }

    /**
     * @return the generated password
     */
    public static String generatePassword() {
        // Delegates to UserAccount.generateRandomToken; used as the initial password in the
        // readable field.
        return UserAccount.generateRandomToken();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK_ID makes this the default button and routes it to okPressed; CANCEL_ID closes the
        // dialog without submitting.
        Button createButton = createButton(parent, IDialogConstants.OK_ID,
                RegistrationMessages.RegistrationDialog_Register_now, true);
        createButton.setFont(smallFont);
        Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
                RegistrationMessages.RegistrationDialog_Register_later, false);
        cancelButton.setFont(smallFont);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // When any check fails the dialog stays open; the failed fields are already marked red
        // with a tool tip.
        if (validate()) {
            final UserAccount data = createRegistrationData();
            try {
                submitRegistration(data);
            } catch (FeedbackException e1) {
                // A FeedbackException from submitRegistration is shown as a taken user name and
                // cached for that name; the dialog stays open.
                reportUserNameTaken(userNameText.getText());
                return;
            } catch (RegistrationFailure e2) {
                // A RegistrationFailure is shown on the email field; the dialog stays open for
                // correction.
                markInvalid(RegistrationMessages.RegistrationDialog_mail_already_registered, emailText);
                return;
            }
            // set default preference "show registration dialog" to false
            com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPreferenceStore().setValue("com.velmetia.umllab.showRegistrationDialog", false); //$NON-NLS-1$
            final TrialLicense license = UmlLabPlugin.getInstance().getSharedState().getProvider(TrialLicense.class);
            if (license != null) {
                // The license receives the trial URL and the email digest from
                // UserAccount.emailMd5.
                license.applyRegistrationCode(TRIAL_CONTINGENT_URL, data.emailMd5());
            }

            super.okPressed();
        }
    }

    /**
     * @return the registration data from the modal dialog
     */
    private UserAccount createRegistrationData() {
        final UserAccount data = new UserAccount();
        // The combo is editable, so its trimmed text may be the prompt or free input;
        // Title.fromKey decides how such text maps to a title.
        data.setTitle(Title.fromKey(salutationCombo.getText().trim()));
        data.setFirstName(firstNameText.getText().trim());
        data.setLastName(lastNameText.getText().trim());
        data.setCompany(institutionText.getText().trim());
        data.setEmail(emailText.getText().trim());
        data.setPhone(phoneText.getText().trim());
        data.setUserName(userNameText.getText().trim());
        // Taken from whichever password field is active, untrimmed, unlike the other fields.
        data.setPassword(getPassword());
        data.setSubscribed(newsletterCheckbox.getSelection());

        return data;
    }

    /*
     * Show result dialog and rethrow exceptions to the caller in order to handle visible failure messages.
     */
    private void submitRegistration(UserAccount data) throws FeedbackException, RegistrationFailure {
        // The outer try turns any other exception into a logged error and an error dialog, and the
        // method then returns normally; only FeedbackException and RegistrationFailure leave it.
        try {
            boolean success = false;
            // The flag is set only when registerOnForum returns normally, so no failure from
            // registerOnForum reaches sendFeedback in the finally block.
            try {
                RegistrationActions.registerOnForum(data);
                success = true;
            } catch (FeedbackException e1) {
                success = false;
                throw e1;
            } catch (RegistrationFailure e2) {
                success = false;
                throw e2;
            } finally {
                if (success) {
                    // sendFeedback runs only after registerOnForum succeeded; an exception from
                    // sendFeedback skips the success dialog and reaches the outer catch.
                    RegistrationActions.sendFeedback(data);
                }
            }

            new MessageDialog(
                    getShell(), RegistrationMessages.RegistrationDialog_Successfully_registered, null, RegistrationMessages.RegistrationDialog_Thank_you_for_your_registration_You_are_now_registered_at_our_forum_and_bug_tracker, MessageDialog.INFORMATION, new String[]{RegistrationMessages.RegistrationDialog_OK}, 0).open();
        } catch (FeedbackException e) {
            // Rethrown unchanged so okPressed can mark the matching field; the generic catch below
            // would otherwise absorb them.
            throw e;
        } catch (RegistrationFailure e2) {
            throw e2;
        } catch (Exception e) {
            UmlLabLogger.getInstance().log("Failed to transmit registration data", e, new Object[0]); //$NON-NLS-1$

            // getErrorMessage falls back to the cause or the exception's toString when there is no
            // message, so the dialog text always ends with some detail.
            String errorMessage = getErrorMessage(e);
            new MessageDialog(
                    getShell(),
                    RegistrationMessages.RegistrationDialog_Error_transmitting_data,
                    null,
                    RegistrationMessages.RegistrationDialog_We_are_sorry_the_transmission_of_your_registration_data_has_failed_for_some_technical_reason + errorMessage, MessageDialog.ERROR, new String[]{RegistrationMessages.RegistrationDialog_OK}, 0).open();
        }
    }

    /**
     * @return <code>true</code> if all data is valid
     */
    private boolean validate() {
        // use & to force the evaluation of all methods to mark them
        // invalid
        return validateEmail(emailText) & validatePasswords(password, visiblePasswordText, confirmPasswordText, hidePasswordCheckbox)
                & validateUserName() & validateTerms();
    }

    /**
     * A checked box means the masked field is active; otherwise the readable field holds the
     * password.
     */
    private String getPassword() {
        if (hidePasswordCheckbox.getSelection())
            return visiblePasswordText.getText();
        else
            return password.getText();
    }

    /**
     * Agreement is required; the check fails while the terms checkbox is unchecked and marks both
     * the checkbox and the link.
     */
    private boolean validateTerms() {
        final boolean validTerms = termsCheckbox.getSelection();
        if (validTerms)
            markValid(termsCheckbox, termsLink);
        else
            markInvalid(RegistrationMessages.RegistrationDialog_agree_to_terms_first, termsCheckbox, termsLink);
        return validTerms;
    }

    private boolean validateEmail(Text emailTextField) {
        // The address is trimmed before RegistrationActions.isValidEmail checks it, matching the
        // trimmed value stored by createRegistrationData.
        final boolean validEMail = RegistrationActions.isValidEmail(emailTextField
                .getText().trim());
        if (validEMail) {
            markValid(emailTextField);
        } else {
            markInvalid(RegistrationMessages.RegistrationDialog_email_is_not_valid, emailTextField);
        }
        return validEMail;
    }

    /**
     * The local variable password shadows the field of the same name; the field is passed in as
     * password1.
     */
    private boolean validatePasswords(Text password1, Text password2, Text passwordConfirm, Button hidePasswordCheckbox) {
        String password;

        // passwords do not match
        if (hidePasswordCheckbox.getSelection()) {
            // Only the masked mode compares with the confirmation; in readable mode the
            // confirmation mirrors the first field, so no comparison is needed.
            if (!password2.getText().equals(passwordConfirm.getText())) {
                markInvalid(RegistrationMessages.RegistrationDialog_Passwords_do_not_match, password1, password2, passwordConfirm);
                return false;
            } else
                password = password2.getText();
        } else {
            password = password1.getText();
        }

        // RegistrationActions.isValidPassword decides acceptance; the result marks or clears all
        // three password fields together.
        final boolean validPassword = RegistrationActions.isValidPassword(password);
        if (validPassword) {
            markValid(password1, password2, passwordConfirm);
        } else {
            markInvalid(RegistrationMessages.RegistrationDialog_Password_has_to_be_at_least_4_characters_long
                    , password1, password2, passwordConfirm);
        }
        return validPassword;
    }

    /**
     * Check if the user name is available and give feedback.
     */
    private boolean validateUserName() {
        final String userName = userNameText.getText();
        // An empty or blank name gets an empty tool tip and is not cached, so no remote call is
        // made for it.
        if (userName == null || "".equals(userName.trim())) { //$NON-NLS-1$
            markInvalid("", userNameText); //$NON-NLS-1$
            return false;
        } else {
            // check for same user name to avoid multiple requests
            // to the web service
            String repeatError = userNameStatusCache.get(userName);

            // user name has already been checked
            if (repeatError != null) {
                // An empty cached string means the name was found available earlier; any other
                // cached value is the message to show again.
                if ("".equals(repeatError)) {
                    markValid(userNameText);
                    return true;
                } else {
                    markInvalid(repeatError, userNameText);
                    return false;
                }
            }

            // check regexp for the allowed format
            if (!Pattern.matches("[\\w\\.]{3,25}", userName)) { //$NON-NLS-1$
                markInvalid(RegistrationMessages.RegistrationDialog_Username_has_to_be_alphanumeric_3_25, userNameText);
                userNameStatusCache.put(userName, RegistrationMessages.RegistrationDialog_Username_has_to_be_alphanumeric_3_25);
                return false;
            }
            // check the name on the forum
            try {
                // Network call to the forum; the earlier cache lookup and format check avoid
                // repeating it for the same text.
                final boolean validUserName = RegistrationActions.isUsernameAvailable(userName);
                if (validUserName) {
                    markValid(userNameText);
                    userNameStatusCache.put(userName, "");  //$NON-NLS-1$
                    return true;
                } else {
                    reportUserNameTaken(userName);
                    return false;
                }
            } catch (ForumResponseException e) {
                UmlLabLogger.getInstance().log("Failed to check forum username", e, new Object[0]); //$NON-NLS-1$
                // The failure is shown on the field but not cached, so the next validation queries
                // the forum again.
                markInvalid(NLS.bind("Checking user name availability failed: {0}", //$NON-NLS-1$
                        getErrorMessage(e)), userNameText);
                return false;
            }
        }

    }

    /**
     * Example: an exception with no message whose cause has message "timeout" yields "timeout"; if
     * neither has a message, the cause's toString is used, or the exception's own when there is no
     * cause.
     */
    private String getErrorMessage(Throwable e) {
        String errorDetails = e.getMessage();
        if (errorDetails == null) {
            final Throwable cause = e.getCause();
            if (cause == null) {
                errorDetails = e.toString();
            } else if (cause.getMessage() == null) {
                errorDetails = cause.toString();
            } else {
                errorDetails = cause.getMessage();
            }
        }
        return errorDetails;
    }

    /**
     * Caching the message means later checks of the same name skip the remote query and show it
     * directly.
     */
    private void reportUserNameTaken(String userName) {
        markInvalid(RegistrationMessages.RegistrationDialog_Unfortunately_this_username_is_not_available, userNameText);
        userNameStatusCache.put(userName, RegistrationMessages.RegistrationDialog_Unfortunately_this_username_is_not_available);
    }

    private void markInvalid(String msg, Control... controls) {
        // The color is created once per shell; the dispose listener frees it with the shell, and a
        // disposed color is replaced on the next call.
        if (invalidColor == null || invalidColor.isDisposed()) {
            final Color color = new Color(Display.getDefault(), 255, 180, 180);
            invalidColor = color;
            getShell().addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event event) {
                    color.dispose();
                }
            });
        }
        for (Control control : controls) {
            // msg becomes the tool tip; an empty string, as passed for a blank user name, gives no
            // explanation.
            control.setToolTipText(msg);
            control.setBackground(invalidColor);
            control.redraw();
        }
    }

    private void markValid(Control... controls) {
        for (Control control : controls) {
            control.setToolTipText(null);
            // Text fields go back to white, other controls such as the terms checkbox and link to
            // the default widget background.
            final int idx = (control instanceof Text ? SWT.COLOR_WHITE : SWT.COLOR_WIDGET_BACKGROUND);
            control.setBackground(Display.getDefault().getSystemColor(idx));
            control.redraw();
        }
    }
}
