package com.velmetia.obf.problem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.transaction.ExceptionHandler;

/**
 * Exception dispatcher class that simultaneously implements the {@link TypedExceptionHandler}
 * interface and lets the user implement selective handling of exceptions. Alternatively
 * the static {@link #dispatch(Exception, ExceptionHandler)} method can be used straight away:
 * 
 * <pre>
 * <code>
 * ...
 * ExceptionDispatcher.dispatch(exception, new ExceptionDispatcher() {
 *   {@literal @}Override
 *     public void handleUnsupported(UnsupportedOperationException e) {
 *     // handle unsupported exception
 *   }
 *   {@literal @}Override
 *     public void handleIllegalArgument(IllegalArgumentException e) {
 *     // handle illegal argument
 *   }
 *   {@literal @}Override
 *   public void handleNullPointer(NullPointerException e) {
 *     // handle null pointer
 *   }
 *   {@literal @}Override
 *   public void handleRuntime(RuntimeException e) {
 *     // handle a generic runtime exception
 *   }
 *   {@literal @}Override
 *   public void handleInvocationTarget(InvocationTargetException e) {
 *     // handle failed method invocation
 *   } 
 *   {@literal @}Override 
 *   public void handleIO(IOException e) {
 *     // handle IO exception
 *   }
 *   {@literal @}Override 
 *   public void handleCore(CoreException e) {
 *     // handle Eclipse core exception
 *   }
 *   {@literal @}Override
 *   public void handleInterrupted(InterruptedException e) {
 *     // handle interrupted exception (normally ignored)
 *   }
 *   {@literal @}Override
 *   public void handleException(Exception e) {
 *     // handle arbitrary exception
 *   }
 *  });
 * ...
 * </code>
 * </pre>
 * 
 * @see ExceptionHandler
 * @see TypedExceptionHandler
 */
public abstract class ExceptionDispatcher
implements TypedExceptionHandler {

    /**
     * The generic holder class for use with dispatch handlers.
     * 
     * @param <R> the value type held by the holder
     */
    public static final class Holder<R> {
        
        /**
         * Null until set is called.
         */
        private R value;
        
        public R get() {
            return value;
        }
        
        public void set(R value) {
            this.value = value;
        }
        
    }
    
    /**
     * A {@link ExceptionDispatcher} that does nothing on exceptions but being silent.
     */
    public static class SilentExceptionHandler extends ExceptionDispatcher {
        
        /**
         * One shared instance is enough, since this handler keeps no state and ignores every
         * exception.
         */
        public static final SilentExceptionHandler instance = new SilentExceptionHandler();

        /**
         * Every default typed callback ends here, so this one empty override silences all
         * exception kinds.
         */
        @Override
        public void handleException(Exception exception) {
        }

    }

    
    /**
     * Dispatches the exception to the handler depending on the type of the exception.
     * 
     * @param exception the exception to be handled
     * @param handler the exception handler implementation
     */
    public static void dispatch(Exception exception, ExceptionHandler handler) {
        // Plain EMF handlers only get handleException. Typed handlers are routed by the
        // exception's type.
        if (handler instanceof TypedExceptionHandler) {
            // The cast makes the call resolve to the typed overload instead of recursing into this
            // method.
            dispatch(exception, (TypedExceptionHandler) handler);
        } else {
            handler.handleException(exception);
        }
    }

    /**
     * Dispatches the exception to the handler depending on the type of the exception.
     * 
     * @param exception the exception to be handled
     * @param handler the exception handler implementation
     */
    public static void dispatch(Exception exception, TypedExceptionHandler handler) {
        // The first matching branch wins. Runtime exceptions are split further by dispatchRuntime
        // before the checked kinds are tested.
        if (exception instanceof RuntimeException) {
            dispatchRuntime((RuntimeException) exception, handler);
        } else if (exception instanceof CoreException) {
            handler.handleCore((CoreException) exception);
        } else if (exception instanceof InterruptedException) {
            handler.handleInterrupted((InterruptedException) exception);
        } else if (exception instanceof InvocationTargetException) {
            handler.handleInvocationTarget((InvocationTargetException) exception);
        } else if (exception instanceof IOException) {
            handler.handleIO((IOException) exception);
        } else {
            // Any unmatched type ends up here, and so does a null exception, because every
            // instanceof test fails on null.
            handler.handleException(exception);
        }
    }

    /**
     * Dispatches a {@link RuntimeException} depending on its type.
     * 
     * @param exception an arbitrary runtime exception
     * @param handler the exception handler implementation
     */
    public static void dispatchRuntime(RuntimeException exception, TypedExceptionHandler handler) {
        // Subclasses take their parent's branch. For example, NumberFormatException is an
        // IllegalArgumentException and goes to handleIllegalArgument.
        if (exception instanceof UnsupportedOperationException) {
            handler.handleUnsupported((UnsupportedOperationException) exception);
        } else if (exception instanceof IllegalArgumentException) {
            handler.handleIllegalArgument((IllegalArgumentException) exception);
        } else if (exception instanceof NullPointerException) {
            handler.handleNullPointer((NullPointerException) exception);
        } else {
            handler.handleRuntime(exception);
        }
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleRuntime(RuntimeException)} method.
     * 
     * @see TypedExceptionHandler#handleUnsupported(UnsupportedOperationException) 
     */
    @Override
    public void handleUnsupported(UnsupportedOperationException exception) {
        // Chain: specific runtime kind, then handleRuntime, then handleException. Overriding
        // handleRuntime therefore covers all three runtime kinds.
        handleRuntime(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleRuntime(RuntimeException)} method.
     * 
     * @see TypedExceptionHandler#handleIllegalArgument(IllegalArgumentException) 
     */
    @Override
    public void handleIllegalArgument(IllegalArgumentException exception) {
        handleRuntime(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleRuntime(RuntimeException)} method.
     * 
     * @see TypedExceptionHandler#handleNullPointer(NullPointerException)
     */
    @Override
    public void handleNullPointer(NullPointerException exception) {
        handleRuntime(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleException(Exception)} method.
     * 
     * @see TypedExceptionHandler#handleInvocationTarget(InvocationTargetException)
     */
    @Override
    public void handleInvocationTarget(InvocationTargetException exception) {
        // Checked kinds skip handleRuntime and go straight to handleException.
        handleException(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleException(Exception)} method.
     * 
     * @see TypedExceptionHandler#handleIO(IOException)
     */
    @Override
    public void handleIO(IOException exception) {
        handleException(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleException(Exception)} method.
     * 
     * @see TypedExceptionHandler#handleCore(CoreException)
     */
    @Override
    public void handleCore(CoreException exception) {
        handleException(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleException(Exception)} method.
     * 
     * @see TypedExceptionHandler#handleInterrupted(InterruptedException)
     */
    @Override
    public void handleInterrupted(InterruptedException exception) {
        handleException(exception);
    }

    /**
     * {@inheritDoc} By default this method calls the {@link #handleException(Exception)} method.
     * 
     * @see TypedExceptionHandler#handleRuntime(RuntimeException)
     */
    @Override
    public void handleRuntime(RuntimeException exception) {
        // Last link of the runtime chain. Without an override, every runtime kind reaches
        // handleException.
        handleException(exception);
    }

}
