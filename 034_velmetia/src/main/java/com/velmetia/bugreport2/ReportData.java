/*
 * Holds the values of one bug report, filled through setters and read by ReportIssueJob when it
 * creates the ticket.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.Attachment;

import java.util.List;

public class ReportData {
	private String summary,description,cc,component,type;
	/**
	 * When true, the job adds the created ticket to the local task list.
	 */
	private boolean taskTracked;
	/**
	 * ReportIssueJob calls size() on this list, so it must be set, possibly empty, before the job
	 * runs.
	 */
	private List<Attachment> attachments;
	public List<Attachment> getAttachments() {
		return attachments;
	}
	public String getComponent() {
		return component;
	}
	public String getCc() {
		return cc;
	}
	public String getSummary() {
		return summary;
	}
	public String getDescription() {
		return description;
	}
	public String getType() {
		return type;
	}
	public boolean isTaskTracked() {
		return taskTracked;
	}
	public void setTaskTracked(boolean taskTracked) {
		this.taskTracked = taskTracked;
	}
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
}
