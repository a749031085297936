/*
 * Declares a mapping that Eclipse builds as an executable extension and that is set up through
 * configure, which may throw CoreException.
 */
package com.velmetia.mapping;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

public interface ConfigurableMapping extends IExecutableExtension
{
    public void configure(IConfigurationElement element, String propertyName, Object value) throws CoreException;
}
