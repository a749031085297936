/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): a query for tasks of a repository, given as its URL.
 */
package org.eclipse.mylyn.tasks.core;

public interface IRepositoryQuery extends IRepositoryElement {

	String getConnectorKind();

	String getRepositoryUrl();

	String getUrl();

	void setUrl(String url);
}
