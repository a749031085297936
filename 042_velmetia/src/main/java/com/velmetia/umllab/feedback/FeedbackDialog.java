/*
 * Shows a modal survey asking whether the user will keep using the product after the trial, with a
 * group of reason checkboxes and text fields that only matter when "No" is chosen. When Send or
 * the decline button is pressed, buttonPressed reads the widget state, encodes it as query
 * parameters on FEEDBACK_URL, issues one HTTP GET, logs any failure without showing it, and then
 * lets the base dialog close. A configuration-scope preference, set by markEditorOpened and read
 * by isEditorOpened, is attached to the yes, no and decline requests. createDialogArea must run
 * before buttonPressed, because it assigns every widget field that buttonPressed reads.
 */
package com.velmetia.umllab.feedback;

import com.velmetia.emf.util.HttpClientUtils;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;

import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

public class FeedbackDialog extends TitleAreaDialog
{
  private static final String FEEDBACK_TITLE = "UML Lab User Feedback";

  private Button sendButton;

  private Button yesButton;

  private Button noButton;

  /**
   * Enabled while "No" is selected or neither radio is chosen; the radio listeners also toggle
   * each checkbox and text inside it one by one.
   */
  private Group reasonsGroup;

  private Button notUnderstoodButton;

  private Button notNeededButton;

  private Button otherToolButton;

  private Button otherDiagramsButton;

  private Button missingFunctionalityButton;

  private Button otherReasonButton;

  /**
   * Each of the four text fields drives its checkbox through a modify listener: non-empty text
   * checks it, and clearing the text unchecks it.
   */
  private Text otherToolText;

  private Text otherDiagramsText;

  private Text missingFunctionalityText;

  private Text otherReasonText;

  /**
   * Key in the configuration-scope node "com.velmetia.umllab", so the flag outlives the dialog and
   * is shared by markEditorOpened and isEditorOpened.
   */
  private static final String EDITOR_OPENED_KEY = "com.velmetia.umllab.SomeEditorOpened";

  private static final String FEEDBACK_GIVEN_KEY = "com.velmetia.umllab.NonUsageFeedbackGiven";

