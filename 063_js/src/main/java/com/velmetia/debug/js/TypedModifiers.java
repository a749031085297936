package com.velmetia.debug.js;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaType;

/**
 * An extension of {@link org.eclipse.jdt.debug.core.IJavaModifiers} that
 * also gives access to the Java type.
 */
public interface TypedModifiers extends IJavaModifiers
{

   /**
    * Returns the {@link IJavaType} associated with this member.
    * 
    * @return the {@link IJavaType} associated with this member.
    * @throws DebugException
    */
   public abstract IJavaType getJavaType() throws DebugException;

}
