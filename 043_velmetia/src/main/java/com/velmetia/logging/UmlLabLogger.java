/*
 * Central logging entry point built around a single, lazily created instance. Text is formatted by
 * format, which defers to a MessageHandler front end from UmlLabPlugin when one is registered and
 * otherwise uses String.format. The status methods wrap messages in Eclipse Status or MultiStatus
 * objects under the com.velmetia.umllab id and pass them to logStatus, which writes to StatusLog
 * while the platform runs and also echoes to the console. The other methods write to StatusLog
 * directly or hand errors to the front end's report.
 */
package com.velmetia.logging;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * This Class is used for error/exception/status logging.
 * 
 */
public class UmlLabLogger {

    private static UmlLabLogger instance;
    private UmlLabLogger() {}

    /**
     * The instance is created on the first call, and the same object is returned afterwards.
     */
    public static UmlLabLogger getInstance() {
        if (instance == null) {
            instance = new UmlLabLogger();
        }
        return instance;
    }

    /**
     * Logs an internal error.
     * 
     * @param message
     *            the message format string
     * @param exception
     *            the {@link Throwable Exception} thrown, may be null
     * @param arguments
     *            the format arguments
     */
    public void log(String message, Throwable exception, Object... arguments) {
        // The status is always an ERROR with the internal-error prefix and a non-null exception.
        IStatus status = createStatus(message, exception, arguments);
        logStatus(status);
    }

    /**
     * Logs a warning, formatting the message with the arguments as log does.
     */
    public void warn(String message, Throwable exception, Object... arguments) {
        // A null message is treated as empty; unlike createStatus, no prefix is added and a null
        // exception stays null.
        logStatus(new Status(IStatus.WARNING, "com.velmetia.umllab", format(message == null ? "" : message, arguments), exception));
    }

    public void logStatus(IStatus status) {
        // The StatusLog write is skipped outside a running platform, but the console output below
        // happens in either case.
        if(Platform.isRunning())
            StatusLog.getCurrent().log(status);
        // With Eclipse's codes, WARNING, ERROR and CANCEL go to standard error, while OK and INFO
        // go to standard output.
        if (status.getSeverity() >= IStatus.WARNING)
            System.err.println(status.getMessage());
        else
            System.out.println(status.getMessage());
        Throwable t = status.getException();
        if (t != null)
            t.printStackTrace();
    }

    public IStatus createStatus(String message, Throwable exception, Object... arguments) {
        if (message == null) {
            message = "";
        }

        message = "UML Lab internal error: " + format(message, arguments);
        if (exception == null) {
            // A new Throwable captures the current stack, so a logged error records where it was
            // raised even when the caller passed no exception.
            exception = new Throwable();
        }

        return new Status(IStatus.ERROR, "com.velmetia.umllab", message, exception);
    }

    public IStatus combine(String message, Collection<IStatus> stati, Throwable exception, Object... arguments) {
        // The severity becomes the numeric maximum over the stati, using Eclipse's codes (OK 0,
        // INFO 1, WARNING 2, ERROR 4, CANCEL 8); WARNING plus ERROR children give 4. An empty
        // collection leaves 0 and the success prefix.
        int severity = 0;
        for (IStatus status : stati) {
            if (status.getSeverity() == IStatus.ERROR && status.getException() != null) {
                status.getException().printStackTrace();
            }
            if (status.getSeverity() > severity) {
                severity = status.getSeverity();
            }
        }
        // When every status is at most INFO and debugging is off, the result is null, which logAll
        // checks before logging.
        if (severity == IStatus.INFO) {
            if (!isDebugging()) {
                return null;
            }
        }
        String prefix = "UML Lab ";
        switch (severity) {
            case IStatus.OK:
                prefix += "success: ";
                break;
            case IStatus.INFO:
                prefix += "info: ";
                break;
            case IStatus.WARNING:
                prefix += "warning: ";
                break;
            case IStatus.ERROR:
                prefix += "error: ";
                break;
            case IStatus.CANCEL:
                prefix += "cancel operation: ";
                break;
        }
        message = prefix + format(message, arguments);
        // Eclipse's MultiStatus takes its own severity from the children passed here; the code is
        // fixed at 42.
        return new MultiStatus("com.velmetia.umllab", 42, stati.toArray(new IStatus[stati.size()]), message, exception);
    }

    public void logAll(String message, Collection<IStatus> stati, Object... args) {
        IStatus status = combine(message, stati, null, args);
        if (status != null) {
            logStatus(status);
        }
    }
    
    
    public void info(String message, Object... args) {
        // Info messages are dropped entirely unless the plugin is in debug mode.
        if (!isDebugging()) {
            return;
        }
        message = format(message, args);
        StatusLog.getCurrent().log3(Severity.INFO, message);
    }

    private boolean isDebugging() {
        return UmlLabPlugin.getInstance().isDebugging();
    }

    public void logUnexpected(Throwable exc) {
        String message = "UML Lab internal error: Unexpected Exception (" + exc + ")";
        StatusLog.getCurrent().logWithException(Severity.ERROR, message, exc);
        exc.printStackTrace();
    }

    public void logWarning(String message, Throwable exc, Object... arguments) {
        message = "UML Lab internal warning: " + format(message, arguments);
        StatusLog.getCurrent().logWithException(Severity.WARNING, message, exc);
    }

    public void logOperationError(String message, Object... args) {
        UmlCommand currentCommand = OperationExecutor.getInstance().currentOperation();
        // A label is always present, falling back when no operation is running.
        String commandName = (currentCommand != null) ? currentCommand.getLabel() : "unnamed operation";
        logError(message, "Error while performing '" + commandName + "'", args);
    }

    public void logError(String message, String title, Object... arguments) {
        MessageHandler handler = UmlLabPlugin.getInstance().getErrorManagerFrontend();
        // When a front end is registered, it receives the unformatted message, title and
        // arguments, and nothing is written to StatusLog here.
        if (handler != null) {
            handler.report(message, title, arguments);
        } else {
            message = title + ": " + format(message, arguments);
            StatusLog.getCurrent().log3(Severity.ERROR, message);
        }
    }

    public String format(String message, Object... arguments) {
        MessageHandler handler = UmlLabPlugin.getInstance().getErrorManagerFrontend();
        if (handler != null) {
            return handler.format(message, arguments);
        }

        try {
            // A formatting failure, such as a specifier without a matching argument, is logged,
            // and the raw template is returned unformatted.
            return String.format(message, arguments);
        } catch (Exception exc) {
            StatusLog.getCurrent().logMessageWithArgsAndException(StatusMessage.EXCEPTION_FORMATTING_STRING,
                    exc, message);
            return message;
        }
    }
 
    /**
     * Front end obtained from UmlLabPlugin; when present, it takes over both error reporting and
     * message formatting in this class.
     */
    public interface MessageHandler {
        
        void report(String message, String title, Object... arguments);
        
        String format(String message, Object... arguments);
    }

}
