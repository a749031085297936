/*
 * Extends Eclipse's executable-extension contract with a configure step that takes the
 * configuration element, two data values and may throw CoreException.
 */
package com.velmetia.diagrams.mapper;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * @see org.eclipse.core.runtime.IExecutableExtension
 * @see org.eclipse.core.runtime.IConfigurationElement
 */
public interface ConfigurableExtension extends IExecutableExtension {
    void configure(IConfigurationElement configurationElement, String data1, Object data2) throws CoreException;
}
