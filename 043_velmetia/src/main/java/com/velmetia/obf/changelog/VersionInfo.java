/*
 * Mutable holder for a version string, a link and its change entries. getChanges returns the live
 * list, which is final and never replaced, so callers add entries to it directly.
 */
package com.velmetia.obf.changelog;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single product version and its changes
 * 
 *
 */
public final class VersionInfo {
	
	private String version;
	private String link;
	private final List<ChangeEntry> changes = new ArrayList<>();
	
	
	public String getVersion() {
		return version;
	}
	
	public String getLink() {
		return link;
	}
	
	public List<ChangeEntry> getChanges() {
		return changes;
	}
	

	public void setVersion(String version) {
		this.version = version;
	}
	

	public void setLink(String link) {
		this.link = link;
	}
}
