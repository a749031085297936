/*
 * Mutable holder that carries the message, contact email and chosen attachments from
 * ReportWizard.performFinish to SendReportJob; every field stays null until its setter is called.
 */
package com.velmetia.bugreport.ui;

import com.velmetia.feedback.Attachment;

import java.util.List;

public class ReportData {
	private List<Attachment> attachments;
	private String email;
	private String message;
	
	public List<Attachment> getAttachments() {
		return attachments;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}	
	
	public void setEmail(String email) {
		this.email = email;
	}	
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
