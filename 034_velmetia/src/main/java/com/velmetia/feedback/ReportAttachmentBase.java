package com.velmetia.feedback;

import com.velmetia.bugreport2.TracBugReporter;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.reporting.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Bundle;

/**
 * Background job that sends a report together with its attachments, packed into one zip archive
 * whose entries are named by the attachments' locations.
 */
public abstract class ReportAttachmentBase extends BundleJob {

	private String attachmentFileName;

	public ReportAttachmentBase(Plugin plugin, String name) {
		super(plugin != null ? plugin.getBundle() : (Bundle) null, name);
	}

	/**
	 * Whether the archive must be encrypted before it leaves this machine.
	 */
	protected abstract boolean isEncrypted();

	/**
	 * Packs the attachments into one archive and returns a stream on it, or null when an
	 * attachment cannot be read, two attachments share a location, or the archive would have to be
	 * encrypted: encryption needs the receiver's key, which this plug-in does not carry, and files
	 * are not sent in the clear instead.
	 */
	protected InputStream openAttachments(List<Attachment> attachments, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Packing attachments", attachments.size());
		try {
			if (isEncrypted()) {
				ErrorReporter.getInstance().log(ReportError.FAIL_ATTACHMENT_READ,
						new IOException("No key to encrypt the attachments is available"));
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				byte[] buffer = new byte[8192];
				for (Attachment attachment : attachments) {
					zip.putNextEntry(new ZipEntry(attachment.getLocation()));
					try (InputStream in = attachment.getContents()) {
						int read;
						while ((read = in.read(buffer)) > 0) {
							zip.write(buffer, 0, read);
						}
					}
					zip.closeEntry();
					subMonitor.worked(1);
				}
			}
			attachmentFileName = "attachments-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip";
			return new ByteArrayInputStream(bytes.toByteArray());
		} catch (IOException | CoreException e) {
			ErrorReporter.getInstance().log(ReportError.FAIL_ATTACHMENT_READ, e);
			return null;
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * The file name of the archive last returned by openAttachments.
	 */
	protected String getAttachmentFileName() {
		return attachmentFileName;
	}

	/**
	 * True when the host of the internal issue tracker can be resolved, i.e. this machine is in
	 * the internal network.
	 */
	protected boolean isInternalNetwork() {
		try {
			InetAddress.getByName(TracBugReporter.TRAC_HOST);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
