package com.velmetia.obf.reporting;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Collects the messages of one job as statuses. A message is formatted from its code's "%s"
 * placeholders; a trailing Throwable argument becomes the status exception. Trace categories are
 * dropped unless the configuration enables them. The shared reporter keeps nothing and writes to the
 * platform log when the platform runs.
 */
public class ErrorReporter
{
	public static final String PLUGIN_ID = "com.velmetia.codegen.reverse";

	/**
	 * The categories a reporter accepts. Reporters created from a configuration share it.
	 */
	public static class Configuration
	{
		private final Set<ErrorCategory> enabled = EnumSet.noneOf(ErrorCategory.class);

		public Configuration()
		{
			for (ErrorCategory category : ErrorCategory.values())
			{
				if (!category.isTrace())
				{
					enabled.add(category);
				}
			}
		}

		public synchronized boolean isEnabled(ErrorCategory category)
		{
			return category != null && enabled.contains(category);
		}

		public synchronized void setEnabled(ErrorCategory category, boolean enable)
		{
			if (enable)
			{
				enabled.add(category);
			}
			else
			{
				enabled.remove(category);
			}
		}
	}

	private static final ErrorReporter SHARED = new ErrorReporter(new Configuration(), null, false);

	private final Configuration configuration;
	private final ErrorReporter parent;
	private final boolean collecting;
	private final List<IStatus> statuses = new ArrayList<IStatus>();

	protected ErrorReporter(Configuration configuration, ErrorReporter parent, boolean collecting)
	{
		this.configuration = configuration;
		this.parent = parent;
		this.collecting = collecting;
	}

	public ErrorReporter()
	{
		this(new Configuration(), null, true);
	}

	public static ErrorReporter getInstance()
	{
		return SHARED;
	}

	public static ErrorReporter getDefault()
	{
		return SHARED;
	}

	public static ErrorReporter getShared()
	{
		return SHARED;
	}

	public static ErrorReporter create()
	{
		return new ErrorReporter(new Configuration(), null, true);
	}

	public static ErrorReporter create(Configuration configuration)
	{
		return new ErrorReporter(configuration != null ? configuration : new Configuration(), null, true);
	}

	/**
	 * A child shares the parent's configuration and collects on its own; combine hands its
	 * messages back.
	 */
	public static ErrorReporter createChild(ErrorReporter parent)
	{
		return new ErrorReporter(parent != null ? parent.getConfiguration() : new Configuration(), parent, true);
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public ErrorReporter getParent()
	{
		return parent;
	}

	public boolean isEnabled(ErrorCategory category)
	{
		return configuration.isEnabled(category);
	}

	public void report(ErrorCode code, Object... args)
	{
		if (code == null || !isEnabled(code.getCategory()))
		{
			return;
		}
		Throwable exception = null;
		Object[] values = args == null ? new Object[0] : args;
		if (values.length > 0 && values[values.length - 1] instanceof Throwable)
		{
			exception = (Throwable) values[values.length - 1];
		}
		add(new Status(code.getCategory().getSeverity(), code.getPlugin(), format(code, values), exception));
	}

	public void reportFormatted(ErrorCode code, Object[] args)
	{
		report(code, args);
	}

	public void reportMessage(ErrorCode code)
	{
		report(code);
	}

	public void reportError(ErrorCode code, Throwable exception, Object... args)
	{
		if (code == null || !isEnabled(code.getCategory()))
		{
			return;
		}
		add(new Status(code.getCategory().getSeverity(), code.getPlugin(), format(code, args == null ? new Object[0] : args), exception));
	}

	public void report(ErrorCategory category, String message)
	{
		report(category, message, null);
	}

	public void report(ErrorCategory category, String message, Throwable exception)
	{
		if (!isEnabled(category))
		{
			return;
		}
		add(new Status(category.getSeverity(), PLUGIN_ID, message, exception));
	}

	public void reportError(ErrorCategory category, String message, Throwable exception)
	{
		report(category, message, exception);
	}

	public void logError(ErrorCategory category, String message, Throwable exception)
	{
		report(category, message, exception);
	}

	public void logError(ErrorCode code, Throwable exception)
	{
		reportError(code, exception);
	}

	public void report(IStatus status)
	{
		add(status);
	}

	public void log(IStatus status)
	{
		add(status);
	}

	public void log(ErrorCode code, Object... args)
	{
		report(code, args);
	}

	public void log(ErrorCategory category, String message)
	{
		report(category, message, null);
	}

	public void log(ErrorCategory category, String message, Throwable exception)
	{
		report(category, message, exception);
	}

	public void logMessage(ErrorCode code)
	{
		report(code);
	}

	public void info(ErrorCode code, Object... args)
	{
		report(code, args);
	}

	public void warn(ErrorCode code, Object... args)
	{
		report(code, args);
	}

	/**
	 * Collecting reporters keep the status; the shared one writes it to the platform log.
	 */
	public void add(IStatus status)
	{
		if (status == null)
		{
			return;
		}
		if (collecting)
		{
			synchronized (statuses)
			{
				statuses.add(status);
			}
		}
		else if (Platform.isRunning())
		{
			ILog log = Platform.getLog(ErrorReporter.class);
			if (log != null)
			{
				log.log(status);
			}
		}
	}

	public List<IStatus> getStatuses()
	{
		synchronized (statuses)
		{
			return new ArrayList<IStatus>(statuses);
		}
	}

	public boolean hasErrors()
	{
		synchronized (statuses)
		{
			for (IStatus status : statuses)
			{
				if (status.matches(IStatus.ERROR))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The collected messages as one status, most severe first in the severity.
	 */
	public IStatus getStatus()
	{
		return combine(null);
	}

	/**
	 * Joins the given status and the collected messages into one status. With no messages the
	 * given status (or OK) is returned as is.
	 */
	public IStatus combine(IStatus status)
	{
		List<IStatus> collected = getStatuses();
		if (collected.isEmpty())
		{
			return status != null ? status : Status.OK_STATUS;
		}
		String message = status != null ? status.getMessage() : "Messages";
		MultiStatus result = new MultiStatus(PLUGIN_ID, IStatus.OK, message, null);
		if (status != null)
		{
			if (status.isMultiStatus())
			{
				result.addAll(status);
			}
			else if (!status.isOK())
			{
				result.add(status);
			}
		}
		for (IStatus s : collected)
		{
			result.add(s);
		}
		return result;
	}

	/**
	 * Same as combine: the given status joined with the collected messages.
	 */
	public IStatus merge(IStatus status)
	{
		return combine(status);
	}

	public void clear()
	{
		synchronized (statuses)
		{
			statuses.clear();
		}
	}

	public static String format(ErrorCode code, Object[] args)
	{
		String message = code.getMessage();
		try
		{
			return String.format(message, args);
		}
		catch (java.util.IllegalFormatException e)
		{
			return message + " " + Arrays.toString(args);
		}
	}
}
