/*
 * Reports floating-license renewal failures to the user and decides what happens to the license on
 * exit. Each report builds its text with buildMessage, then queues a dialog on the UI thread
 * through asyncRunWithShell. A per-kind flag drops further reports of the same kind until the
 * first dialog closes. getExitBehavior asks the user through a dialog when the session is
 * interactive, and returnLicense hooks workbench shutdown so the license is checked before
 * shutdown and released after it.
 */
package com.velmetia.licensing.expiry;

import com.velmetia.obf.callback.ExitHandler;
import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.licensing.dialogs.FloatingProlongDialog;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.licensing.FloatingLicense;
import com.velmetia.licensing.ui.LicensingMessages;
import com.velmetia.umllab.dialogs.ToggleMessageDialog;
import com.velmetia.obf.workbench.ShellRunnable;
import com.velmetia.obf.workbench.UmlLabPlugin;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class LicenseErrorReporter implements ExitHandler
{
    /**
     * True from the moment a warning is queued until its dialog closes; reports arriving in that
     * window are dropped, not queued.
     */
    private boolean aboutToExpireShown = false;

    @Override
    public void reportFailure(final Exception e, final Date expiresOn)
    {
        // In non-interactive sessions the warning is skipped before the flag is touched, so the
        // flag stays false.
        if (!UmlLabPlugin.isInteractive())
        {
            return;
        }
        if (aboutToExpireShown)
        {
            return;
        }
        aboutToExpireShown = true;
        final String message = buildMessage(LicensingMessages.UMLLabLicensing_aboutToExpire, expiresOn, e);
        UmlLabPlugin.asyncRunWithShell(new ShellRunnable()
        {
            @Override
            public void run()
            {
                new ToggleMessageDialog(getShell(), LicensingMessages.UMLLabLicensing_problemProlonging, message, MessageDialog.WARNING,
                    "com.velmetia.umllab.dontshow.floatingLicenseAboutToExpireFailure").open(); //$NON-NLS-1$
                // Reset only after open returns, so a new failure can warn again once the user has
                // dismissed this one.
                aboutToExpireShown = false;
            }
        });
    }

    private boolean expiredShown = false;

    @Override
    public void reportFailureOnExit(final Exception e, final Date expiredOn)
    {
        // Unlike reportFailure, there is no interactive check here; only the duplicate guard
        // applies.
        if (expiredShown)
        {
            return;
        }
        expiredShown = true;
        final String message = buildMessage(LicensingMessages.UMLLabLicensing_hasExpired, expiredOn, e);
        UmlLabPlugin.asyncRunWithShell(new ShellRunnable()
        {
            @Override
            public void run()
            {
                final String key = "com.velmetia.umllab.dontshow.floatingLicenseHasExpiredFailure"; //$NON-NLS-1$
                Shell shell = getShell();
                new ToggleMessageDialog(shell, LicensingMessages.UMLLabLicensing_errorProlonging, message, MessageDialog.ERROR, key).open();
                // Opened after the error message, and the id array limits the preference dialog to
                // the license page alone.
                PreferencesUtil.createPreferenceDialogOn(shell, "com.velmetia.umllab.ui.licensing.preferences.LicensePropertyPage", new String[] { //$NON-NLS-1$
                    "com.velmetia.umllab.ui.licensing.preferences.LicensePropertyPage" //$NON-NLS-1$
                }, null).open();
                expiredShown = false;
            }
        });
    }

    /**
     * Fills the pattern's four arguments in order: the date, the exception text, the cause text
     * and a suggestion. Example: an IOException "timeout" caused by UnknownHostException "srv"
     * gives a cause text formatted from causeMsg with Unknown host "srv", the exception text
     * "IOException: timeout" and the default suggestion.
     */
    public static String buildMessage(String messagePattern, Date expiredOn, Exception e)
    {
        String cause = null;
        if (e.getCause() != null)
        {
            cause = e.getCause().getMessage();
            // If the cause's message is empty, cause stays the empty string. If it is null, the
            // check below turns it into the empty string.
            if (cause != null && !"".equals(cause)) //$NON-NLS-1$
            {
                cause = MessageFormat.format(LicensingMessages.UMLLabLicensing_causeMsg, describeError(e.getCause()));
            }
        }
        if (cause == null)
        {
            cause = ""; //$NON-NLS-1$
        }
        String exceptionMessage = e.getMessage();
        // && binds tighter than ||, so the message is replaced by describeError(e) whenever it is
        // non-empty or there is no cause text. Only a null or empty message that comes with a
        // cause text keeps its raw value.
        if (exceptionMessage != null && !"".equals(exceptionMessage) || "".equals(cause)) //$NON-NLS-1$ //$NON-NLS-2$
        {
            exceptionMessage = describeError(e);
        }
        String suggestion = LicensingMessages.UMLLabLicensing_suggestionDefault;
        // Only the type of e itself is tested, so an unreachable host that appears only as the
        // cause still gets the default suggestion.
        if (e instanceof UnknownHostException || e instanceof NoRouteToHostException)
        {
            suggestion = LicensingMessages.UMLLabLicensing_suggestionHostUnreachable;
        }
        String message = MessageFormat.format(messagePattern, expiredOn, exceptionMessage, cause, suggestion);
        return message;
    }

    /**
     * Turns a throwable into short text. A null message becomes empty, unknown hosts are quoted,
     * and no-route messages stay as they are. An empty LicenseException becomes "Internal error",
     * and anything else is prefixed with its simple class name, e.g. "SocketException: Connection
     * reset", or just "SocketException" when the message is empty.
     */
    private static String describeError(Throwable e)
    {
        String msg = e.getMessage();
        if (msg == null)
        {
            msg = ""; //$NON-NLS-1$
        }
        if (e instanceof UnknownHostException)
        {
            msg = "Unknown host \"" + msg + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (e instanceof NoRouteToHostException)
        {
            ;
        }
        else if (e instanceof LicenseException)
        {
            if ("".equals(msg)) //$NON-NLS-1$
            {
                msg = "Internal error"; //$NON-NLS-1$
            }
        }
        else
        {
            msg = e.getClass().getSimpleName() + ("".equals(msg) ? "" : //$NON-NLS-1$ //$NON-NLS-2$
                ": " + msg); //$NON-NLS-1$
        }
        return msg;
    }

    @Override
    public ExitBehavior getExitBehavior(final FloatingLicense floatingLicense)
    {
        if (UmlLabPlugin.isInteractive())
        {
            Shell shell = UmlLabPlugin.getModalShell();
            FloatingProlongDialog dialog = new FloatingProlongDialog(shell, floatingLicense);
            dialog.open();
            // The answer is read after open returns: KEEP when isKeepLicense is true, and RETURN
            // otherwise.
            return dialog.isKeepLicense() ? ExitBehavior.KEEP : ExitBehavior.RETURN;
        }
        // With no user to ask, the license is returned.
        return ExitBehavior.RETURN;
    }

    /**
     * Add a workbench listener that notifies the floating license when the workbench shuts down.
     */
    public void returnLicense(final FloatingLicense floatingLicense)
    {
        // If no workbench is running, no listener is added, so this method neither checks nor
        // releases the license.
        if (!PlatformUI.isWorkbenchRunning())
        {
            return;
        }
        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener()
        {
            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced)
            {
                // The return value decides whether shutdown may go ahead; false from
                // checkProlongAnswer vetoes it.
                return floatingLicense.checkProlongAnswer(false);
            }

            @Override
            public void postShutdown(IWorkbench workbench)
            {
                // Called only after shutdown has actually happened, so a vetoed shutdown keeps the
                // license.
                floatingLicense.release();
            }
        });
    }
}
