/*
 * Posts a report in the background as a URL-encoded form holding the message, a fixed subject, the
 * contact email and, when attachments exist, a file name plus the base class's attachment stream
 * encoded as Base64. The target is the REPORT_URL system property or the built-in default. Any
 * failure, including a bad URI, an I/O error or a non-200 reply, is returned as an ERROR status
 * instead of being thrown.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.ReportAttachmentBase;
import com.velmetia.licensing.FallbackHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class SubmitReportJob extends ReportAttachmentBase {
   private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
   // The default error endpoint; the setting com.velmetia.bugreport.SubmitReportJob.REPORT_URL
   // points the report elsewhere.
   private static final String REPORT_URL = "https://marketplace-dev.acme.example/rest/log/umllab/error";
   private static final String REPORT_SUBJECT = "UML Lab Error Report";
   
   private ReportData report;

   public SubmitReportJob(ReportData report) {
      super(ReportingPlugin.getInstance(), "Reporting issue to Acme Software");
      this.report = report;
   }

   @Override
   protected boolean isEncrypted() {
      return true;
   }

   protected IStatus run(IProgressMonitor m) {
      // Ten progress units in all, of which opening the attachments takes five.
      SubMonitor mon = SubMonitor.convert(m, 10);
      try {
         // A malformed property value raises URISyntaxException, which the catch below turns into
         // an error status.
         URI uri = new URI(System.getProperty("com.velmetia.bugreport.SubmitReportJob.REPORT_URL", REPORT_URL));
         // try-with-resources closes the client once the request and the status check are done.
         try (FallbackHttpClient httpExec = new FallbackHttpClient(uri.toURL(), true)) {
            final HttpPost p = new HttpPost(uri);
            p.addHeader("Content-Type", CONTENT_TYPE);
            List<NameValuePair> items = new ArrayList<>();
            items.add(new BasicNameValuePair("message", report.getMessage()));
            items.add(new BasicNameValuePair("subject", REPORT_SUBJECT));
            items.add(new BasicNameValuePair("copyToUserEmail", report.getEmail()));
            if (report.getAttachments() != null && !report.getAttachments().isEmpty()) {
               // attachments support
               InputStream ins = openAttachments(report.getAttachments(), mon.newChild(5));
               // A null stream means no attachment could be prepared; the form is still sent
               // without one and a warning is logged.
               if (ins != null) {
                  try {
                     items.add(new BasicNameValuePair(
                           "fileName", getAttachmentFileName()));
                     // The whole attachment is buffered in memory before encoding, and Base64 adds
                     // a third: 300 KiB of data becomes a 400 KiB field value.
                     ByteArrayOutputStream bos = new ByteArrayOutputStream();
                     byte[] buffer = new byte[1024 * 128];
                     int count;
                     // read returns -1 at the end of the stream, which ends the loop; the finally
                     // block closes the stream even if reading fails.
                     while ((count = ins.read(buffer)) > 0) {
                        bos.write(buffer, 0, count);
                     }
                     String value = Base64.encodeBase64String(bos.toByteArray());
                     items.add(new BasicNameValuePair("attachment", value));
                  } finally {
                     ins.close();
                  }
               } else {
                  ReportingPlugin.getInstance().getLog().log(new Status(
                        IStatus.WARNING,
                        ReportingPlugin.getInstance().getBundle().getSymbolicName(), "" +
                        "No attachment was submitted to Acme since there went" +
                        " something wrong creating your zipped, encrypted attachment." +
                        " Did you maybe try to attach the same file twice?" +
                        "O"));
               }
            }
            p.setEntity(new UrlEncodedFormEntity(items, "UTF-8"));
            int statusCode = httpExec.execute(p).getStatusLine().getStatusCode();
            // Only exactly 200 counts as success, so a 201 or 204 reply also raises
            // SubmissionException, which the catch converts to an error status.
            if (statusCode != HttpURLConnection.HTTP_OK) {
               throw new SubmissionException(MessageFormat.format("Response Status {0} after trying to submit error report to Acme Server.", statusCode));
            }
         }
         return Status.OK_STATUS;
      } catch (Exception ex) {
         return new Status(IStatus.ERROR, ReportingPlugin.getInstance().getBundle().getSymbolicName(),"Problem occured while sending error report to Acme!", ex);
      } finally {
         // Marks the monitor done after success and failure alike.
         mon.done();
      }
   }
}
