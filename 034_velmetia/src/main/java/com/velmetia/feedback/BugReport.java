package com.velmetia.feedback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Container for user-entered information surrounding a bug report issued by a
 * user.
 */
public class BugReport {
	private final String summary;
	private final String description;
	private final String reportType;
	private final String product;
	private final String version;
	private final List<Attachment> attachmentList;
	private final IStatus status;
	
	/**
	 * Constructs a bug report which only holds the given status and an empty
	 * attachment list.
	 */
	public BugReport(IStatus status) {
		// A null attachment collection becomes an empty list.
		this(null, null, null, null, null, null, status);
	}
	
	/**
	 * Constructs a bug report using the given attributes.
	 */
	public BugReport(String summary, String description, String reportType, String product, String version, Collection<Attachment> attachments, IStatus status) {
		this.summary = summary;
		this.description = description;
		this.reportType = reportType;
		this.product = product;
		this.version = version;
		
		// The attachments are copied into a list owned by the report, so sorting leaves the
		// caller's collection untouched.
		if (attachments != null) {
			this.attachmentList = new ArrayList<Attachment>(attachments.size());
			this.attachmentList.addAll(attachments);
			
			// Sorts the attachments by their location
			Collections.sort(this.attachmentList, new Comparator<Attachment>() {
				public int compareByLocation(Attachment c1, Attachment c2) {
					// Every attachment must return a non-null location, or sorting throws.
					return c1.getLocation().compareTo(c2.getLocation());
				}
				
				@Override
				public int compare(Attachment o1, Attachment o2) {
					return compareByLocation(o1, o2);
				}
			});
		} else
			this.attachmentList = new ArrayList<Attachment>();
		
		this.status = status;
	}

	
	public String getSummary() {
		return summary;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getReportType() {
		return reportType;
	}
	
	public String getProduct() {
		return product;
	}
	
	public String getVersion() {
		return version;
	}
	
	public IStatus getStatus() {
		return status;
	}
	
	/**
	 * Returns the live list; AttachmentsPage adds attachments to it directly.
	 */
	public Collection<Attachment> getAttachments() {
		return attachmentList;
	}
}
