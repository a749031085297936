/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a saved query of a repository.
 */
package org.eclipse.mylyn.internal.tasks.core;

import org.eclipse.mylyn.tasks.core.IRepositoryQuery;

public class RepositoryQuery implements IRepositoryQuery {

	private final String connectorKind;
	private final String handleIdentifier;
	private String repositoryUrl;
	private String url;
	private String summary;

	public RepositoryQuery(String connectorKind, String handleIdentifier) {
		this.connectorKind = connectorKind;
		this.handleIdentifier = handleIdentifier;
	}

	public String getConnectorKind() {
		return connectorKind;
	}

	public String getHandleIdentifier() {
		return handleIdentifier;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
