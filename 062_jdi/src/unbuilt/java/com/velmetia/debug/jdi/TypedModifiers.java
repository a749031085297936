package com.velmetia.debug.jdi;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaType;

/**
 * Provides type-aware JDI modifiers.
 */
public interface TypedModifiers
    extends IJavaModifiers {

    /**
     * Retrieves the type for which these modifiers are valid.
     * 
     *
     * @return the type for which these modifiers are valid
     *
     * @throws DebugException if the type can't be determined for any
     *     reason
     */
    IJavaType getJavaType()
        throws DebugException;
}
