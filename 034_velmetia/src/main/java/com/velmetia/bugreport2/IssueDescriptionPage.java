/*
 * Builds the wizard page where the user enters a bug report's summary, component, type, optional
 * contact email, task-list choice and description. The entered values are read back through the
 * getters after the page is shown. createControl reads the wizard's report model, duplicate task
 * and submitter to pick the banner message, fill the combos and pre-fill the text fields. The page
 * counts as complete once the trimmed summary has more than two characters, and each summary edit
 * asks the wizard container to re-check that.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.DetailsTextFiller;
import com.velmetia.feedback.StatusFormatter;
import com.velmetia.emf.util.HttpClientUtils;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class IssueDescriptionPage extends WizardPage {

	final ReportBugWizard wizard;
	private final static String NAME="Issue description";
	private Text descriptionText,summaryText,emailText;
	private Combo componentCombo,typeCombo;
	private Button addToTaskListButton;
	/**
	 * Writes summary, description and cause text from the report model into the page's text
	 * widgets.
	 */
	private DetailsTextFiller binder;
	public IssueDescriptionPage(ReportBugWizard wizard) 
	{
		super(NAME);
		this.wizard=wizard;
		StatusFormatter formatter=new StatusFormatter();
		binder=new DetailsTextFiller(formatter);
	}

	@Override
	public void createControl(Composite parent) 
	{
		setTitle(NAME);
		
		// Three banners: no status and no duplicate asks for a plain description; a status without
		// a duplicate asks for reproduction steps; any duplicate task takes precedence and shows
		// an information message.
		if(wizard.getReportModel().getStatus()==null&&wizard.getDuplicateTask()==null)
			setMessage("Please describe the issue you experienced below.");
		else if(wizard.getDuplicateTask()==null)
			setMessage("Please shortly describe below the problem you experienced and how you were able to reproduce it. Technical details are added automatically on the last page.");
		else
			setMessage("Apparently this issue has been already reported. Your description will be added as additional comment to the original report.",IMessageProvider.INFORMATION);
		
		Composite composite=new Composite(parent,SWT.NONE);
		// Four columns: full-width rows span 4, while component and type each use one label cell
		// and one combo cell, so both share a single row.
		GridLayout layout=new GridLayout(4,false);
		composite.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true,true).applyTo(composite);
		
		// The link exists only when a duplicate task is known and opens that task from the
		// submitter's repository.
		if(wizard.getDuplicateTask()!=null)
		{
			Link link=new Link(composite,SWT.NONE);
			link.setText("<a>View previously reported issue...</a>");
			GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).span(4,1).applyTo(link);
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) 
				{
					TasksUiUtil.openTask(wizard.getSubmitter().getRepository(), wizard.getDuplicateTask().getTaskId());
				}		
			});
		}
		
		Label lblSummary=new Label(composite,SWT.NONE);
		lblSummary.setText("Issue summary (required):");
		GridDataFactory.swtDefaults().grab(true,false).span(4,1).applyTo(lblSummary);
		summaryText=new Text(composite,SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL,SWT.CENTER).grab(true,false).span(4,1).applyTo(summaryText);

		Label lblComponent=new Label(composite,SWT.NONE);
		lblComponent.setText("Affected component:");
		GridDataFactory.swtDefaults().applyTo(lblComponent);
		componentCombo=new Combo(composite,SWT.READ_ONLY);
		GridDataFactory.swtDefaults().applyTo(componentCombo);
		String[] components=wizard.getSubmitter().getComponents();
		// When the submitter returns null the combo stays empty, nothing is selected, and
		// getComponent returns null; the same holds for types and getType.
		if(components!=null)
		{
			componentCombo.setItems(components);
			// Preselects the index returned by getDefaultTypeId; a product in the report model can
			// replace this choice further down.
			componentCombo.select(wizard.getSubmitter().getDefaultTypeId());
		}
		componentCombo.setToolTipText("Component of UML Lab this issue is probably related to. Leave at default if unsure.");
		
		Label lblType=new Label(composite,SWT.NONE);
		lblType.setText("Report type:");
		GridDataFactory.swtDefaults().applyTo(lblType);
		typeCombo=new Combo(composite,SWT.READ_ONLY);
		GridDataFactory.swtDefaults().applyTo(typeCombo);
		String[] types=wizard.getSubmitter().getTypes();
		if(types!=null)
		{
			typeCombo.setItems(types);
			// The argument is true when the report model has no status, so the default selection
			// depends on whether a status is attached.
			typeCombo.select(wizard.getSubmitter().getDefaultPriorityId(wizard.getReportModel().getStatus()==null));
		}
		typeCombo.setToolTipText("Severity of the reported issue, e.g. whether it disturbs UML Lab functionality (defect) or is a suggested enhancement.");

		// The email row and its help link are created only when the submitter supports
		// attachments; otherwise emailText stays null and getEmail returns null.
		if(wizard.getSubmitter().supportsAttachments())
		{
			Label lblEmail=new Label(composite,SWT.NONE);
			lblEmail.setText("Contact email:");
			GridDataFactory.swtDefaults().applyTo(lblEmail);
			emailText=new Text(composite,SWT.BORDER);
			// The label plus a text spanning 3 columns fill one row; the help link below then
			// takes a whole row.
			GridDataFactory.swtDefaults().align(SWT.FILL,SWT.CENTER).grab(true,false).span(3,1).applyTo(emailText);
			Link linkAnonymousEmail=new Link(composite,SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,false).span(4,1).applyTo(linkAnonymousEmail);
			linkAnonymousEmail.setText("Optional - For further inquiry and to inform you about status updates of this report. Note that you don't need to supply an address each time if you register an <a>account</a> and add its credentials to your local <a>configuration</a>.");
			linkAnonymousEmail.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The anchors carry no href, so e.text holds the clicked anchor's own words,
					// which tell the two anchors apart.
					if("account".equals(e.text))
						Program.launch(HttpClientUtils.appendOriginToString("http://trac.acme.example/register"));
					else if("configuration".equals(e.text))
						getControl().getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								TasksUiUtil.openEditRepositoryWizard(wizard.getSubmitter().getRepository());
							}
						});
				}
			});
		}
		addToTaskListButton=new Button(composite,SWT.CHECK);
		addToTaskListButton.setText("Add this report to Mylyn Tasks List. This will enable you to monitor changes on this report anonymously.");
		// Checked by default, so isAddToTaskList returns true unless the user clears it.
		addToTaskListButton.setSelection(true);
		GridDataFactory.swtDefaults().span(4,1).applyTo(addToTaskListButton);
		
		Label lblDescription=new Label(composite,SWT.NONE);
		lblDescription.setText("Issue description:");
		// Copies the summary label's layout data and adds a 10-pixel top indent to set the
		// description block apart.
		GridDataFactory.createFrom((GridData)lblSummary.getLayoutData()).indent(0,10).grab(true,false).span(4,1).applyTo(lblDescription);
		descriptionText=new Text(composite,SWT.MULTI|SWT.BORDER|SWT.WRAP|SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true,true).span(4,1).applyTo(descriptionText);
		
		setControl(composite);
		
		// Product and report type from the model override the default combo selections; fillCause
		// runs after fillDescription on the same text widget.
		if(wizard.getReportModel()!=null)
		{
			binder.fillSummary(wizard.getReportModel(), summaryText);
			binder.fillDescription(wizard.getReportModel(), descriptionText);
			if(wizard.getReportModel().getProduct()!=null)
				componentCombo.select(wizard.getSubmitter().getPriorityId(wizard.getReportModel().getProduct()));
			if(wizard.getReportModel().getReportType()!=null)
				typeCombo.select(wizard.getSubmitter().getType(wizard.getReportModel().getReportType()));
			binder.fillCause(wizard.getReportModel(), descriptionText);
		}
		
		// Registered after the pre-fill, so filling the summary does not trigger a button update;
		// later edits make the container re-query isPageComplete.
		summaryText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				IssueDescriptionPage.this.getWizard().getContainer().updateButtons();
			}
		});
		setControl(composite);
	}

	public String getIssueDescription()
	{
		return descriptionText.getText();
	}
	public String getSummary()
	{
		return summaryText.getText();
	}
	public String getEmail()
	{
		if(emailText!=null)
			return emailText.getText();
		return null;
	}
	public String getComponent()
	{
		// An index of -1 means no selection, reported as null rather than an item text.
		int i=componentCombo.getSelectionIndex();
		if(i==-1)
			return null;
		else
			return componentCombo.getItem(i);
	}
	public String getType()
	{
		int i=typeCombo.getSelectionIndex();
		if(i==-1)
			return null;
		else
			return typeCombo.getItem(i);
	}
	public boolean isAddToTaskList()
	{
		return addToTaskListButton.getSelection();
	}
	@Override
	public boolean isPageComplete()
	{
		// Needs at least three characters after trimming: " ab " trims to length 2 and fails,
		// while "abc" passes.
		if(summaryText.getText()==null||summaryText.getText().trim().length()<=2)
			return false;
		return true;
	}
}
