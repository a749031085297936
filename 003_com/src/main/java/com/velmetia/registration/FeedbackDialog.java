/*
 * Shows a trial-feedback questionnaire that asks whether the user will keep using the tool, and
 * reports the answer as query parameters of a single HTTP GET. createDialogArea builds the
 * controls and keeps them in fields. The Yes and No radio listeners disable or enable the whole
 * reasons group, and each free-text field keeps the checkbox above it in step with whether it
 * holds text. buttonPressed later reads those same fields and picks a parameter set from the
 * pressed button and the selected radio. It sends the request synchronously and logs any failure
 * before letting the base dialog close. Escape is swallowed so that a keystroke cannot dismiss the
 * dialog without an answer being sent.
 */
package com.velmetia.registration;

import com.velmetia.emf.util.HttpClientUtils;

import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClients;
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

import com.velmetia.obf.resources.FontFactory;
import com.velmetia.obf.resources.PluginImages;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;

public class FeedbackDialog extends TitleAreaDialog {
	
	public FeedbackDialog(Shell parentShell) {
		super(parentShell);
		setHelpAvailable(false);
		// The style has no SWT.CLOSE bit, so the shell gets a title bar but no close box. Together
		// with the Escape block in createDialogArea, this keeps the user on the two answer
		// buttons.
		this.setShellStyle(SWT.TITLE | SWT.BORDER);
	}
	
	/**
	 * Assigned in createButtonsForButtonBar as the default button.
	 */
	private Button okButton;
	/**
	 * Radio pair in which neither button starts selected; buttonPressed reports that case as an
	 * unknown option.
	 */
	private Button useAfterTrialYesButton;
	private Button useAfterTrialNoButton;
	/**
	 * The reasons group and its controls start enabled, and the radio listeners toggle them
	 * together. Each Text below is coupled to the checkbox created just before it.
	 */
	private Group reasonsGroup;
	private Button cantUseButton;
	private Button noNeedButton;
	private Button otherToolButton;
	private Button otherDiagramsButton;
	private Button missingFunctionalityButton;
	private Button otherReasonButton;
	private Text otherToolText;
	private Text otherDiagramsText;
	private Text missingFunctionalityText;
	private Text otherReasonText;
	
	private final static String TITLE = "UML Lab User Feedback";
	
