/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are). The served Mylyn 2.0 class lacks the repository URL and the credentials by kind that the
 * callers use, so this class stands in for it: a repository of one connector, with its label,
 * settings and credentials (kept in memory).
 */
package org.eclipse.mylyn.tasks.core;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;

public class TaskRepository {

	private final String connectorKind;
	private final String repositoryUrl;
	private final Map<AuthenticationType, AuthenticationCredentials> credentials = new EnumMap<AuthenticationType, AuthenticationCredentials>(
			AuthenticationType.class);
	private String repositoryLabel;
	private String version;
	private String characterEncoding = "UTF-8";
	private boolean offline;

	public TaskRepository(String connectorKind, String repositoryUrl) {
		this.connectorKind = connectorKind;
		this.repositoryUrl = repositoryUrl;
	}

	public String getConnectorKind() {
		return connectorKind;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	/**
	 * The label, or the URL for a repository without one.
	 */
	public String getRepositoryLabel() {
		return repositoryLabel != null ? repositoryLabel : repositoryUrl;
	}

	public void setRepositoryLabel(String repositoryLabel) {
		this.repositoryLabel = repositoryLabel;
	}

	public synchronized AuthenticationCredentials getCredentials(AuthenticationType type) {
		return credentials.get(type);
	}

	public synchronized void setCredentials(AuthenticationType type, AuthenticationCredentials newCredentials, boolean savePassword) {
		if (newCredentials == null) {
			credentials.remove(type);
		} else {
			credentials.put(type, newCredentials);
		}
	}

	/**
	 * The user name of the repository credentials, or null.
	 */
	public String getUserName() {
		AuthenticationCredentials repositoryCredentials = getCredentials(AuthenticationType.REPOSITORY);
		return repositoryCredentials == null ? null : repositoryCredentials.getUserName();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaskRepository && connectorKind.equals(((TaskRepository) obj).connectorKind)
				&& repositoryUrl.equals(((TaskRepository) obj).repositoryUrl);
	}

	@Override
	public int hashCode() {
		return connectorKind.hashCode() * 31 + repositoryUrl.hashCode();
	}
}
