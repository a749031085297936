/*
 * Background job that posts a finished report as a URL-encoded form to a reporting endpoint. run
 * resolves the endpoint, where a system property overrides the built-in default, and adds the
 * message, a fixed subject and the contact email. When attachments were chosen, the inherited
 * openAttachments exports them into one stream, which is Base64-encoded into an attachment field
 * next to the stored file name. Any failure, including a non-200 response, becomes an ERROR status
 * returned from run rather than thrown.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.bugreport.ReportingPlugin;
import com.velmetia.feedback.ReportAttachmentBase;
import com.velmetia.licensing.FallbackHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class SendReportJob extends ReportAttachmentBase {
	
	// The default error endpoint; the setting com.velmetia.bugreport.ui.SendReportJob.ENDPOINT_URL
	// points the report elsewhere.
	private static final String ENDPOINT_URL = "https://marketplace.acme.example/rest/log/umllab/error";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String SUBJECT = "UML Lab Error Report";
	
	private ReportData report;

	public SendReportJob(ReportData report) {
		super(ReportingPlugin.getInstance(),"Reporting issue to Acme Software");
		this.report = report;
	}
	
	@Override
    protected boolean isEncrypted() {
        return true;
    }
	
    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        // Ten units of work: five are handed to the attachment export, and done() in the finally
        // block completes the rest.
        SubMonitor sMonitor = SubMonitor.convert(monitor, 10);
        try {
        	// An invalid value in the override property makes the URI constructor throw, and the
        	// outer catch returns that as an ERROR status.
        	URI url = new URI(System.getProperty("com.velmetia.bugreport.ui.SendReportJob.ENDPOINT_URL", ENDPOINT_URL));
			
			// try-with-resources closes the client after the response is checked, including when
			// the status check throws.
			try (FallbackHttpClient session = new FallbackHttpClient(url.toURL(),true)) {
				HttpPost   verify = new HttpPost(url);
				verify.addHeader("Content-Type",CONTENT_TYPE);
				
				// prepare request entity parameters
				List <NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("message", report.getMessage()));
				params.add(new BasicNameValuePair("subject", SUBJECT ));
				// The email is passed on exactly as ContactPage returned it, without validation.
				params.add(new BasicNameValuePair("copyToUserEmail", report.getEmail() ));
				
				// if there are any attachments ...
				if( report.getAttachments() != null && !report.getAttachments().isEmpty() ) {
					
					// ... export them into a single stream
					InputStream exported = openAttachments(
							report.getAttachments(),
							sMonitor.newChild(5)
					);
					
					// A null export skips both attachment fields and only logs a warning, so the
					// report is still sent without files.
					if( exported != null ) {
						try {
							// add the file name which is stored as a reference for the report
							params.add(new BasicNameValuePair("fileName", getAttachmentFileName() ));
							
							// Take attachments and encode them to base64 so they adhere to the UTF-8
							// format and can be put into the body of the HTTP request
							ByteArrayOutputStream attachmentBytes = new ByteArrayOutputStream();
							// The stream is copied in 128 KiB chunks (1024*128 = 131072 bytes)
							// until read returns -1 at the end of the stream.
							byte[] temp = new byte[1024*128];
							int read;
							while( (read = exported.read(temp)) > 0) {
								attachmentBytes.write(temp, 0, read);
							}
							// Base64 grows the data by a third: 3 bytes become 4 characters, so a
							// 300 KB archive posts as about 400 KB before URL encoding.
							String base64Attachment = Base64.encodeBase64String(attachmentBytes.toByteArray());
							params.add(new BasicNameValuePair("attachment",base64Attachment));
						}
						finally {
							// Closes the export stream even when reading fails; the exception then
							// reaches the outer catch.
							exported.close();
						}
					} else {
						// apparently (attachment exporter delivered null) something went wrong
						ReportingPlugin.getInstance().getLog().log( new Status( IStatus.WARNING,
								ReportingPlugin.getInstance().getBundle().getSymbolicName(),
								"No attachment was submitted to Acme Software since there went something wrong creating your zipped, encrypted attachment. Did you maybe try to attach the same file twice?O"
						));
					}
				}
				// add the form fields as request entity
				verify.setEntity( new UrlEncodedFormEntity( params, "UTF-8") );
				
				// execute the request
				HttpResponse r = session.execute(verify);
				int sendStatus;
				// Only exactly 200 counts as success; a 201 or 204, for example, also raises
				// ReportException and so yields an ERROR status.
				if( (sendStatus = r.getStatusLine().getStatusCode()) != 200) {
					throw new ReportException(
							MessageFormat.format("Response Status {0} after trying to submit error report to Acme Software Server.",
									sendStatus)
					);
				}
			}
			return Status.OK_STATUS;
        }
        catch (Exception e) {
        	// Returning an ERROR status instead of throwing lets the job framework report the
        	// failure through its normal status handling.
        	return new Status(IStatus.ERROR, ReportingPlugin.getInstance().getBundle().getSymbolicName(), 
        			"Problem occured while sending error report to Acme Software!",
        			e
        	);
		} finally {
            // Marks the progress monitor done on success and on failure alike.
            sMonitor.done();
        }
    }
}
