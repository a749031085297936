package com.velmetia.obf.logging;

import com.velmetia.logging.LogMessage;
import com.velmetia.command.ModelOperation;
import com.velmetia.command.OperationContext;
import com.velmetia.plugin.UmlLabPlugin;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Routes statuses to Logger2 while the platform runs and always echoes them to the console;
 * formatting defers to the error front end when one is set.
 */
public class StatusLogger {
    private static StatusLogger instance;

    /**
     * Getter for the instance attribute.
     * @return the instance.
     */
    public static StatusLogger getInstance() {
        if (instance == null) {
            instance = new StatusLogger();
        }
        return instance;
    }

    /**
     * Intentionally private constructor.
     */
    private StatusLogger() {
        super();
    }

    /***
     * Logs an Error status.
     * @param message the status message (supports %s-style formatting).
     * @param throwable an optional exception associated with this status.
     * @param params if there is a %s token in the message, then these are the params to actually substitue in.
     */
    public void logError(String message, Throwable throwable, Object... params) {
        logStatus(createStatus(message, throwable, params));
    }


    /**
     * Log the specified status.
     * @param status a status to log.
     */
    public void logStatus(IStatus status) {
        // Logger2 is used only while the platform runs, but the console output below always
        // happens, so messages still appear outside a running platform.
        if (Platform.isRunning()) {
            Logger2.getInstance().logStatus(status);
        }

        // IStatus severities are bit values (OK 0, INFO 1, WARNING 2, ERROR 4, CANCEL 8), so
        // WARNING, ERROR and CANCEL go to stderr and OK and INFO to stdout.
        if (status.getSeverity() >= IStatus.WARNING) {
            System.err.println(status.getMessage());
        } else {
            System.out.println(status.getMessage());
        }

        if (status.getException() != null) {
            status.getException().printStackTrace();
        }
    }

    /** Creates an internal error status.
     * @param message message for the new status
     * @param throwable
     * @param params
     * @return an IStatus. Never NULL.
     */
    public IStatus createStatus(String message, Throwable throwable, Object... params) {
        // A null message becomes empty so formatMessage and the concatenation below get a non-null
        // string.
        if (message == null) {
            message = "";
        }

        message = "UML Lab internal error: " + formatMessage(message, params);

        // A fresh Throwable is attached when none is given, so the status always carries a stack
        // trace through this method back to its caller.
        if (throwable == null) {
            throwable = new Throwable();
        }

        // The severity is always ERROR, whatever the caller's message says.
        return new Status(IStatus.ERROR, "com.velmetia.umllab", message, throwable);
    }

    /**
     * Combines one or more statuses into a single multi-status.
     * @param message the status message
     * @param statuses a list of statuses to combine.
     * @param throwable an optional exception.
     * @param params params to insert into the message.
     *
     * @return a multi-status with all passed in statues; the exceptions of ERROR statuses are printed.
     * Can return null if there is nothing to report!
     */
    public IStatus combineStatuses(String message, Collection<IStatus> statuses, Throwable throwable, Object... params) {
        // The combined severity is the highest child severity, e.g. INFO(1) and WARNING(2) give
        // WARNING; an empty collection stays OK.
        int severity = IStatus.OK;

        for (IStatus status : statuses) {
            if (status.getSeverity() == IStatus.ERROR) {
                if (status.getException() != null) {
                    status.getException().printStackTrace();
                }
            }

            severity = status.getSeverity() > severity ? status.getSeverity() : severity;
        }

        // Batches whose worst severity is INFO are dropped unless debugging is on; OK batches,
        // including empty ones, are still returned.
        if ((severity == IStatus.INFO) && !isDebugEnabled()) {
            return null;
        }

        String prefix = "UML Lab ";
        switch (severity) {
        case IStatus.OK:
            prefix = prefix + "success: ";
            break;
        case IStatus.INFO:
            prefix = prefix + "info: ";
            break;
        case IStatus.WARNING:
            prefix = prefix + "warning: ";
            break;
        case IStatus.ERROR:
            prefix = prefix + "error: ";
            break;
        case IStatus.CANCEL:
            prefix = prefix + "cancel operation: ";
            break;
        // Any other severity value keeps the bare "UML Lab " prefix.
        default:
            break;
        }

        message = prefix + formatMessage(message, params);

        return new MultiStatus("com.velmetia.umllab", 42, statuses.toArray(new IStatus[statuses.size()]),
                message, throwable);
    }

