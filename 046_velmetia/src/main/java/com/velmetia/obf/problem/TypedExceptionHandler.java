/*
 * Extends the EMF ExceptionHandler with one callback per exception kind;
 * ExceptionDispatcher.dispatch tests the exception's type and calls the matching method, falling
 * back to handleRuntime or the inherited handleException.
 */
package com.velmetia.obf.problem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.transaction.ExceptionHandler;

public interface TypedExceptionHandler extends ExceptionHandler {

    void handleUnsupported(UnsupportedOperationException ex);
    void handleIllegalArgument(IllegalArgumentException ex);
    void handleNullPointer(NullPointerException ex);
    void handleRuntime(RuntimeException ex);
    void handleInvocationTarget(InvocationTargetException ex);
    void handleIO(IOException ex);
    void handleCore(CoreException ex);
    void handleInterrupted(InterruptedException ex);
    
}
