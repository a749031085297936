/*
 * Stand-in for Mylyn 3 commons net (not served): a user name and password.
 */
package org.eclipse.mylyn.commons.net;

public class AuthenticationCredentials {

	private final String userName;
	private final String password;

	public AuthenticationCredentials(String userName, String password) {
		if (userName == null) {
			throw new IllegalArgumentException("userName must not be null");
		}
		this.userName = userName;
		this.password = password == null ? "" : password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AuthenticationCredentials && userName.equals(((AuthenticationCredentials) obj).userName)
				&& password.equals(((AuthenticationCredentials) obj).password);
	}

	@Override
	public int hashCode() {
		return userName.hashCode() * 31 + password.hashCode();
	}
}