    /**
     * Logs a bunch of statuses.
     * @param message
     * @param statuses
     * @param params
     *
     * @see #combineStatuses(String, Collection, Throwable, Object...)
     */
    public void logStatuses(String message, Collection<IStatus> statuses, Object... params) {
        // No exception is attached to the combined status; a null result means nothing is logged.
        IStatus status = combineStatuses(message, statuses, null, params);

        if (status != null)
            logStatus(status);
    }

    /**
     * Logs an info message if debugging is enabled.
     * @param message
     * @param params
     */
    public void logDebug(String message, Object... params) {

        // Returns before formatting, so disabled debug output costs no formatting.
        if (!isDebugEnabled()) {
            return;
        }

        message = formatMessage(message, params);
        // Goes only to Logger2, with no console echo and no Platform.isRunning check.
        Logger2.getInstance().log(LogMessage.Severity.INFO, message);
    }

    private boolean isDebugEnabled() {
        return UmlLabPlugin.getInstance().isDebugging();
    }

    /**
     * Logs an exception that is unexpected.
     *
     * @param throwable
     */
    public void logUnexpected(Throwable throwable) {
        String message = "UML Lab internal error: Unexpected Exception (" + throwable + ")";
        Logger2.getInstance().log(LogMessage.Severity.ERROR, message, throwable);
        // Besides Logger2, the stack trace is also printed to stderr.
        throwable.printStackTrace();
    }

    /**
     * Logs an internal warning.
     * @param message
     * @param throwable
     * @param params
     */
    public void logWarning(String message, Throwable throwable, Object... params) {
        // Unlike logError, there is no console echo and no Throwable is substituted; the throwable
        // is passed on as given.
        message = "UML Lab internal warning: " + formatMessage(message, params);
        Logger2.getInstance().log(LogMessage.Severity.WARNING, message, throwable);

    }

    public void logOperationError(String message, Object... params) {
        ModelOperation operation = OperationContext.getInstance().getCurrentOperation();
        // Falls back to "unnamed operation" when no operation is current.
        String name = operation != null ? operation.getLabel() : "unnamed operation";

        String error = "Error while performing '" + name + "'";
        showError(message, error, params);
    }

    public void showError(String message, String error, Object... params) {
        Handler errorHandler = UmlLabPlugin.getInstance().getErrorManagerFrontend();

        // The front end receives the raw message and params and formats them itself; without it
        // the text is formatted here and only logged as ERROR.
        if (errorHandler != null) {
            errorHandler.showMessage(message, error, params);
        } else {
            error = error + ": " + formatMessage(message, params);
            Logger2.getInstance().log(LogMessage.Severity.ERROR, error);
        }
    }

    public String formatMessage(String message, Object... params) {
        Handler errorHandler = UmlLabPlugin.getInstance().getErrorManagerFrontend();
        if (errorHandler != null) {
            return errorHandler.formatMessage(message, params);
        } else {
            // A bad format, such as "%d" with a string argument, or a null message makes
            // String.format throw; the failure is logged and the unformatted message returned.
            try {
                message = String.format(message, params);
            } catch (Exception e) {
                Logger2.getInstance().log(Problem.EXCEPTION_FORMATTING_STRING, message, e);
            }
            return message;
        }
    }

    /**
     * Front end set on the plugin; when present it takes over both showing errors and formatting
     * messages.
     */
    public interface Handler {
        void showMessage(String message, String error, Object... params);

        String formatMessage(String message, Object... params);
    }

}
