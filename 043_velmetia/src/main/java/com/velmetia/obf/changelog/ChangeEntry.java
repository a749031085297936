/*
 * Mutable holder for one change's description and link, filled through setters; both fields stay
 * null until they are set.
 */
package com.velmetia.obf.changelog;

/**
 * Encapsulates information about a single change
 * 
 *
 */
public final class ChangeEntry {
	private String description;
	private String link;
	
	public String getDescription() {
		return description;
	}
	
	public String getLink() {
		return link;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
}
