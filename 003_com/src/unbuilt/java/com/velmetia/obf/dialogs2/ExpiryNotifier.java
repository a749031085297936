/*
 * Shows licensing warnings and dialogs for a floating license, and ties that license to workbench
 * shutdown. notifyAboutToExpire and notifyExpired build their text through formatMessage, which
 * turns an exception chain into a readable message plus a suggestion. They then open a dialog on
 * the UI thread via runAsync, and each keeps a flag so only one dialog of its kind is queued or
 * open at a time. showLicenseDialog asks the user synchronously whether to keep the license, and
 * registerShutdownListener lets the license veto and then observe workbench shutdown.
 */
package com.velmetia.obf.dialogs2;

import com.velmetia.umllab.licensing.dialogs.FloatingLicenseProlongDialog;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.licensing.FloatingLicense;
import com.velmetia.umllab.ui.licensing.LicensingMessages;
import com.velmetia.obf.settings.ExitBehavior;
import com.velmetia.obf.dialogs.DontShowAgainDialog;
import com.velmetia.obf.services.LicenseStore;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;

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

public class ExpiryNotifier implements LicenseStore
{
	/**
	 * Set when a warning is queued and cleared by the UI runnable once its dialog's open call
	 * returns; calls arriving in between are dropped.
	 */
	private boolean expiryWarningShown = false;
	private boolean expiredWarningShown = false;

	public void notifyAboutToExpire(final Exception cause, final Date expiryDate)
	{
		// Non-interactive runs get no warning and leave the flag untouched, so a later interactive
		// call can still show one.
		if (!UmlLabPlugin.isInteractive()) return;
		if (expiryWarningShown) return;
		expiryWarningShown = true;

		final String msg = formatMessage(LicensingMessages.UMLLabLicensing_aboutToExpire, expiryDate, cause);

		UmlLabPlugin.runAsync(new ShellRunnable()
		{
			@Override
			public void run()
			{
				new DontShowAgainDialog(getShell(), LicensingMessages.UMLLabLicensing_problemProlonging, msg, MessageDialog.WARNING,
						"com.velmetia.umllab.dontshow.floatingLicenseAboutToExpireFailure").open();
				// Reset only after open returns, so from then on another warning can be queued.
				expiryWarningShown = false;
			}
		});
	}

	public void notifyExpired(final Exception cause, final Date expiryDate)
	{
		if (expiredWarningShown) return;
		expiredWarningShown = true;

		final String msg = formatMessage(LicensingMessages.UMLLabLicensing_hasExpired, expiryDate, cause);

		UmlLabPlugin.runAsync(new ShellRunnable()
		{
			@Override
			public void run()
			{
				String dontShowAgainKey = "com.velmetia.umllab.dontshow.floatingLicenseHasExpiredFailure";
				Shell shell = getShell();
				new DontShowAgainDialog(shell, LicensingMessages.UMLLabLicensing_errorProlonging, msg, MessageDialog.ERROR, dontShowAgainKey).open();

				String prefPageId = "com.velmetia.umllab.licensing.PreferencePage";
				// After the error dialog, the licensing preference page opens with the page filter
				// limited to that single page.
				PreferencesUtil.createPreferenceDialogOn(shell, prefPageId, new String[] { prefPageId }, null).open();
				expiredWarningShown = false;
			}
		});
	}

	/**
	 * Fills the pattern's {0} to {3} with the expiry date, the outer exception's text, the inner
	 * cause's text wrapped in the causeMsg pattern, and a suggestion. cause must not be null,
	 * because its getCause is called without a check.
	 */
	public static String formatMessage(String messagePattern, Date expiryDate, Exception cause)
	{
		String causeMsg = null;
		if (cause.getCause() != null)
		{
			causeMsg = cause.getCause().getMessage();
			// Only a non-empty inner message is wrapped; an empty one stays "" and a null one
			// becomes "" below.
			if ((causeMsg != null) && (!"".equals(causeMsg)))
			{
				causeMsg = MessageFormat.format(LicensingMessages.UMLLabLicensing_causeMsg, new Object[] { getExceptionMessage(cause.getCause()) });
			}
		}
		if (causeMsg == null) causeMsg = "";

		String msg = cause.getMessage();
		// The outer message is rebuilt through getExceptionMessage when it has text of its own or
		// when there is no inner text to show; otherwise the raw value is kept.
		if (((msg != null) && (!"".equals(msg))) || ("".equals(causeMsg)))
		{
			msg = getExceptionMessage(cause);
		}
		String suggestion = LicensingMessages.UMLLabLicensing_suggestionDefault;
		// Only the outer exception's type selects the host-unreachable suggestion.
		if ((cause instanceof UnknownHostException) || (cause instanceof NoRouteToHostException))
		{
			suggestion = LicensingMessages.UMLLabLicensing_suggestionHostUnreachable;
		}
		return MessageFormat.format(messagePattern, new Object[] { expiryDate, msg, causeMsg, suggestion });
	}

	/**
	 * Examples: UnknownHostException("h") gives Unknown host "h"; a LicenseException with no
	 * message gives "Internal error"; IOException("x") gives "IOException: x", or just
	 * "IOException" when the message is null or empty. A NoRouteToHostException keeps its message
	 * unchanged.
	 */
	private static String getExceptionMessage(Throwable e)
	{
		String msg = e.getMessage();
		if (msg == null) msg = "";
		if ((e instanceof UnknownHostException))
		{
			msg = "Unknown host \"" + msg + "\"";
		}
		else if ((e instanceof NoRouteToHostException))
		{}
		else if ((e instanceof LicenseException))
		{
			if ("".equals(msg)) msg = "Internal error";
		}
		else
		{
			if ("".equals(msg)) msg = "";
			else msg = ": " + msg;
			msg = e.getClass().getSimpleName() + msg;
		}
		return msg;
	}

	public ExitBehavior showLicenseDialog(final FloatingLicense floatingLicense)
	{
		if (UmlLabPlugin.isInteractive())
		{
			Shell shell = UmlLabPlugin.getModalShell();
			final FloatingLicenseProlongDialog dialog = new FloatingLicenseProlongDialog(shell, floatingLicense);
			dialog.open();
			// KEEP only if the user chose to keep the license in the dialog; every other outcome
			// yields RETURN, as does a non-interactive run.
			return dialog.isKeepLicense() ? ExitBehavior.KEEP : ExitBehavior.RETURN;
		}
		return ExitBehavior.RETURN;
	}

	public void registerShutdownListener(final FloatingLicense floatingLicense)
	{
		// Without a running workbench no listener is added, and shutdown is not tied to the
		// license.
		if (!PlatformUI.isWorkbenchRunning()) return;

		PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener()
		{
			public boolean preShutdown(IWorkbench workbench, boolean forced)
			{
				// Returning false vetoes the workbench shutdown, so the license decides whether
				// closing may proceed.
				return floatingLicense.confirmShutdown(forced);
			}

			public void postShutdown(IWorkbench workbench)
			{
				floatingLicense.onShutdown();
			}
		});
	}
}
