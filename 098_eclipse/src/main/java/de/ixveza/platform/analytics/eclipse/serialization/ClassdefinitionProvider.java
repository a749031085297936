/*
 * Contract for loading a Class by name, throwing ClassNotFoundException when it cannot.
 */
package de.ixveza.platform.analytics.eclipse.serialization;

public interface ClassdefinitionProvider {

	Class<?> provideClassdefinition(String classname) throws ClassNotFoundException;

}
