package com.velmetia.bugreport;

import com.velmetia.feedback.Attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * All fields are final, but the attachment list stays mutable and is handed out directly.
 */
public class BugReport {

	private final IStatus status;

	private final String summary;
	private final String description;

	private final String email;
	private final String userName;
	private final String version;
	private final List<Attachment> attachments;

	public BugReport(IStatus status) {
		// Every optional field is null and the attachment list starts empty.
		this(null, null, null, null, null, null, status);
	}

	public BugReport(String summary, String description, String email, String userName, String version, Collection<Attachment> attachments, IStatus status) {
		super();

		this.summary = summary;
		this.description = description;

		this.email = email;
		this.userName = userName;
		this.version = version;

		// The caller's collection is copied, not kept, and the copy is sorted by entry name. Each
		// attachment needs a non-null entry name for the sort. A null collection gives an empty
		// list.
		if (attachments != null) {
			this.attachments = new ArrayList<Attachment>(attachments.size());
			this.attachments.addAll(attachments);
			Collections.sort(this.attachments, new Comparator() {

				public int compareAttachments(Attachment o1, Attachment o2) {
					return o1.getLocation().compareTo(o2.getLocation());
				}

				@Override
				public int compare(Object first, Object second) {
					return compareAttachments((Attachment)first, (Attachment)second);
				}
			});
		} else this.attachments = new ArrayList<Attachment>();

		this.status = status;
	}

	/**
	 * Gets the summary of this bug report, e.g. a nice, one-line title.
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * Gets the detailed description of this bug report, e.g. what the user
	 * did and what should happen.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the email address to use to identify the user
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Gets the username to be used to identify the user
	 *
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Gets the current version string
	 *
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Gets that status used for this bug
	 *
	 * @return the status
	 */
	public IStatus getStatus() {
		return status;
	}

	/**
	 * Gets the attachments of this bug report.
	 *
	 * @return the attachments
	 */
	public Collection<Attachment> getAttachments() {
		// Returns the live list, not a copy. The attachment page adds to it, and every holder sees
		// those additions.
		return attachments;
	}
}
