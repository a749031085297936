/*
 * Supplies classes by name through Class.forName, which uses this class's own class loader. An
 * unknown name raises ClassNotFoundException.
 */
package com.velmetia.obf.umllab;

import de.ixveza.platform.analytics.eclipse.serialization.ClassdefinitionProvider;

public class ClassForNameProvider implements ClassdefinitionProvider {

	@Override
	public Class<?> provideClassdefinition(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

}