	protected Control createDialogArea(Composite parent) {
		setTitleImage(PluginImages.getPluginImage("com.velmetia.umllab", "icons/IxvezaLogo_64x80_with_border.png"));
		setTitle("  "+TITLE);
		setMessage("You have installed UML Lab 7 days ago.\r\n" +
					"We would like to know if you consider using UML Lab after the trial.\r\n");
		getShell().setText("Register UML Lab");
		// The cast of the layout below relies on the base dialog area using a GridLayout. Its
		// margins and spacing are zeroed so that the inner composites alone decide the spacing.
		Composite area = (Composite) super.createDialogArea(parent);
		
		GridData areaGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Gives the dialog a preferred width of 600 pixels, so the wrapping help note at the
		// bottom has a fixed width to wrap against.
		areaGD.widthHint=600;
		area.setLayoutData(areaGD);
		GridLayout areaLayout = (GridLayout) area.getLayout();
		areaLayout.verticalSpacing=0;
		areaLayout.marginWidth=0;
		areaLayout.marginHeight=0;
		areaLayout.horizontalSpacing=0;

		Composite all = new Composite(area, SWT.NONE);
		// Each row puts a spacer label in column one and its content in column two. The single
		// space in spacer0 sets column one's width, which indents the radios and the reasons
		// group.
		all.setLayout(new GridLayout(2,false));
		all.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label spacer0 = new Label(all, SWT.NONE);
		spacer0.setText(" ");
		
		Label question = new Label(all, SWT.NONE);
		question.setFont(FontFactory.getFont("Segoe UI", 9, SWT.BOLD));
		question.setText("Do you consider using UML Lab after the trial?");
		
		Label spacer1 = new Label(all, SWT.NONE);
		useAfterTrialYesButton = new Button(all, SWT.RADIO);
		useAfterTrialYesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Answering Yes disables the group and all ten of its controls. Their selections
				// and text are kept, not cleared, and buttonPressed ignores them on Yes.
				reasonsGroup.setEnabled(false);
				cantUseButton.setEnabled(false);
				noNeedButton.setEnabled(false);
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
		useAfterTrialYesButton.setText("Yes");

		Label spacer2 = new Label(all, SWT.NONE);
		useAfterTrialNoButton = new Button(all, SWT.RADIO);
		useAfterTrialNoButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirror of the Yes listener: every control disabled there is enabled again, so
				// switching back to No restores earlier entries.
				reasonsGroup.setEnabled(true);
				cantUseButton.setEnabled(true);
				noNeedButton.setEnabled(true);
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
		useAfterTrialNoButton.setText("No");

		Label spacer3 = new Label(all, SWT.NONE);
		Composite reasonsComposite = new Composite(all, SWT.NONE);
		GridData reasonsCompositeGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		reasonsCompositeGD.widthHint=438;
		reasonsComposite.setLayoutData(reasonsCompositeGD);
		reasonsComposite.setLayout(new GridLayout(1, false));
		
		reasonsGroup = new Group(reasonsComposite, SWT.NONE);
		GridData reasonsGroupGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		reasonsGroupGD.widthHint=420;
		reasonsGroup.setLayoutData(reasonsGroupGD);
		reasonsGroup.setText("Why not?");
		reasonsGroup.setLayout(new GridLayout(1,false));
		
		cantUseButton = new Button(reasonsGroup, SWT.CHECK);
		cantUseButton.setText(" I can't figure out how to use UML Lab");
		
		noNeedButton = new Button(reasonsGroup, SWT.CHECK);
		noNeedButton.setText(" I don't need UML");
		
		otherToolButton = new Button(reasonsGroup, SWT.CHECK);
		otherToolButton.setText(" I found another tool:");
		
		otherToolText = new Text(reasonsGroup, SWT.BORDER);
		otherToolText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		otherToolText.setText("");
		// Typing checks the box and emptying the field unchecks it, overriding a manual tick. For
		// example, typing "x" selects it and deleting the "x" clears it. setSelection fires no
		// selection event.
		otherToolText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				otherToolButton.setSelection(otherToolText.getText().length() > 0);
			}
		});

		otherDiagramsButton = new Button(reasonsGroup, SWT.CHECK);
		otherDiagramsButton.setText(" I am looking for other diagram types:");
		
		otherDiagramsText = new Text(reasonsGroup, SWT.BORDER);
		otherDiagramsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		otherDiagramsText.setText("");
		otherDiagramsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				otherDiagramsButton.setSelection(otherDiagramsText.getText().length() > 0);
			}
		});

		missingFunctionalityButton = new Button(reasonsGroup, SWT.CHECK);
		missingFunctionalityButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}
		});
		missingFunctionalityButton.setText(" I am missing the following functionality:");

		// Multi-line with a vertical scroll bar. The 45-pixel height hint fixes the preferred
		// height, so long input scrolls instead of enlarging the dialog.
		missingFunctionalityText = new Text(reasonsGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData missingFunctionalityTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		missingFunctionalityTextGD.heightHint=45;
		missingFunctionalityText.setLayoutData(missingFunctionalityTextGD);
		missingFunctionalityText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				missingFunctionalityButton.setSelection(missingFunctionalityText.getText().length() > 0);
			}
		});
		
		otherReasonButton = new Button(reasonsGroup, SWT.CHECK);
		otherReasonButton.setText(" Other reason:");

		otherReasonText = new Text(reasonsGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData otherReasonTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		otherReasonTextGD.heightHint=45;
		otherReasonText.setLayoutData(otherReasonTextGD);
		otherReasonText.setText("");
		otherReasonText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				otherReasonButton.setSelection(otherReasonText.getText().length() > 0);
			}
		});

		// The note sits in the base area below the questionnaire, with a help icon next to a
		// wrapping label.
		Composite bottomComposite = new Composite(area, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft=8;
		bottomComposite.setLayout(layout);
		Label helpIcon = new Label(bottomComposite, SWT.WRAP);
		helpIcon.setImage(org.eclipse.jface.resource.JFaceResources.getImage(org.eclipse.jface.dialogs.Dialog.DLG_IMG_HELP));
		Label helpText = new Label(bottomComposite, SWT.WRAP);
		helpText.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
		helpText.setText("Please note: Your feedback is sent anonymously. If you'd like to stay in touch with us or want to give more feedback, see 'UML Lab Feedback' in the Help menu.");
		
		// Keep the dialog from being closed with the Escape key
		getShell().addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Clearing doit cancels only the Escape traversal that would close the shell; Tab
				// and other traversals still pass through.
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = false;
				}
			}
		});
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK is created as the default button, so Enter in a single-line field triggers "Send
		// feedback".
		this.createButton(parent, IDialogConstants.CANCEL_ID, "I don't want to give feedback", false);
		okButton = this.createButton(parent, IDialogConstants.OK_ID, "Send feedback", true);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		
		// The target can be overridden by a system property named with this class's fully
		// qualified name plus ".feedbackScript"; otherwise the built-in address is used. Every
		// button passes through here, so a malformed value is logged and the dialog closes without
		// any request.
		final String feedbackScript = System.getProperty(FeedbackDialog.class.getName() + ".feedbackScript", //$NON-NLS-1$
				"http://update.vendor.example/uml-lab/feedback.php");
		URIBuilder builder;
		try {
			builder = new URIBuilder(feedbackScript);
		} catch (URISyntaxException e1) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Error sending feedback", e1);
			super.buttonPressed(buttonId);
			return;
		}
		// Parameters depend on the selected radio. For example, Yes after an editor was opened
		// yields the query useAfterTrial=Yes&umlLabEditorOpened=true, in that order.
		if(buttonId == IDialogConstants.OK_ID) {
			if(useAfterTrialYesButton.getSelection()) {
				builder.addParameter("useAfterTrial", "Yes");
				builder.addParameter("umlLabEditorOpened", String.valueOf(FeedbackStartup.isEditorOpened()));
			} else if(useAfterTrialNoButton.getSelection()) {
				// All four checkbox states and all four texts are sent, including texts whose
				// checkbox is unticked; an empty text goes out as an empty value.
				builder.addParameter("useAfterTrial", "No");
				builder.addParameter("umlLabEditorOpened", String.valueOf(FeedbackStartup.isEditorOpened()));
				builder.addParameter("didNotUnderstand", String.valueOf(cantUseButton.getSelection()));
				builder.addParameter("didNotNeedUML", String.valueOf(noNeedButton.getSelection()));
				builder.addParameter("foundAnotherTool", String.valueOf(otherToolButton.getSelection()));
				builder.addParameter("otherToolsText", otherToolText.getText());
				builder.addParameter("needOtherDiagrams", String.valueOf(otherDiagramsButton.getSelection()));
				builder.addParameter("otherDiagramsText", otherDiagramsText.getText());
				builder.addParameter("missingFunctionality", String.valueOf(missingFunctionalityButton.getSelection()));
				builder.addParameter("missingFunctionalityText", missingFunctionalityText.getText());
				builder.addParameter("otherReason", String.valueOf(otherReasonButton.getSelection()));
				builder.addParameter("otherReasonText", otherReasonText.getText());
			} else {
				// Reached when OK is pressed with neither radio selected; the request is still
				// sent.
				builder.addParameter("unkownError", "An unknown option was selected in feedback-dialog.");
			}
		} else if(IDialogConstants.CANCEL_ID == buttonId) {
			// Declining still sends a request that records the refusal and whether an editor was
			// ever opened.
			builder.addParameter("dontWantToGiveFeedback", "true");
			builder.addParameter("umlLabEditorOpened", String.valueOf(FeedbackStartup.isEditorOpened()));
		} else {
			// Any other button id goes straight to the base handling and sends nothing.
			super.buttonPressed(buttonId);
			return;
		}
		HttpClient client = null;
		try {
			// If creating the configured client throws, a default client is used instead, so the
			// send is still attempted.
			client = HttpClientUtils.createSecureClient(feedbackScript, null, true);
		} catch (Exception e) {
			e.printStackTrace();
			client = HttpClients.createDefault();
		}
		HttpResponse response = null;
		try {
			// build() encodes the parameter values into the query. The GET runs on the UI thread,
			// so the dialog stays open until the request returns or fails.
			String url = builder.build().toString();
			HttpGet get = new HttpGet(url);
			response = client.execute(get);
			// Any status of 300 or above, redirects included, is logged as an error. Nothing is
			// shown to the user, and the dialog closes either way.
			if (response.getStatusLine().getStatusCode() >= 300) {
				StatusLog.getInstance().logFormatted(Severity.ERROR, "Error sending feedback: {0}", new Object[] { response .getStatusLine() });
			}
		} catch (Exception e) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Error sending feedback", e);
		} finally {
			// closeQuietly ignores null, which covers the case where execute threw before a
			// response existed.
			org.apache.http.client.utils.HttpClientUtils.closeQuietly(response);
			org.apache.http.client.utils.HttpClientUtils.closeQuietly(client);
		}
		
		// The base handling runs okPressed or cancelPressed, which closes the dialog with the
		// matching return code.
		super.buttonPressed(buttonId);
	}


}
