/*
 * Stand-in for the Mylyn Trac connector (not served): one client per repository, made anew when its URL or credentials change.
 */
package org.eclipse.mylyn.internal.trac.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracXmlRpcClient;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class TracClientManager {

	private final Map<String, TracXmlRpcClient> clients = new ConcurrentHashMap<String, TracXmlRpcClient>();

	public synchronized ITracClient getTracClient(TaskRepository repository) {
		AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
		TracXmlRpcClient client = clients.get(repository.getRepositoryUrl());
		if (client == null || (credentials == null ? client.getCredentials() != null : !credentials.equals(client.getCredentials()))) {
			client = new TracXmlRpcClient(repository.getRepositoryUrl(), credentials);
			clients.put(repository.getRepositoryUrl(), client);
		}
		return client;
	}
}
