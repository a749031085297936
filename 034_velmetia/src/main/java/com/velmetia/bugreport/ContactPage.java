/*
 * Builds the final report page, whose text is prefilled from a bundled template filled with the
 * summary and description from the issue page, plus a contact email field. restoreOriginal
 * re-renders that text and copies the issue page's email here; it and getContactEmail both need
 * createDetailsControls to have run first, since that method creates the email field.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.MessageTemplate;
import com.velmetia.feedback.SummaryWizardPage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Scanner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ContactPage extends SummaryWizardPage {
   private static final String TEMPLATE_NAME = "error-report.tpl";
   private final ReportWizard wizard;
   private Text emailText;

   public ContactPage(ReportWizard wizard) {
      this.wizard = wizard;
   }

   /**
    * Re-rendering picks up any issue page edits made since; the parent is laid out again because
    * the new text can change the control's size.
    */
   @Override
   protected void restoreOriginal() {
      summaryText.setText(renderTemplate());
      summaryText.getParent().layout();
      restoreButton.setEnabled(false);
      emailText.setText(wizard.getIssuePage().getEmail());
   }

   private String renderTemplate() {
      URL tpl;
      try {
         // Resolves to templates/error-report.tpl inside this plugin's bundle via its symbolic
         // name; an IOException here or while reading is logged and yields null.
         tpl = new URL(MessageFormat.format("platform:/plugin/{0}/templates/{1}", 
               ReportingPlugin.getInstance().getBundle().getSymbolicName(),
               TEMPLATE_NAME));

         String template;
         try (Scanner sc = new Scanner(tpl.openConnection().getInputStream())) {
            // println writes each line back with the platform line separator, so the text always
            // ends with one.
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            while (sc.hasNextLine()) {
               pw.println(sc.nextLine());
            }
            template = sw.toString();
         }

         MessageTemplate mt = new MessageTemplate(template);
         mt.addVariable("summary", wizard.getIssuePage().getSummary());
         mt.addVariable("description", wizard.getIssuePage().getDescription());
         return mt.format();
      } catch (IOException e) {
         ReportingPlugin.getInstance().getLog().log(
               new Status(IStatus.ERROR, ReportingPlugin.getInstance().getBundle()
                     .getSymbolicName(), "Problem occured while trying to prepare template"
                     + " based bug report for EMail reporting.", e));
         return null;
      }
   }

   @Override
   protected void createDetailsControls(Composite parent) {
      Composite content = parent;
      content.setLayout(new GridLayout(2, false));

      Label emailLabel = new Label(content, SWT.NONE);
      emailLabel.setText("Contact E-Mail:");
      GridDataFactory.swtDefaults().applyTo(emailLabel);

      emailText = new Text(content, SWT.BORDER);
      GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER)
            .applyTo(emailText);
   }

   public String getContactEmail() {
      // Returns this page's field, which may differ from the issue page's address if the user
      // edited it here.
      return emailText.getText();
   }
}
