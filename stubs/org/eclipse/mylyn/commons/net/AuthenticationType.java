/*
 * Stand-in for Mylyn 3 commons net (not served): the kinds of credentials a repository keeps.
 */
package org.eclipse.mylyn.commons.net;

public enum AuthenticationType {
	HTTP, PROXY, REPOSITORY, CERTIFICATE
}