  public FeedbackDialog(Shell parentShell)
  {
    super(parentShell);
    setHelpAvailable(false);
    // The style has no SWT.CLOSE, so the title bar offers no close box. Together with the Escape
    // filter in createDialogArea, the user can leave only through the two buttons, and each of
    // those sends a request.
    setShellStyle(SWT.BORDER | SWT.TITLE);
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    setTitleImage(com.velmetia.obf.resources.PluginImages
        .getPluginImage("com.velmetia.umllab", "icons/IxvezaLogo_64x80_with_border.png"));
    setTitle("  " + FEEDBACK_TITLE);
    setMessage("You have installed UML Lab 7 days ago.\r\nWe would like to know if you consider using UML Lab after the trial.\r\n");
    getShell().setText("Register UML Lab");
    // The casts here and to GridLayout below rely on the base dialog area being a Composite with a
    // GridLayout.
    Composite container = (Composite) super.createDialogArea(parent);
    GridData containerGD = new GridData(SWT.FILL, SWT.FILL, true, true);

    containerGD.widthHint = 600;
    container.setLayoutData(containerGD);
    GridLayout containerGL = (GridLayout) container.getLayout();
    containerGL.verticalSpacing = 0;
    containerGL.marginWidth = 0;
    containerGL.marginHeight = 0;
    containerGL.horizontalSpacing = 0;

    // Two columns: every row starts with an empty label in the first column, so the question,
    // radios and reasons group line up indented in the second column.
    Composite areaComp = new Composite(container, SWT.NONE);
    areaComp.setLayout(new GridLayout(2, false));
    areaComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    Label emptyLabel1 = new Label(areaComp, SWT.NONE);
    emptyLabel1.setText(" ");
    Label label = new Label(areaComp, SWT.NONE);
    label.setFont(com.velmetia.obf.resources.FontFactory.getFont("Segoe UI", 9, SWT.BOLD));
    label.setText("Do you consider using UML Lab after the trial?");

    new Label(areaComp, SWT.NONE);
    yesButton = new Button(areaComp, SWT.RADIO);
    yesButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Choosing "Yes" only greys out the reasons; checkbox states and typed text are kept, but
        // buttonPressed ignores them on the "Yes" path.
        reasonsGroup.setEnabled(false);
        notUnderstoodButton.setEnabled(false);
        notNeededButton.setEnabled(false);
        otherToolButton.setEnabled(false);
        otherDiagramsButton.setEnabled(false);
        missingFunctionalityButton.setEnabled(false);
        otherReasonButton.setEnabled(false);
        otherToolText.setEnabled(false);
        otherDiagramsText.setEnabled(false);
        missingFunctionalityText.setEnabled(false);
        otherReasonText.setEnabled(false);
      }
    });

    yesButton.setText("Yes");
    new Label(areaComp, SWT.NONE);
    noButton = new Button(areaComp, SWT.RADIO);
    noButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Re-enables everything that "Yes" disabled, with the earlier checks and text still in
        // place.
        reasonsGroup.setEnabled(true);
        notUnderstoodButton.setEnabled(true);
        notNeededButton.setEnabled(true);
        otherToolButton.setEnabled(true);
        otherDiagramsButton.setEnabled(true);
        missingFunctionalityButton.setEnabled(true);
        otherReasonButton.setEnabled(true);
        otherToolText.setEnabled(true);
        otherDiagramsText.setEnabled(true);
        missingFunctionalityText.setEnabled(true);
        otherReasonText.setEnabled(true);
      }
    });
    noButton.setText("No");
    new Label(areaComp, SWT.NONE);
    Composite noReasoncomposite = new Composite(areaComp, SWT.NONE);
    GridData noReasoncompositeGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    noReasoncompositeGD.widthHint = 438;
    noReasoncomposite.setLayoutData(noReasoncompositeGD);
    noReasoncomposite.setLayout(new GridLayout(1, false));
    reasonsGroup = new Group(noReasoncomposite, SWT.NONE);
    GridData reasonsGroupGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    reasonsGroupGD.widthHint = 420;
    reasonsGroup.setLayoutData(reasonsGroupGD);
    reasonsGroup.setText("Why not?");
    reasonsGroup.setLayout(new GridLayout(1, false));
    notUnderstoodButton = new Button(reasonsGroup, SWT.CHECK);
    notUnderstoodButton.setText(" I can't figure out how to use UML Lab");
    notNeededButton = new Button(reasonsGroup, SWT.CHECK);
    notNeededButton.setText(" I don't need UML");
    otherToolButton = new Button(reasonsGroup, SWT.CHECK);
    otherToolButton.setText(" I found another tool:");
    otherToolText = new Text(reasonsGroup, SWT.BORDER);
    otherToolText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    otherToolText.setText("");
    // For example, typing "X" checks otherToolButton, and deleting back to an empty string
    // unchecks it, even if the user had checked it by hand. The setText("") above runs before the
    // listener is attached, so it triggers no change.
    otherToolText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        otherToolButton.setSelection(otherToolText.getText().length() > 0);
      }
    });

    otherDiagramsButton = new Button(reasonsGroup, SWT.CHECK);
    otherDiagramsButton.setText(" I am looking for other diagram types:");
    otherDiagramsText = new Text(reasonsGroup, SWT.BORDER);
    otherDiagramsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    otherDiagramsText.setText("");
    otherDiagramsText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        otherDiagramsButton.setSelection(otherDiagramsText.getText().length() > 0);
      }
    });

    missingFunctionalityButton = new Button(reasonsGroup, SWT.CHECK);
    missingFunctionalityButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
      }
    });
    missingFunctionalityButton.setText(" I am missing the following functionality:");
    // Multi-line with a vertical scroll bar, held to a height of 45 pixels by the heightHint
    // below.
    missingFunctionalityText = new Text(reasonsGroup, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
    GridData missingFunctionalityTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
        1);
    missingFunctionalityTextGD.heightHint = 45;
    missingFunctionalityText.setLayoutData(missingFunctionalityTextGD);
    missingFunctionalityText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        missingFunctionalityButton
            .setSelection(missingFunctionalityText.getText().length() > 0);
      }
    });

    otherReasonButton = new Button(reasonsGroup, SWT.CHECK);
    otherReasonButton.setText(" Other reason:");
    otherReasonText = new Text(reasonsGroup, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
    GridData otherReasonTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    otherReasonTextGD.heightHint = 45;
    otherReasonText.setLayoutData(otherReasonTextGD);
    otherReasonText.setText("");
    otherReasonText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        otherReasonButton.setSelection(otherReasonText.getText().length() > 0);
      }
    });
    Composite infoComposite = new Composite(container, SWT.NONE);
    infoComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
    GridLayout infoCompositeGL = new GridLayout(2, false);
    infoCompositeGL.marginLeft = 8;
    infoComposite.setLayout(infoCompositeGL);
    Label iconLabel = new Label(infoComposite, SWT.WRAP);
    iconLabel.setImage(org.eclipse.jface.resource.JFaceResources
        .getImage("dialog_help_image"));
    Label privacyNoticeLabel = new Label(infoComposite, SWT.WRAP);
    privacyNoticeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
    privacyNoticeLabel
        .setText("Please note: Your feedback is sent anonymously. If you'd like to stay in touch with us or want to give more feedback, see 'UML Lab Feedback' in the Help menu.");
    // Prevent the dialog from being closed with the Escape key
    getShell().addListener(SWT.Traverse, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        // Only Escape is cancelled. Other traversals still work, so Return can still activate the
        // default Send button.
        if ((event.detail == SWT.TRAVERSE_ESCAPE))
        {
          event.doit = false;
        }
      }
    });
    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    // Despite the cancel ID, buttonPressed treats this button as an explicit decline and still
    // sends a request before closing.
    createButton(parent, IDialogConstants.CANCEL_ID, "I don't want to give feedback", false);
    // Default button, so Return activates it.
    sendButton = createButton(parent, IDialogConstants.OK_ID, "Send feedback", true);
  }

  /**
   * Where the answers go: the system property named after this constant (this class's name and
   * ".FEEDBACK_URL") where one is set, else the feedback page.
   */
  private static final String FEEDBACK_URL = System.getProperty(FeedbackDialog.class.getName() + ".FEEDBACK_URL", //$NON-NLS-1$
      "https://www.product.example/en/feedback/?origin=desktop");

  /**
   * Builds the request only for OK and CANCEL. The HTTP call runs here, inside the button's event
   * handling, so the dialog stays open until the GET finishes or fails. Only then does the base
   * implementation close it.
   */
  @Override
  protected void buttonPressed(int buttonId)
  {
    URIBuilder uriBuilder;
    try
    {
      // A fresh builder is made on each press, so parameters never carry over from an earlier
      // attempt.
      uriBuilder = new URIBuilder(FEEDBACK_URL);
    } catch (URISyntaxException e1)
    {
      StatusLog.getInstance().logWithException(Severity.ERROR, "Error sending feedback", e1);
      // With a malformed URL nothing is sent, but the dialog still closes through the base
      // handling.
      super.buttonPressed(buttonId);
      return;
    }
    if (buttonId == IDialogConstants.OK_ID)
    {
      // No radio is preselected, so the user may submit with neither chosen; that case falls
      // through to the last else.
      if (yesButton.getSelection())
      {
        uriBuilder.addParameter("useAfterTrial", "Yes");
        // A "Yes" answer sends just these two parameters.
        uriBuilder.addParameter("umlLabEditorOpened", String.valueOf(isEditorOpened()));
      } else if (noButton.getSelection())
      {
        uriBuilder.addParameter("useAfterTrial", "No");
        uriBuilder.addParameter("umlLabEditorOpened", String.valueOf(isEditorOpened()));
        // Every reason flag and text is sent even when it is false or empty; for example, an
        // untouched tool field yields "otherToolsText=" with an empty value. URIBuilder encodes
        // the raw text when build() is called.
        uriBuilder.addParameter("didNotUnderstand",
            String.valueOf(notUnderstoodButton.getSelection()));
        uriBuilder.addParameter("didNotNeedUML",
            String.valueOf(notNeededButton.getSelection()));
        uriBuilder.addParameter("foundAnotherTool", String.valueOf(otherToolButton.getSelection()));
        uriBuilder.addParameter("otherToolsText", otherToolText.getText());
        uriBuilder.addParameter("needOtherDiagrams", String.valueOf(otherDiagramsButton.getSelection()));
        uriBuilder.addParameter("otherDiagramsText", otherDiagramsText.getText());
        uriBuilder.addParameter("missingFunctionality",
            String.valueOf(missingFunctionalityButton.getSelection()));
        uriBuilder.addParameter("missingFunctionalityText", missingFunctionalityText.getText());
        uriBuilder.addParameter("otherReason",
            String.valueOf(otherReasonButton.getSelection()));
        uriBuilder.addParameter("otherReasonText", otherReasonText.getText());
      } else
      {
        // Reached when Send is pressed with neither radio selected.
        uriBuilder.addParameter("unkownError",
            "An unknown option was selected in feedback-dialog.");
      }
    } else
    {
      // Any other button ID is passed straight to the base dialog without a request.
      if (IDialogConstants.CANCEL_ID != buttonId)
      {
        super.buttonPressed(buttonId);
        return;
      }
      uriBuilder.addParameter("dontWantToGiveFeedback", "true");
      uriBuilder.addParameter("umlLabEditorOpened", String.valueOf(isEditorOpened()));
    }
    HttpClient httpClient = null;
    try
    {
      // If building the configured client throws, the stack trace is printed and a default client
      // is used instead, so the request is still attempted.
      httpClient = HttpClientUtils.createSecureClient(FEEDBACK_URL, null, true);
    } catch (Exception e)
    {
      e.printStackTrace();
      httpClient = HttpClients.createDefault();
    }
    HttpResponse getResponse = null;
    try
    {
      String url = uriBuilder.build().toString();
      getResponse = httpClient.execute(new HttpGet(url));
      // Any status of 300 or above is logged with its status line; the response body is never
      // read.
      if (getResponse.getStatusLine().getStatusCode() >= 300)
      {
        StatusLog.getInstance().logFormatted(Severity.ERROR, "Error sending feedback: {0}",
            new Object[] { getResponse.getStatusLine() });
      }
    } catch (Exception e)
    {
      // Network and URI-building errors are only logged; the user sees nothing and the dialog
      // still closes.
      StatusLog.getInstance().logWithException(Severity.ERROR, "Error sending feedback", e);
    } finally
    {
      // Both objects are closed whatever happened. closeQuietly accepts null, which covers a
      // response that was never received.
      org.apache.http.client.utils.HttpClientUtils.closeQuietly(getResponse);
      org.apache.http.client.utils.HttpClientUtils.closeQuietly(httpClient);
    }
    super.buttonPressed(buttonId);
  }

  /**
   * Writes the flag and flushes it at once, so it survives a restart and reaches a later feedback
   * request.
   */
  public static void markEditorOpened()
  {
    IEclipsePreferences store = ConfigurationScope.INSTANCE.getNode("com.velmetia.umllab");
    store.putBoolean(EDITOR_OPENED_KEY, true);
    flushPreferences(store);
  }

  public static boolean isEditorOpened()
  {
    // False until markEditorOpened has stored true in this configuration.
    return ConfigurationScope.INSTANCE.getNode("com.velmetia.umllab")
        .getBoolean(EDITOR_OPENED_KEY, false);
  }

  /**
   * A failed flush is logged and not rethrown, so callers such as markEditorOpened never see the
   * error.
   */
  private static void flushPreferences(IEclipsePreferences store)
  {
    try
    {
      store.flush();
    } catch (BackingStoreException e)
    {
      StatusLog.getInstance().logWithException(Severity.ERROR, "Error storing preferences.", e);
    }
  }
}
