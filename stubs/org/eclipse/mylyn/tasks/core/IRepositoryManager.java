/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): the known repositories and the connectors that serve them.
 */
package org.eclipse.mylyn.tasks.core;

import java.util.Set;

public interface IRepositoryManager {

	Set<TaskRepository> getRepositories(String connectorKind);

	void addRepository(TaskRepository repository);

	AbstractRepositoryConnector getRepositoryConnector(String connectorKind);
}
