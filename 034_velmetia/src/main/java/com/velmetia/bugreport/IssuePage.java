/*
 * Builds the first wizard page, where the user enters a summary, an optional contact email and a
 * description. When the wizard has a report context, a DetailsTextFiller prefills the summary and
 * description and also fills the cause into the description field. The page counts as complete
 * only once the trimmed summary is longer than two characters. Each later edit of the summary
 * makes the wizard container re-check its buttons, and ContactPage and ReportWizard read the
 * values back through the getters.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.DetailsTextFiller;
import com.velmetia.feedback.StatusFormatter;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class IssuePage extends WizardPage {
   final ReportWizard wizard;
   private static final String NAME = "Issue description";
   private Text descriptionText;
   private Text summaryText;
   private Text emailText;

   private DetailsTextFiller binder;

   public IssuePage(ReportWizard wizard) {
      super(NAME);
      this.wizard = wizard;
      StatusFormatter statusFormatter = new StatusFormatter();
      this.binder = new DetailsTextFiller(statusFormatter);
   }

   @Override
   public void createControl(Composite parent) {
      setTitle(NAME);
		if (wizard.getContext().getStatus() == null) {
			// only display if there is no initial error to attach
			setMessage("Please describe the issue you experienced below.");
		}

      Composite main = new Composite(parent, SWT.NONE);
      main.setLayout(new GridLayout(2, false));
      GridDataFactory.fillDefaults().span(2, 0).grab(true, true).applyTo(main);

      Label summaryLabel = new Label(main, SWT.NONE);
      summaryLabel.setText("Issue summary (required):");
      GridDataFactory.swtDefaults().grab(true, false).span(2, 1).applyTo(summaryLabel);

      summaryText = new Text(main, SWT.BORDER);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
            .applyTo(summaryText);
      
      Label emailLabel = new Label(main, SWT.NONE);
      emailLabel.setText("Contact email:");
      GridDataFactory.swtDefaults().applyTo(emailLabel);

      emailText = new Text(main, SWT.BORDER);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1)
            .applyTo(emailText);
      Link infoLabel = new Link(main, SWT.NONE);
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
            .applyTo(infoLabel);
      infoLabel.setText("Optional - For further inquiry and to inform you about status updates of this report. Note that you don't need to supply any address.");


      Label descriptionLabel = new Label(main, SWT.NONE);
      descriptionLabel.setText("Issue description:");
      // The description label copies the summary label's layout data and adds a 10-pixel top
      // indent to set it apart from the email block.
      GridDataFactory.createFrom((GridData) summaryLabel.getLayoutData()).indent(0, 10).grab(true, false)
            .span(2, 1).applyTo(descriptionLabel);

      descriptionText = new Text(main, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
      GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(descriptionText);
      
      // All three fill calls write through the same context, and fillCause targets descriptionText
      // right after fillDescription does.
      if (wizard.getContext() != null) {
         binder.fillSummary(wizard.getContext(), summaryText);
         binder.fillDescription(wizard.getContext(), descriptionText);
         binder.fillCause(wizard.getContext(), descriptionText);
      }
      // Added after prefilling, so the fill calls above do not fire it; later edits make the
      // container query isPageComplete and canFinish again.
      summaryText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
               getWizard().getContainer().updateButtons();
            }
      });
      setControl(main);
   }

   public String getDescription() {
      return descriptionText.getText();
   }

   public String getSummary() {
      return summaryText.getText();
   }

   /**
    * Returns null until createControl has built the field, so callers must handle a missing
    * address.
    */
   public String getEmail() {
      if (emailText != null)
         return emailText.getText();
      else
         return null;
   }

   /**
    * The trimmed length must exceed two: "ab " trims to 2 and fails, while " abc" trims to 3 and
    * passes.
    */
   @Override
   public boolean isPageComplete() {
      if (summaryText.getText() == null || summaryText.getText().trim().length() <= 2)
         return false;
      else
         return true;
   }
}
